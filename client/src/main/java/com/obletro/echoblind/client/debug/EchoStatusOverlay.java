/*
 * Draws the player-facing HUD status: a focused-listening hint near the hotbar while focus is
 * enabled and its key is held, and the microphone controller's status with a level meter, placed
 * at the left edge around mid-screen. Each frame it reads the controller's status, voice-chat
 * flag, capture flag and level. Nothing is drawn without a world or player, or while the GUI is
 * hidden, and only the focus hint can appear while the status is IDLE.
 */
package com.obletro.echoblind.client.debug;

import com.obletro.echoblind.client.config.EchoBlindConfig;
import com.obletro.echoblind.client.input.EchoKeyMappings;
import com.obletro.echoblind.client.microphone.MicrophoneEchoController;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

public final class EchoStatusOverlay {
    private static final int MICROPHONE_X = 16;
    private static final int MICROPHONE_METER_WIDTH = 92;

    private final MicrophoneEchoController microphoneController;

    public EchoStatusOverlay(MicrophoneEchoController microphoneController) {
        this.microphoneController = microphoneController;
    }

    @SubscribeEvent
    public void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || minecraft.options.hideGui) return;

        GuiGraphics graphics = event.getGuiGraphics();
        int hotbarY = graphics.guiHeight() - 12;

        if (EchoBlindConfig.FOCUSED_LISTENING_ENABLED.getAsBoolean() && EchoKeyMappings.FOCUS.isDown()) {
            graphics.drawString(minecraft.font, Component.translatable("hud.echoblind.focused"), 8,
                hotbarY - 29, 0xFFB9F4FF, true);
        }

        MicrophoneEchoController.Status status = microphoneController.status();
        // An IDLE status hides the microphone text and meter, but the focus hint above has already
        // been drawn.
        if (status == MicrophoneEchoController.Status.IDLE) return;

        // Centred vertically, but never higher than y 16 on very short screens.
        int microphoneY = Math.max(16, graphics.guiHeight() / 2 - 8);
        // Voice-chat wording is used only in the LISTENING and TRIGGERED states; every other
        // status keeps the microphone keys.
        boolean voiceChatStatus = microphoneController.isUsingVoiceChat()
            && (status == MicrophoneEchoController.Status.LISTENING || status == MicrophoneEchoController.Status.TRIGGERED);
        int color = switch (status) {
            case CALIBRATING -> 0xFFFFD27A;
            case LISTENING -> 0xFF8FFFB4;
            case TRIGGERED -> 0xFFB9A1FF;
            case TOO_QUIET -> 0xFFFFC47A;
            case ERROR -> 0xFFFF7272;
            case IDLE -> 0xFFFFFFFF;
        };
        // The translation key is the prefix plus the lower-cased status name, for example
        // hud.echoblind.voicechat.triggered or hud.echoblind.microphone.error.
        graphics.drawString(minecraft.font, Component.translatable((voiceChatStatus ? "hud.echoblind.voicechat." : "hud.echoblind.microphone.") + status.name().toLowerCase(Locale.ROOT)),
            MICROPHONE_X, microphoneY, color, true);

        if (microphoneController.isCapturing()) {
            // The level is scaled by 4 so quiet input still shows: 0.1 displays as 0.4, and
            // anything at or above 0.25 fills the bar.
            float displayedLevel = Math.clamp(microphoneController.currentLevel() * 4.0F, 0.0F, 1.0F);
            renderMeter(graphics, minecraft, MICROPHONE_X, microphoneY + 13, MICROPHONE_METER_WIDTH,
                displayedLevel, Component.empty(), 0xFFB99CFF);
        }
    }

    /**
     * Draws a 6-pixel-tall dark bar with a fill inset by 1 pixel, plus the label 9 pixels above it
     * when the label is not empty.
     */
    private static void renderMeter(GuiGraphics graphics, Minecraft minecraft, int x, int y, int width,
                                    float level, Component label, int color) {
        if (!label.getString().isEmpty()) {
            graphics.drawString(minecraft.font, label, x, y - 9, 0xFFE2F7FF, true);
        }
        graphics.fill(x, y, x + width, y + 6, 0xA8000000);
        // The fill uses the inner width, which leaves a 1-pixel border on each side; with width 92
        // and level 0.5 that is round(90 × 0.5) = 45 pixels, and a level of 0 draws no fill at
        // all.
        int filled = Math.round((width - 2) * Math.clamp(level, 0.0F, 1.0F));
        if (filled > 0) {
            graphics.fill(x + 1, y + 1, x + 1 + filled, y + 5, color);
        }
    }
}
