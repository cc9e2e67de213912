/*
 * Timing math for a pulse that expands outward. waveRadius gives the current radius, and alpha
 * gives how visible a point at a given distance is once the wave reaches it. alphaAfterDiscovery
 * delays the arrival until the discovery time, so a point found late fades in from full brightness
 * and does not appear already partly faded.
 */
package com.obletro.echoblind.client.echo;

public final class PulseEnvelope {
  private static final long WAVEFRONT_BAND_NANOS = 140_000_000L;

  private PulseEnvelope() {
  }

  public static float alpha(
      long nowNanos,
      long startNanos,
      double distance,
      double expansionBlocksPerSecond,
      long fadeNanos,
      float strength) {
    return alphaAfterDiscovery(nowNanos, startNanos, distance, expansionBlocksPerSecond,
        fadeNanos, strength, startNanos);
  }

  public static float alphaAfterDiscovery(
      long nowNanos,
      long startNanos,
      double distance,
      double expansionBlocksPerSecond,
      long fadeNanos,
      float strength,
      long discoveredAtNanos) {
    // Negative distances count as zero. A point 8 blocks away, with the wave expanding at 16
    // blocks per second, is reached 500 ms after the start.
    long arrivalDelay = (long) (Math.max(0.0D, distance) / expansionBlocksPerSecond * 1_000_000_000.0D);
    long theoreticalArrival = startNanos + arrivalDelay;
    long visibleArrival = Math.max(theoreticalArrival, discoveredAtNanos);
    long sinceArrival = nowNanos - visibleArrival;
    if (sinceArrival < 0L || sinceArrival >= fadeNanos) {
      return 0.0F;
    }
    // trail fades linearly over fadeNanos, and front is a boost that fades over the first 140 ms.
    // At arrival the combined factor is 1.0, and after the band it settles at 0.35 times trail.
    float trail = 1.0F - (float) sinceArrival / (float) fadeNanos;
    float front = 1.0F - Math.min(1.0F, sinceArrival / (float) WAVEFRONT_BAND_NANOS);
    return Math.clamp(strength * trail * (0.35F + 0.65F * front), 0.0F, 1.0F);
  }

  public static double waveRadius(
      long nowNanos,
      long startNanos,
      double expansionBlocksPerSecond,
      double maximumRadius) {
    // Times before the start give a radius of zero, and the radius stops growing at maximumRadius.
    double elapsedSeconds = Math.max(0L, nowNanos - startNanos) / 1_000_000_000.0D;
    return Math.min(maximumRadius, elapsedSeconds * expansionBlocksPerSecond);
  }
}
