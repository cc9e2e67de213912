/*
 * Each client tick, estimates how loud the local player is, smooths that into the level that
 * level() reports, and asks the pulse manager for a self-noise pulse when the smoothed value is
 * high. The previous tick's vertical speed and ground state are kept to detect landings. These
 * values carry over between ticks within a level and are reset when the level changes or goes
 * away.
 */
package com.obletro.echoblind.client.echo;

import com.obletro.echoblind.client.config.EchoBlindConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class PlayerNoiseTracker {
  private static final long SELF_PULSE_COOLDOWN_NANOS = 850_000_000L;

  private final EchoPulseManager pulseManager;
  private ClientLevel trackedLevel;
  private double displayedNoise;
  private double previousVerticalSpeed;
  private boolean previouslyOnGround = true;
  private long lastSelfPulseNanos;

  public PlayerNoiseTracker(EchoPulseManager pulseManager) {
    this.pulseManager = pulseManager;
  }

  @SubscribeEvent
  public void onClientTick(ClientTickEvent.Post event) {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.level == null || minecraft.player == null) {
      reset();
      return;
    }
    if (minecraft.level != trackedLevel) {
      reset();
      trackedLevel = minecraft.level;
    }

    Player player = minecraft.player;
    Vec3 velocity = player.getDeltaMovement();
    double horizontalSpeed = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
    boolean onGround = player.onGround();
    // A landing is the first tick on the ground after being airborne. Its strength uses the
    // previous tick's vertical speed, so falling at 0.5 gives 0.85.
    double landingStrength = onGround && !previouslyOnGround
        ? Math.clamp(Math.abs(previousVerticalSpeed) * 1.7D, 0.0D, 1.0D)
        : 0.0D;
    double target = PlayerNoiseModel.estimate(horizontalSpeed, velocity.y, player.isSprinting(),
        player.isCrouching(), onGround, player.isUsingItem(), landingStrength);
    // Moves 55% of the way toward a louder target each tick, but decays by 12% per tick when the
    // target is quieter. Starting at 0.4 with a target of 1.0, the value becomes 0.73, which
    // passes the 0.72 pulse threshold.
    displayedNoise = target > displayedNoise
        ? displayedNoise + (target - displayedNoise) * 0.55D
        : displayedNoise * 0.88D;

    long now = System.nanoTime();
    // Allows at most one self pulse per 0.85 s cooldown, and only while the smoothed level stays
    // at or above 0.72.
    if (EchoBlindConfig.SELF_NOISE_PULSES_ENABLED.getAsBoolean()
        && displayedNoise >= 0.72D
        && now - lastSelfPulseNanos >= SELF_PULSE_COOLDOWN_NANOS) {
      pulseManager.createPlayerNoisePulse(minecraft.level, player.position().add(0.0D, 0.15D, 0.0D),
          displayedNoise, now);
      lastSelfPulseNanos = now;
    }
    // Stored after the pulse logic so that the next tick's landing check sees this tick's state.
    previouslyOnGround = onGround;
    previousVerticalSpeed = velocity.y;
  }

  public float level() {
    return (float) Math.clamp(displayedNoise, 0.0D, 1.0D);
  }

  public void reset() {
    displayedNoise = 0.0D;
    previousVerticalSpeed = 0.0D;
    previouslyOnGround = true;
    lastSelfPulseNanos = 0L;
    trackedLevel = null;
  }
}
