package com.obletro.echoblind.common.voicechat;

/**
 * Turns a continuous, packetized microphone RMS stream into phrase-level pulse candidates.
 *
 * <p>The class emits at most one candidate per sustained activation phrase.</p>
 */
public final class VoiceChatPhraseDetector
{
    public record Detection(float loudness, float peakRms)
    {
    }

    /**
     * 120 ms without a loud frame ends a phrase and rearms the detector.
     */
    static final long REARM_QUIET_NANOS = 120_000_000L;
    static final double REMOTE_PACKET_THRESHOLD = 0.001D;
    static final int REMOTE_PACKET_MINIMUM_MILLIS = 40;

    private final float threshold;
    private final long minimumLoudNanos;
    private boolean armed = true;
    private long consecutiveLoudNanos;
    private long lastLoudNanos = Long.MIN_VALUE;
    private long lastActivityNanos;
    private float phrasePeak;

    public VoiceChatPhraseDetector(double threshold, int minimumLoudMillis)
    {
        // The 0.001 floor stops a zero threshold from treating pure silence (RMS 0.0) as loud.
        this.threshold = (float) Math.clamp(threshold, REMOTE_PACKET_THRESHOLD, 1.0D);
        // Non-positive values become 1 ms; for example, 80 ms gives 80,000,000 ns.
        this.minimumLoudNanos = Math.max(1, minimumLoudMillis) * 1_000_000L;
    }

    /**
     * Local frames use the configured limits; remote frames use the lower of the configured
     * and the remote-packet threshold and minimum duration.
     */
    public static VoiceChatPhraseDetector forVoiceChatFrame(double configuredThreshold,
                                                            int configuredMinimumMillis,
                                                            boolean local)
    {
        if (local)
        {
            return new VoiceChatPhraseDetector(configuredThreshold, configuredMinimumMillis);
        }
        // The constructor raises the threshold to at least 0.001, so remote detectors always end
        // up at exactly 0.001.
        return new VoiceChatPhraseDetector(
                Math.min(configuredThreshold, REMOTE_PACKET_THRESHOLD),
                Math.min(configuredMinimumMillis, REMOTE_PACKET_MINIMUM_MILLIS));
    }

    /**
     * Accepts one decoded microphone frame. Returns a detection only when the current sustained
     * phrase first reaches the minimum activation duration.
     */
    public Detection accept(float rms, long capturedAtNanos, long durationNanos)
    {
        // NaN or infinite RMS counts as silence. Clamping the duration to 1–100 ms keeps one odd
        // frame from adding more than 100 ms.
        float safeRms = Math.clamp(Float.isFinite(rms) ? rms : 0.0F, 0.0F, 1.0F);
        long safeDuration = Math.clamp(durationNanos, 1_000_000L, 100_000_000L);
        // This is updated for quiet frames too, so isExpired measures stream activity rather than
        // speech.
        lastActivityNanos = capturedAtNanos;

        // Treat a meaningful silence gap as the boundary between two user actions, even if the
        // microphone stream has no explicit silence packets.
        if (lastLoudNanos != Long.MIN_VALUE && capturedAtNanos - lastLoudNanos >= REARM_QUIET_NANOS)
        {
            resetPhrase();
        }

        // The gap check runs before this, so quiet frames alone can rearm the detector.
        if (safeRms < threshold)
        {
            return null;
        }

        // Loud frames keep extending the phrase after it fires, so continuous speech yields only
        // one detection.
        lastLoudNanos = capturedAtNanos;
        phrasePeak = Math.max(phrasePeak, safeRms);
        if (!armed)
        {
            return null;
        }

        // Quiet frames shorter than the rearm gap do not reset this total, so brief dips inside a
        // phrase keep accumulating.
        consecutiveLoudNanos += safeDuration;
        if (consecutiveLoudNanos < minimumLoudNanos)
        {
            return null;
        }

        armed = false;
        return new Detection(loudness(phrasePeak, threshold), phrasePeak);
    }

    /**
     * Reports whether no frame has arrived for more than 30 seconds.
     */
    public boolean isExpired(long nowNanos)
    {
        // A detector that has never received a frame never expires.
        return lastActivityNanos != 0L && nowNanos - lastActivityNanos > 30_000_000_000L;
    }

    private void resetPhrase()
    {
        armed = true;
        consecutiveLoudNanos = 0L;
        lastLoudNanos = Long.MIN_VALUE;
        phrasePeak = 0.0F;
    }

    private static float loudness(float peak, float threshold)
    {
        // Keep a loudness range of at least 0.12 above the threshold so that high thresholds
        // do not flatten all useful values to zero.
        double usefulRange = Math.max(0.12D, 0.34D - threshold);
        // Example: threshold 0.01 gives a range of 0.33, so peak 0.175 gives 0.5. Threshold 0.3
        // gives a range of 0.12, so peak 0.36 gives 0.5.
        return (float) Math.clamp((peak - threshold) / usefulRange, 0.0D, 1.0D);
    }
}
