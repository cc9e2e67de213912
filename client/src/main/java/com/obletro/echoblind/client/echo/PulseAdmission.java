/*
 * Ranks a pulse by category first and strength second. The category priority fills the thousands,
 * and the strength, clamped to 0..4, adds up to 400, so scores from different categories never
 * overlap. A HOSTILE pulse of strength 1.5 scores 3150.
 */
package com.obletro.echoblind.client.echo;

public final class PulseAdmission {
  private PulseAdmission() {
  }

  public static int score(EchoPulseCategory category, float strength) {
    int categoryPriority = switch (category) {
      case CREEPER -> 5;
      case PLAYER, MICROPHONE, EXPLOSION -> 4;
      case HOSTILE -> 3;
      case PASSIVE -> 1;
      case FOOTSTEP -> 0;
    };
    return categoryPriority * 1000 + Math.round(Math.clamp(strength, 0.0F, 4.0F) * 100.0F);
  }
}
