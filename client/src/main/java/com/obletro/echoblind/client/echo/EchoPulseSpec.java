/*
 * Immutable pulse parameters: maximum radius, expansion speed, block and entity fade times,
 * strength and ray count. The compact constructor validates them, and the factories derive the ray
 * count from the radius.
 */
package com.obletro.echoblind.client.echo;

public record EchoPulseSpec(
        double maximumRadius,
        double expansionBlocksPerSecond,
        long blockFadeNanos,
        long entityFadeNanos,
        float strength,
        int rayCount) {

    /**
     * Every spec, including copies from withFadeDurations, is checked here, so an invalid value
     * fails with an exception instead of producing a pulse.
     */
    public EchoPulseSpec {
        if (!Double.isFinite(maximumRadius) || maximumRadius <= 0.0D || maximumRadius > 24.0D) {
            throw new IllegalArgumentException("maximumRadius must be in (0, 24]");
        }
        if (!Double.isFinite(expansionBlocksPerSecond) || expansionBlocksPerSecond <= 0.0D) {
            throw new IllegalArgumentException("expansionBlocksPerSecond must be positive");
        }
        if (blockFadeNanos <= 0L || entityFadeNanos <= 0L) {
            throw new IllegalArgumentException("fade durations must be positive");
        }
        if (!Float.isFinite(strength) || strength <= 0.0F) {
            throw new IllegalArgumentException("strength must be positive");
        }
        if (rayCount < 1 || rayCount > 8_192) {
            throw new IllegalArgumentException("rayCount must be in [1, 8192]");
        }
    }

    /**
     * Seconds to reach full radius, converted to nanoseconds. A player spec's speed is radius /
     * 0.8, so it always takes 800,000,000 ns, whatever its size.
     */
    public long expansionDurationNanos() {
        return (long) (this.maximumRadius / this.expansionBlocksPerSecond * 1_000_000_000.0D);
    }

    public static EchoPulseSpec player(
            final double radius, final long blockFadeNanos, final long entityFadeNanos) {
        // Rays grow with the sphere's area, radius² × 6, with a floor of 768: radius 8 gives 384
        // and is raised to 768, radius 12 gives 864, and radius 24 gives 3456.
        final int rays = Math.clamp((int) Math.ceil(radius * radius * 6.0D), 768, 4_096);
        return new EchoPulseSpec(radius, radius / 0.8D, blockFadeNanos, entityFadeNanos, 1.0F, rays);
    }

    public static EchoPulseSpec sound(
            final double radius,
            final double expansionSeconds,
            final long blockFadeNanos,
            final long entityFadeNanos,
            final float strength) {
        // The same ray rule as player(). The speed is chosen so the pulse reaches full radius in
        // expansionSeconds.
        final int rays = Math.clamp((int) Math.ceil(radius * radius * 6.0D), 768, 4_096);
        return new EchoPulseSpec(
                radius, radius / expansionSeconds, blockFadeNanos, entityFadeNanos, strength, rays);
    }

    public EchoPulseSpec withFadeDurations(final long blockFadeNanos, final long entityFadeNanos) {
        return new EchoPulseSpec(
                this.maximumRadius, this.expansionBlocksPerSecond,
                blockFadeNanos, entityFadeNanos, this.strength, this.rayCount);
    }
}
