/*
 * Holds pure functions that degrade far echo outlines: clarity dims them, fragmentVisible drops
 * some and jitter shifts them. Each uses a smoothstep of the distance ratio (0 near, 1 at the
 * edge) scaled by a strength. The random parts hash a per-face seed with a 120 ms time bucket, so
 * a fragment's state holds steady within a bucket and changes between buckets.
 */
package com.obletro.echoblind.client.render;

public final class EchoVisualMath {
	private static final long JITTER_BUCKET_NANOS = 120_000_000L;

	private EchoVisualMath() {
	}

	public static float clarity(final double distanceRatio, final double strength) {
		final double far = smoothstep(0.48D, 1.0D, distanceRatio);
		// Example: ratio 1 and strength 1 give 1 − 0.48 = 0.52. The clamp keeps results within
		// 0.35..1.
		return (float) Math.clamp(1.0D - far * 0.48D * strength, 0.35D, 1.0D);
	}

	public static boolean fragmentVisible(
			final long seed,
			final long nowNanos,
			final double distanceRatio,
			final double strength) {
		final double far = smoothstep(0.62D, 1.0D, distanceRatio);
		if (far <= 0.0D || strength <= 0.0D) {
			return true;
		}

		final long bucket = nowNanos / JITTER_BUCKET_NANOS;
		final double sample = unitHash(seed ^ bucket * 0x9E3779B97F4A7C15L);
		// At ratio 1 and strength 1, a fragment is hidden when the sample falls below 0.34, about
		// 34% of buckets.
		return sample >= far * strength * 0.34D;
	}

	public static double jitter(
			final long seed,
			final long nowNanos,
			final double distanceRatio,
			final double strength,
			final int axis) {
		final double far = smoothstep(0.52D, 1.0D, distanceRatio);
		if (far <= 0.0D || strength <= 0.0D) {
			return 0.0D;
		}

		final long bucket = nowNanos / JITTER_BUCKET_NANOS;
		final long mixed = seed ^ bucket * 0xD1B54A32D192ED03L ^ axis * 0x94D049BB133111EBL;
		// The offset per axis ranges up to ±0.035 blocks at full distance and strength.
		return (unitHash(mixed) * 2.0D - 1.0D) * 0.035D * far * strength;
	}

	/**
	 * Mixes the bits of value, then scales its top 53 bits into a double in [0, 1).
	 */
	static double unitHash(long value) {
		value ^= value >>> 30;
		value *= 0xBF58476D1CE4E5B9L;
		value ^= value >>> 27;
		value *= 0x94D049BB133111EBL;
		value ^= value >>> 31;
		return (value >>> 11) * 0x1.0p-53;
	}

	private static double smoothstep(final double edge0, final double edge1, final double value) {
		final double t = Math.clamp((value - edge0) / (edge1 - edge0), 0.0D, 1.0D);
		return t * t * (3.0D - 2.0D * t);
	}
}
