package com.obletro.echoblind.client.render;

import com.obletro.echoblind.client.config.EchoBlindConfig;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import org.lwjgl.opengl.GL11;

/**
 * Blacks out the rendered world once a frame, after the whole level is drawn and before the HUD,
 * then draws the echoes on top.
 */
public final class BlindnessRenderer {
	private final EchoWorldRenderer worldRenderer;

	public BlindnessRenderer(final EchoWorldRenderer worldRenderer) {
		this.worldRenderer = worldRenderer;
	}

	@SubscribeEvent
	public void onRenderLevelStage(final RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
			return;
		}

		if (EchoBlindConfig.BLINDNESS_ENABLED.getAsBoolean()) {
			// Only the colour buffer is cleared. The depth buffer keeps the terrain, so depth-tested
			// echo lines stay hidden behind walls even though the walls are no longer visible.
			RenderSystem.clearColor(0.0F, 0.0F, 0.0F, 1.0F);
			RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT, Minecraft.ON_OSX);
		}
		worldRenderer.render(event);
	}
}
