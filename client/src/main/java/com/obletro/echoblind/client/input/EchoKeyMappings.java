/*
 * Declares two client key mappings in a shared category: focus, bound to R by default, and
 * standalone microphone, bound to B by default. Both are registered when the registration event
 * reaches register. The input handler reads FOCUS.isDown() to decide whether a tap pulse is
 * focused.
 */
package com.obletro.echoblind.client.input;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

public final class EchoKeyMappings {
  public static final String CATEGORY = "key.categories.echoblind";
  public static final KeyMapping FOCUS = new KeyMapping(
      "key.echoblind.focus", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, CATEGORY);
  public static final KeyMapping MICROPHONE = new KeyMapping(
      "key.echoblind.standalone_microphone", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B,
      CATEGORY);

  private EchoKeyMappings() {
  }

  public static void register(RegisterKeyMappingsEvent event) {
    event.register(FOCUS);
    event.register(MICROPHONE);
  }
}
