/*
 * Computes fixed pixel positions for the microphone setup panel from the screen size. The panel is
 * clamped and centered, and each control sits at a fixed offset from the panel's left or top edge,
 * so widgets and background drawing share one set of coordinates.
 */
package com.obletro.echoblind.client.microphone;

public record MicrophoneScreenLayout(
        int panelLeft,
        int panelTop,
        int panelWidth,
        int panelHeight,
        int meterX,
        int meterY,
        int meterWidth,
        int previousDeviceX,
        int nextDeviceX,
        int deviceButtonY,
        int actionButtonX,
        int actionButtonWidth,
        int enabledButtonY,
        int testButtonY,
        int doneButtonY
) {
    /** Creates a centered layout for the given screen size. */
    public static MicrophoneScreenLayout create(int screenWidth, int screenHeight) {
        // Keeps 8 px margins within 240..420 wide and 220..248 tall: a 320×240 screen gives a
        // 304×232 panel at (8, 4).
        int panelWidth = Math.max(240, Math.min(420, screenWidth - 16));
        int panelHeight = Math.max(220, Math.min(248, screenHeight - 8));
        int panelLeft = (screenWidth - panelWidth) / 2;
        int panelTop = (screenHeight - panelHeight) / 2;
        int meterWidth = panelWidth - 40;
        int actionButtonWidth = Math.min(300, panelWidth - 40);
        int actionButtonX = (screenWidth - actionButtonWidth) / 2;

        // The next-device button starts 44 px from the right edge, so its 24 px width leaves the
        // same 20 px inset as the previous button.
        return new MicrophoneScreenLayout(
                panelLeft, panelTop, panelWidth, panelHeight,
                panelLeft + 20, panelTop + 107, meterWidth,
                panelLeft + 20, panelLeft + panelWidth - 44, panelTop + 67,
                actionButtonX, actionButtonWidth,
                panelTop + 171, panelTop + 195, panelTop + 221
        );
    }

    public int centerX() {
        return panelLeft + panelWidth / 2;
    }

    public int panelRight() {
        return panelLeft + panelWidth;
    }

    public int panelBottom() {
        return panelTop + panelHeight;
    }
}
