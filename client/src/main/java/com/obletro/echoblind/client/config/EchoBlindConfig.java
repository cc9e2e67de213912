/*
 * Defines the client configuration as static value handles, all created in one static initializer
 * and grouped into visuals, pulse, sounds, playerNoise, microphone and debug sections. The
 * finished SPEC is registered as the client TOML file by the mod entry point. Other client code
 * reads the handles, and the /echoblind commands write BLINDNESS_ENABLED and MICROPHONE_ENABLED
 * through set. Numeric settings are declared with inclusive bounds and defaults, so the spec
 * validates edited file values against them.
 */
package com.obletro.echoblind.client.config;

import com.obletro.echoblind.client.microphone.MicrophoneSensitivity;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class EchoBlindConfig {
    /**
     * Assigned last, from builder.build(), after every value has been defined; values defined
     * after build would not belong to it.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue BLINDNESS_ENABLED;
    public static final ModConfigSpec.BooleanValue MATERIAL_COLORS_ENABLED;
    public static final ModConfigSpec.BooleanValue ENTITY_TRAILS_ENABLED;
    public static final ModConfigSpec.IntValue ENTITY_TRAIL_DURATION_MS;
    public static final ModConfigSpec.BooleanValue ECHO_MEMORY_ENABLED;
    public static final ModConfigSpec.IntValue ECHO_MEMORY_DURATION_MS;
    public static final ModConfigSpec.DoubleValue ECHO_MEMORY_ALPHA;
    public static final ModConfigSpec.BooleanValue DISTANCE_UNCERTAINTY_ENABLED;
    public static final ModConfigSpec.DoubleValue DISTANCE_UNCERTAINTY_STRENGTH;

    public static final ModConfigSpec.DoubleValue PLAYER_PULSE_RADIUS;
    public static final ModConfigSpec.BooleanValue FOCUSED_LISTENING_ENABLED;
    public static final ModConfigSpec.DoubleValue FOCUSED_PULSE_RADIUS;
    public static final ModConfigSpec.DoubleValue FOCUSED_CONE_DEGREES;
    public static final ModConfigSpec.IntValue QUICK_TAP_THRESHOLD_MS;
    public static final ModConfigSpec.IntValue PULSE_COOLDOWN_MS;
    public static final ModConfigSpec.IntValue BLOCK_REVEAL_DURATION_MS;
    public static final ModConfigSpec.IntValue ENTITY_REVEAL_DURATION_MS;
    public static final ModConfigSpec.IntValue SCAN_BUDGET_PER_TICK;

    public static final ModConfigSpec.BooleanValue ENVIRONMENTAL_SOUND_PULSES_ENABLED;
    public static final ModConfigSpec.BooleanValue ANIMAL_SOUNDS_ENABLED;
    public static final ModConfigSpec.BooleanValue HOSTILE_SOUNDS_ENABLED;
    public static final ModConfigSpec.BooleanValue EXPLOSION_PULSES_ENABLED;
    public static final ModConfigSpec.BooleanValue FOOTSTEP_PULSES_ENABLED;
    public static final ModConfigSpec.BooleanValue SELF_NOISE_PULSES_ENABLED;

    public static final ModConfigSpec.BooleanValue MICROPHONE_ENABLED;
    public static final ModConfigSpec.ConfigValue<String> MICROPHONE_DEVICE;
    public static final ModConfigSpec.DoubleValue MICROPHONE_ACTIVATION_THRESHOLD;
    public static final ModConfigSpec.IntValue MICROPHONE_MINIMUM_SHOUT_MS;
    public static final ModConfigSpec.DoubleValue MICROPHONE_MINIMUM_RADIUS;
    public static final ModConfigSpec.DoubleValue MICROPHONE_MAXIMUM_RADIUS;
    public static final ModConfigSpec.BooleanValue DEBUG_MODE;

    static {
        final ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // push nests the following keys under a section, so blindnessEnabled is stored as
        // visuals.blindnessEnabled; each push is matched by a pop before the next section,
        // otherwise later sections would nest inside this one.
        builder.comment("EchoBlind client settings").push("visuals");
        // Text passed to comment is written into the TOML file above the key it precedes.
        BLINDNESS_ENABLED = builder.comment("Replace the rendered 3D world with black while leaving HUD and screens visible.")
                .define("blindnessEnabled", true);
        MATERIAL_COLORS_ENABLED = builder.comment("Tint cached block faces by acoustic material and ores by mineral type.")
                .define("materialColorsEnabled", true);
        ENTITY_TRAILS_ENABLED = builder.comment("Draw short fading movement trails behind revealed entities.")
                .define("entityTrailsEnabled", true);
        // Inclusive bounds: entityTrailDurationMs accepts 200 to 3000 milliseconds, default 900.
        ENTITY_TRAIL_DURATION_MS = builder.comment("How long entity movement samples remain visible.")
                .defineInRange("entityTrailDurationMs", 900, 200, 3000);
        ECHO_MEMORY_ENABLED = builder.comment("Keep a faint, bounded mental map after the bright pulse fades.")
                .define("echoMemoryEnabled", true);
        // Default 6000 ms of memory is four times the default 1500 ms block reveal fade.
        ECHO_MEMORY_DURATION_MS = builder.comment("How long remembered block faces remain after their pulse reveal.")
                .defineInRange("echoMemoryDurationMs", 6000, 500, 30000);
        // Opacity as a fraction: the default 0.14 sits between the bounds 0.02 and 0.35.
        ECHO_MEMORY_ALPHA = builder.comment("Maximum opacity of remembered block faces.")
                .defineInRange("echoMemoryAlpha", 0.14D, 0.02D, 0.35D);
        DISTANCE_UNCERTAINTY_ENABLED = builder.comment("Make distant traces fainter, fragmented, and slightly unstable.")
                .define("distanceUncertaintyEnabled", true);
        // Unit-interval strength, where 0.0 is the lower and 1.0 the upper bound.
        DISTANCE_UNCERTAINTY_STRENGTH = builder.comment("Strength of distant-trace uncertainty.")
                .defineInRange("distanceUncertaintyStrength", 0.65D, 0.0D, 1.0D);
        builder.pop();

        builder.comment("Quick-tap input and pulse timing").push("pulse");
        // Radii are in blocks; the plain pulse ranges 4 to 24, default 16.
        PLAYER_PULSE_RADIUS = builder.comment("Maximum radius in blocks for a player-created pulse.")
                .defineInRange("playerPulseRadius", 16.0D, 4.0D, 24.0D);
        FOCUSED_LISTENING_ENABLED = builder
                .comment("Holding the focus key turns player pulses into a longer directional cone.")
                .define("focusedListeningEnabled", true);
        // The focused lower bound is 8 rather than 4, while both pulse radii share the upper bound
        // 24; with defaults a focused pulse reaches 24 blocks against 16 for a plain one.
        FOCUSED_PULSE_RADIUS = builder.comment("Maximum radius for a focused player pulse.")
                .defineInRange("focusedPulseRadius", 24.0D, 8.0D, 24.0D);
        // As a full width, the default 55 spans 27.5 degrees on each side of the centre line.
        FOCUSED_CONE_DEGREES = builder.comment("Full angular width in degrees of a focused pulse.")
                .defineInRange("focusedConeDegrees", 55.0D, 20.0D, 120.0D);
        // Default tap window 220 ms is shorter than the default 500 ms pulse cooldown.
        QUICK_TAP_THRESHOLD_MS = builder.comment("A left click released within this many milliseconds is a tap.")
                .defineInRange("quickTapThresholdMs", 220, 50, 1000);
        PULSE_COOLDOWN_MS = builder.comment("Minimum milliseconds between player-created pulses.")
                .defineInRange("pulseCooldownMs", 500, 100, 5000);
        BLOCK_REVEAL_DURATION_MS = builder.comment("Fade duration for cached block-surface echoes.")
                .defineInRange("blockRevealDurationMs", 1_500, 250, 5_000);
        ENTITY_REVEAL_DURATION_MS = builder.comment("Fade duration for locally rendered entity echoes.")
                .defineInRange("entityRevealDurationMs", 1_500, 250, 5_000);
        // One budget shared by all active pulses per tick, not a per-pulse figure.
        SCAN_BUDGET_PER_TICK = builder
                .comment("Global maximum raycasts processed per client tick across active pulses.")
                .defineInRange("scanBudgetPerTick", 384, 64, 4_096);
        builder.pop();

        builder.comment("Sound-generated pulses").push("sounds");
        // These sound switches carry no comment text, so their TOML entries have none.
        ENVIRONMENTAL_SOUND_PULSES_ENABLED = builder.define("environmentalSoundPulsesEnabled", true);
        ANIMAL_SOUNDS_ENABLED = builder.define("animalSoundsEnabled", true);
        HOSTILE_SOUNDS_ENABLED = builder.define("hostileSoundsEnabled", true);
        EXPLOSION_PULSES_ENABLED = builder.define("explosionPulsesEnabled", true);
        // The only sound switch that defaults to false.
        FOOTSTEP_PULSES_ENABLED = builder
                .comment("Footsteps are deliberately disabled by default to avoid constant flashing.")
                .define("footstepPulsesEnabled", false);
        builder.pop();

        builder.comment("Optional player-generated noise echoes").push("playerNoise");
        // Defaults to false, unlike the sound switches above except footsteps.
        SELF_NOISE_PULSES_ENABLED = builder
                .comment("Allow loud movement and landings to create small self-noise pulses.")
                .define("selfNoisePulsesEnabled", false);
        builder.pop();

        // A comment call can take several strings; each becomes its own comment line above the
        // section.
        builder.comment(
                "Voice-driven echolocation during gameplay.",
                "Uses Simple Voice Chat when connected and the standalone local microphone otherwise.",
                "EchoBlind never stores audio; standalone audio is never transmitted.").push("microphone");
        // Off by default, so voice echoes stay inactive until enabled here or with /echoblind
        // microphone.
        MICROPHONE_ENABLED = builder.comment("Enable visual voice echoes. Disabled by default for privacy.")
                .define("microphoneEnabled", false);
        // A plain string value with no range; only its type is checked.
        MICROPHONE_DEVICE = builder
                .comment("Standalone fallback input mixer. Simple Voice Chat manages its own device.")
                .define("microphoneDevice", "");
        // The default comes from MicrophoneSensitivity rather than a literal, so that class
        // defines it.
        MICROPHONE_ACTIVATION_THRESHOLD = builder.comment("Minimum normalized RMS loudness after calibration.")
                .defineInRange("microphoneActivationThreshold", MicrophoneSensitivity.DEFAULT_THRESHOLD, 0.005D, 0.75D);
        MICROPHONE_MINIMUM_SHOUT_MS = builder
                .comment("Minimum voice time above the adaptive threshold before a pulse is accepted.")
                .defineInRange("microphoneMinimumShoutMs", 80, 40, 1_000);
        // Both microphone radii are capped at 24, the same cap as the pulse radii.
        MICROPHONE_MINIMUM_RADIUS = builder.comment("Radius produced by the quietest accepted microphone sound.")
                .defineInRange("microphoneMinimumRadius", 8.0D, 4.0D, 24.0D);
        MICROPHONE_MAXIMUM_RADIUS = builder.comment("Maximum radius produced by a loud microphone sound.")
                .defineInRange("microphoneMaximumRadius", 24.0D, 8.0D, 24.0D);
        builder.pop();

        // The debug section is pushed without a section comment.
        builder.push("debug");
        DEBUG_MODE = builder.comment("Log pulse scans and show a small in-game diagnostics overlay.")
                .define("debugMode", false);
        builder.pop();

        SPEC = builder.build();
    }

    /**
     * Private constructor: the class only holds static handles and is never instantiated.
     */
    private EchoBlindConfig() {}
}
