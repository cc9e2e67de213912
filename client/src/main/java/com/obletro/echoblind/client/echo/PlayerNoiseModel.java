/*
 * Maps the local player's movement to a noise value from 0 to 1. Horizontal speed is scaled by 4.1
 * and adjusted by the sprint and crouch multipliers, then bonuses are added for being airborne and
 * using an item. A landing impact sets a floor on the result.
 */
package com.obletro.echoblind.client.echo;

public final class PlayerNoiseModel {
  private PlayerNoiseModel() {}

  public static double estimate(
      double horizontalSpeed,
      double verticalSpeed,
      boolean sprinting,
      boolean crouching,
      boolean onGround,
      boolean usingItem,
      double landingStrength) {
    double movement = Math.max(0.0D, horizontalSpeed) * 4.1D;
    if (sprinting) {
      movement *= 1.35D;
    }
    if (crouching) {
      movement *= 0.32D;
    }
    if (!onGround) {
      movement += Math.min(0.45D, Math.abs(verticalSpeed) * 0.9D);
    }
    if (usingItem) {
      movement += 0.12D;
    }
    // Sprinting at horizontal speed 0.2 gives 0.2*4.1*1.35 ≈ 1.107, which is clamped to 1.0.
    return Math.clamp(Math.max(movement, landingStrength), 0.0D, 1.0D);
  }
}
