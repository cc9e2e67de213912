package com.obletro.echoblind.client.microphone;

/** Microphone-specific configuration defaults and migrations. */
public final class MicrophoneSensitivity {
    /** Default activation threshold. */
    public static final double DEFAULT_THRESHOLD = 0.025;
    public static final double LEGACY_DEFAULT_THRESHOLD = 0.06;

    private MicrophoneSensitivity() {
    }

    /** Migrates the former default without overriding an explicitly different user setting. */
    public static double migrateLegacyDefault(double configuredThreshold) {
        // A tolerance, not ==, decides the match. Any value further than 1e-6 from 0.06 is kept as
        // a user choice.
        return Math.abs(configuredThreshold - LEGACY_DEFAULT_THRESHOLD) < 0.000001
                ? DEFAULT_THRESHOLD
                : configuredThreshold;
    }
}
