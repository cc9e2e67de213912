/*
 * Shows the microphone setup panel: it lists capture devices, previews the selected one through
 * the controller, and draws a level meter with the detection threshold every frame. init migrates
 * the old default threshold, matches the configured device, turns the microphone option on, saves
 * at most once, builds the buttons and starts the preview. The device arrows restart the preview
 * on another device, and removed ends it. The game does not pause while the screen is open.
 */
package com.obletro.echoblind.client.microphone;

import com.obletro.echoblind.client.config.EchoBlindConfig;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class MicrophoneSetupScreen extends Screen {
    private final MicrophoneEchoController controller;
    /**
     * Holds a single placeholder entry until init replaces it, so selectedDevice() and the device
     * count have something to show before then.
     */
    private List<MicrophoneCapture.Device> devices = List.of(
            new MicrophoneCapture.Device("", "System default")
    );
    private int selectedDeviceIndex;
    private Button enabledButton;
    private MicrophoneScreenLayout layout;

    public MicrophoneSetupScreen(MicrophoneEchoController controller) {
        super(Component.translatable("screen.echoblind.microphone.title"));
        this.controller = controller;
    }

    @Override
    protected void init() {
        layout = MicrophoneScreenLayout.create(width, height);

        // Migrate only the exact old default so deliberate user choices survive.
        double configuredThreshold = EchoBlindConfig.MICROPHONE_ACTIVATION_THRESHOLD.getAsDouble();
        double migratedThreshold = MicrophoneSensitivity.migrateLegacyDefault(configuredThreshold);
        boolean configChanged = false;
        // migrateLegacyDefault returns its argument unchanged unless it is within 0.000001 of
        // 0.06, so this is true only for the old default.
        if (migratedThreshold != configuredThreshold) {
            EchoBlindConfig.MICROPHONE_ACTIVATION_THRESHOLD.set(migratedThreshold);
            configChanged = true;
        }

        devices = MicrophoneCapture.availableDevices();
        String configuredDevice = EchoBlindConfig.MICROPHONE_DEVICE.get();
        // Falls back to the first entry when no device id matches the configured one; ids compare
        // ignoring case.
        selectedDeviceIndex = 0;
        for (int index = 0; index < devices.size(); index++) {
            if (devices.get(index).id().equalsIgnoreCase(configuredDevice)) {
                selectedDeviceIndex = index;
                break;
            }
        }

        // Opening this screen enables the microphone option.
        if (!EchoBlindConfig.MICROPHONE_ENABLED.getAsBoolean()) {
            EchoBlindConfig.MICROPHONE_ENABLED.set(true);
            configChanged = true;
        }
        // Both changes above share one save, and nothing is written when neither applied.
        if (configChanged) EchoBlindConfig.SPEC.save();

        addRenderableWidget(Button.builder(Component.literal("<"), button -> cycleDevice(-1))
                .bounds(layout.previousDeviceX(), layout.deviceButtonY(), 24, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal(">"), button -> cycleDevice(1))
                .bounds(layout.nextDeviceX(), layout.deviceButtonY(), 24, 20)
                .build());

        enabledButton = addRenderableWidget(Button.builder(enabledLabel(), button -> toggleEnabled())
                .bounds(layout.actionButtonX(), layout.enabledButtonY(),
                        layout.actionButtonWidth(), 20)
                .build());

        addRenderableWidget(Button.builder(
                        Component.translatable("screen.echoblind.microphone.test_pulse"),
                        button -> {
                            // The pulse is emitted before the screen closes.
                            controller.emitTestPulse();
                            onClose();
                        })
                .bounds(layout.actionButtonX(), layout.testButtonY(),
                        layout.actionButtonWidth(), 20)
                .build());

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(layout.centerX() - 100, layout.doneButtonY(), 200, 20)
                .build());

        // Start previewing the selected input.
        controller.beginPreview(selectedDevice().id());
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        // Rendering can run before init has built a layout, so one is computed from the current
        // size.
        MicrophoneScreenLayout currentLayout = layout != null
                ? layout : MicrophoneScreenLayout.create(width, height);

        int center = currentLayout.centerX();
        int panelTop = currentLayout.panelTop();
        // Colours are ARGB; the fill, the outline and a 3 px strip inside the top edge form the
        // panel frame.
        graphics.fill(currentLayout.panelLeft(), panelTop,
                currentLayout.panelRight(), currentLayout.panelBottom(), 0xF20C0D14);
        graphics.renderOutline(currentLayout.panelLeft(), panelTop,
                currentLayout.panelWidth(), currentLayout.panelHeight(), 0xFF7557A8);
        graphics.fill(currentLayout.panelLeft() + 1, panelTop + 1,
                currentLayout.panelRight() - 1, panelTop + 4, 0xFF6D4A9A);

        graphics.drawCenteredString(font, title, center, panelTop + 12, 0xFFF3EFFF);
        drawCenteredWrapped(graphics, Component.translatable("screen.echoblind.microphone.privacy"),
                center, panelTop + 29, currentLayout.panelWidth() - 36, 0xFFB8B8C8, 2);

        graphics.drawCenteredString(font,
                Component.translatable("screen.echoblind.microphone.device_count",
                        selectedDeviceIndex + 1, devices.size()),
                center, panelTop + 54, 0xFFDAD3E8);
        // Limits the name to the panel width minus 120 px, so it stays between the two arrow
        // buttons, which end 44 px in from each side.
        String deviceName = font.plainSubstrByWidth(
                selectedDevice().displayName(), currentLayout.panelWidth() - 120);
        graphics.drawCenteredString(font, deviceName, center, panelTop + 73, 0xFFFFFFFF);

        graphics.drawString(font,
                Component.translatable("screen.echoblind.microphone.input_level"),
                currentLayout.meterX(), panelTop + 95, 0xFFE8E8F0);
        graphics.fill(currentLayout.meterX(), currentLayout.meterY(),
                currentLayout.meterX() + currentLayout.meterWidth(),
                currentLayout.meterY() + 14, 0xFF05060A);
        graphics.renderOutline(currentLayout.meterX(), currentLayout.meterY(),
                currentLayout.meterWidth(), 14, 0xFF74688A);

        float displayedLevel = MicrophoneMeterMath.displayLevel(controller.currentLevel());
        // The bar is inset 2 px on each side, so a 380 px meter has 376 px to fill; a displayed
        // level of 0.5 fills 188 px.
        int filled = Math.round((currentLayout.meterWidth() - 4) * displayedLevel);
        if (filled > 0) {
            int meterColor = controller.previewDetected() ? 0xFF54F096 : 0xFFB78CFF;
            graphics.fill(currentLayout.meterX() + 2, currentLayout.meterY() + 2,
                    currentLayout.meterX() + 2 + filled, currentLayout.meterY() + 12, meterColor);
        }

        // The threshold marker uses the same square-root scale as the level bar.
        float displayedThreshold = MicrophoneMeterMath.displayLevel(controller.currentThreshold());
        // The default 0.025 threshold maps to about 0.267 on the square-root scale, putting the
        // marker about 100 px into a 376 px track.
        int thresholdX = currentLayout.meterX() + 2
                + Math.round((currentLayout.meterWidth() - 4) * displayedThreshold);
        graphics.fill(thresholdX, currentLayout.meterY() + 1,
                thresholdX + 1, currentLayout.meterY() + 13, 0xFFFFD65C);

        drawCenteredWrapped(graphics, statusText(), center, panelTop + 126,
                currentLayout.panelWidth() - 40, statusColor(), 2);
        graphics.drawCenteredString(font,
                Component.translatable("screen.echoblind.microphone.rms",
                        String.format(Locale.ROOT, "%.3f", controller.currentLevel()),
                        String.format(Locale.ROOT, "%.3f", controller.currentThreshold())),
                center, panelTop + 148, 0xFFAAA8B5);
        graphics.drawCenteredString(font,
                Component.translatable("screen.echoblind.microphone.instructions_short"),
                center, panelTop + 159, 0xFFD7CDE2);
    }

    private void drawCenteredWrapped(
            GuiGraphics graphics, Component text, int centerX, int y, int maximumWidth,
            int color, int maximumLines
    ) {
        // Wraps to the given width and draws at most maximumLines lines, 9 px apart; any further
        // lines are dropped.
        List<FormattedCharSequence> lines = font.split(text, maximumWidth);
        int lineCount = Math.min(maximumLines, lines.size());
        for (int index = 0; index < lineCount; index++) {
            graphics.drawCenteredString(font, lines.get(index), centerX,
                    y + index * 9, color);
        }
    }

    /**
     * Checks in priority order: a non-blank error, then not yet previewing, then calibrating, then
     * detected; otherwise listening.
     */
    private Component statusText() {
        String error = controller.previewError();
        if (error != null && !error.isBlank()) {
            return Component.translatable("screen.echoblind.microphone.error",
                    font.plainSubstrByWidth(error, layout.panelWidth() - 100));
        }
        if (!controller.isPreviewing()) {
            return Component.translatable("screen.echoblind.microphone.starting");
        }
        if (!controller.isCalibrated()) {
            return Component.translatable("screen.echoblind.microphone.calibrating");
        }
        if (controller.previewDetected()) {
            return Component.translatable("screen.echoblind.microphone.detected");
        }
        return Component.translatable("screen.echoblind.microphone.listening");
    }

    private int statusColor() {
        // Detection is checked before calibration here, so a detected phrase shows green even
        // while calibrating.
        if (controller.previewError() != null) return 0xFFFF7070;
        if (controller.previewDetected()) return 0xFF64F4A0;
        if (!controller.isCalibrated()) return 0xFFFFD27A;
        return 0xFFD4C1FF;
    }

    private void cycleDevice(int direction) {
        // floorMod wraps both ways: from index 0 with three devices, -1 moves to index 2.
        selectedDeviceIndex = Math.floorMod(selectedDeviceIndex + direction, devices.size());
        controller.beginPreview(selectedDevice().id());
        EchoBlindConfig.SPEC.save();
    }

    private void toggleEnabled() {
        EchoBlindConfig.MICROPHONE_ENABLED.set(!EchoBlindConfig.MICROPHONE_ENABLED.getAsBoolean());
        EchoBlindConfig.SPEC.save();
        // The label is read back from the config after saving, so it shows the stored state.
        enabledButton.setMessage(enabledLabel());
    }

    private Component enabledLabel() {
        return Component.translatable(EchoBlindConfig.MICROPHONE_ENABLED.getAsBoolean()
                ? "screen.echoblind.microphone.enabled"
                : "screen.echoblind.microphone.disabled");
    }

    private MicrophoneCapture.Device selectedDevice() {
        // Clamps the index into the list's bounds before reading.
        return devices.get(Math.clamp(selectedDeviceIndex, 0, devices.size() - 1));
    }

    @Override
    public void removed() {
        // Stops the preview that init started and the device arrows may have restarted, before the
        // base screen handling runs.
        controller.endPreview();
        super.removed();
    }

    @Override
    public void onClose() {
        // Closes by clearing the current screen; the null check covers a screen whose client
        // reference was never set.
        if (minecraft != null) minecraft.setScreen(null);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a singleplayer game running while the meter is shown.
        return false;
    }
}
