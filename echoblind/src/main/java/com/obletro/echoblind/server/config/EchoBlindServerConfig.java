/*
 * Builds one NeoForge config spec in a static initializer, with all six values under the
 * sharedVoicePulses section. It exposes the spec for registration and the value handles that the
 * voice-chat plugin reads. Most values are read on each packet, but each speaker's detector keeps
 * the threshold and minimum duration it had when it was first created.
 */
package com.obletro.echoblind.server.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class EchoBlindServerConfig
{
  public static final ModConfigSpec SPEC;

  public static final ModConfigSpec.BooleanValue SHARED_VOICE_PULSES_ENABLED;

  public static final ModConfigSpec.DoubleValue VOICE_ACTIVATION_THRESHOLD;

  public static final ModConfigSpec.IntValue MINIMUM_VOICE_MILLIS;

  public static final ModConfigSpec.DoubleValue MINIMUM_PULSE_RADIUS;

  public static final ModConfigSpec.DoubleValue MAXIMUM_PULSE_RADIUS;

  public static final ModConfigSpec.DoubleValue MAXIMUM_BROADCAST_DISTANCE;

  static
  {
    final ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

    builder
        .comment("EchoBlind dedicated-server settings.",
            "The companion relays only pulse measurements and player identity; it never stores or retransmits audio.")
        .push("sharedVoicePulses");

    SHARED_VOICE_PULSES_ENABLED = builder
        .comment("Let nearby compatible EchoBlind clients receive server-assisted voice pulses.")
        .define("enabled", true);

    // This is an RMS value on a 0 to 1 scale; the detector raises anything below 0.001 to 0.001.
    VOICE_ACTIVATION_THRESHOLD = builder
        .comment("Minimum decoded RMS loudness required to count as speech.")
        .defineInRange("activationThreshold", 0.01D, 0.001D, 0.75D);

    MINIMUM_VOICE_MILLIS = builder
        .comment("Minimum sustained voice duration before one pulse is emitted.")
        .defineInRange("minimumVoiceMillis", 80, 40, 1000);

    // Nothing here keeps the minimum at or below the maximum. If the maximum is smaller,
    // radiusForLoudness raises it to the minimum, so every pulse gets the same radius.
    MINIMUM_PULSE_RADIUS = builder
        .comment("Radius produced by the quietest accepted server-detected voice.")
        .defineInRange("minimumPulseRadius", 8.0D, 4.0D, 24.0D);

    MAXIMUM_PULSE_RADIUS = builder
        .comment("Maximum radius produced by loud server-detected voice.")
        .defineInRange("maximumPulseRadius", 24.0D, 4.0D, 24.0D);

    MAXIMUM_BROADCAST_DISTANCE = builder
        .comment("Upper limit for recipients, also capped by Simple Voice Chat's configured distance.")
        .defineInRange("maximumBroadcastDistance", 64.0D, 8.0D, 256.0D);

    // Closes the section opened by push; build runs only after every value is defined.
    builder.pop();
    SPEC = builder.build();
  }

  private EchoBlindServerConfig()
  {
  }
}
