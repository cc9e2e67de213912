// Stand-in for the game client: the level, the local player, options, the open screen, the crosshair's
// hit and the render buffers. Screen changes post ScreenEvent.Opening, release every key and print the
// host's screen lines.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    public static final boolean ON_OSX = false;
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    private static final Minecraft INSTANCE = new Minecraft();

    public final Options options = new Options();
    public final Font font = new Font();
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;
    private final RenderBuffers renderBuffers = new RenderBuffers();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Overlay getOverlay() {
        return null;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public void setScreen(Screen newScreen) {
        final Screen old = screen;
        if (newScreen != null) {
            // Listeners of ScreenEvent.Opening can cancel the change or swap in another screen in
            // NeoForge, but this stub ignores what they do to the event and always opens
            // newScreen.
            NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(newScreen));
            KeyMapping.releaseAll();
        }
        if (old != null && old != newScreen) {
            old.removed();
        }
        screen = newScreen;
        if (newScreen != null) {
            newScreen.init(this, GUI_WIDTH, GUI_HEIGHT);
            System.out.println("screen: " + newScreen.getTitle().getString());
        } else if (old != null) {
            System.out.println("screen: none");
        }
    }
}
