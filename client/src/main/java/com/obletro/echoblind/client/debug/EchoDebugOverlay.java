/*
 * Draws a debug panel on top of the HUD after the GUI renders, but only while debug mode is on and
 * a world and player are loaded. Each frame it adds up the face, entity and ray counts of every
 * active pulse in the shared pulse manager and prints them as three text rows over a translucent
 * black box.
 */
package com.obletro.echoblind.client.debug;

import com.obletro.echoblind.client.config.EchoBlindConfig;
import com.obletro.echoblind.client.echo.EchoPulse;
import com.obletro.echoblind.client.echo.EchoPulseManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

public final class EchoDebugOverlay {
    private final EchoPulseManager pulseManager;

    public EchoDebugOverlay(EchoPulseManager pulseManager) {
        this.pulseManager = pulseManager;
    }

    @SubscribeEvent
    public void onRenderGui(RenderGuiEvent.Post event) {
        if (!EchoBlindConfig.DEBUG_MODE.getAsBoolean()) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return;

        int faces = 0;
        int entities = 0;
        int completedRays = 0;
        int totalRays = 0;
        // Totals are rebuilt from scratch each frame, so they always match the pulses active right
        // now, and ray counts are summed across all pulses.
        for (EchoPulse pulse : pulseManager.activePulses()) {
            faces += pulse.surfaces().size();
            entities += pulse.entities().size();
            completedRays += pulse.completedRays();
            totalRays += pulse.totalRays();
        }

        GuiGraphics graphics = event.getGuiGraphics();
        // The box spans x 5 to 224 and y 5 to 45, which fits the three text rows at y 9, 21 and
        // 33.
        graphics.fill(5, 5, 224, 45, 0xA8000000);
        graphics.drawString(minecraft.font, "EchoBlind debug | pulses " + pulseManager.activePulses().size(),
            9, 9, 0xFFE2F7FF, false);
        graphics.drawString(minecraft.font, "faces " + faces + " | entities " + entities, 9, 21, 0xFFB8DDE8, false);
        graphics.drawString(minecraft.font, "scan " + completedRays + " / " + totalRays + " rays", 9, 33,
            0xFF91B7C3, false);
    }
}
