package com.obletro.echoblind.client.microphone;

/** Pure display math for making quiet speech and calibrated thresholds visible in the setup UI. */
public final class MicrophoneMeterMath {
    private static final double DISPLAY_CEILING_RMS = 0.35;

    private MicrophoneMeterMath() {
    }

    /** Maps linear RMS to a square-root meter so ordinary speech does not look flat. */
    public static float displayLevel(double rms) {
        double safe = Math.clamp(Double.isFinite(rms) ? rms : 0.0, 0.0, 1.0);
        // An RMS of 0.0875 shows as half a meter. Anything at or above 0.35 fills it.
        return (float) Math.clamp(Math.sqrt(safe / DISPLAY_CEILING_RMS), 0.0, 1.0);
    }
}
