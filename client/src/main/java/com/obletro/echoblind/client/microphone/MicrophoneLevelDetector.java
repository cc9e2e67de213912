/*
 * Turns a stream of 20 ms RMS frames into loud-phrase events. acceptRms sends each frame to
 * updateLoudFrames, which measures it against the configured threshold while calibrating and the
 * calibrated one afterwards. A long enough loud run sets a pending flag that pollDetection
 * consumes once. Quiet frames then re-arm the phrase. finish summarizes the whole stream from the
 * longest loud run and the overall peak, not from the arming state.
 */
package com.obletro.echoblind.client.microphone;

/**
 * Calibrated microphone loudness detector.
 *
 * <p>The first 240 milliseconds estimate ambient noise and raise the trigger threshold above it.
 * A short sustained loud phrase then fires once; the level must stay below the threshold for
 * several quiet frames before another event is accepted.</p>
 */
public final class MicrophoneLevelDetector {
    static final int FRAME_MILLIS = 20;
    static final int CALIBRATION_FRAMES = 12;
    static final int REARM_QUIET_FRAMES = 6;

    private final double configuredThreshold;
    private final int requiredLoudFrames;

    private int frames;
    private double calibrationSum;
    private double threshold;
    private double peakRms;
    private double phrasePeakRms;
    private int consecutiveLoudFrames;
    private int maximumConsecutiveLoudFrames;
    private int consecutiveQuietFrames;
    private boolean phraseArmed = true;
    private boolean detectionPending;

    public MicrophoneLevelDetector(double configuredThreshold, int minimumLoudMillis) {
        this.configuredThreshold = Math.clamp(configuredThreshold, 0.001, 1.0);
        // Rounds the minimum duration up to whole frames: 90 ms gives ceil(4.5) = 5 frames, and 0
        // ms still needs 1 frame.
        this.requiredLoudFrames = Math.max(1, (int) Math.ceil(minimumLoudMillis / (double) FRAME_MILLIS));
        this.threshold = this.configuredThreshold;
    }

    /** Adds one 20 ms RMS frame. */
    public void acceptRms(double rms) {
        double safeRms = Math.clamp(Double.isFinite(rms) ? rms : 0.0, 0.0, 1.0);
        peakRms = Math.max(peakRms, safeRms);
        ++frames;

        if (frames <= CALIBRATION_FRAMES) {
            // Capping each sample at 1.25 times the configured threshold keeps a loud burst during
            // calibration from inflating the noise floor.
            calibrationSum += Math.min(safeRms, configuredThreshold * 1.25);
            // Phrases can already fire during calibration, measured against the configured
            // threshold.
            updateLoudFrames(safeRms, configuredThreshold);
            if (frames == CALIBRATION_FRAMES) {
                double noiseFloor = calibrationSum / CALIBRATION_FRAMES;
                // With a configured 0.025 and an average floor of 0.03 this gives max(0.025,
                // 0.0365) = 0.0365. The sample cap keeps it at most about 1.44 times the
                // configured value plus 0.002, and never above 0.95.
                threshold = Math.min(0.95, Math.max(configuredThreshold, noiseFloor * 1.15 + 0.002));
            }
            return;
        }

        updateLoudFrames(safeRms, threshold);
    }

    private void updateLoudFrames(double rms, double activeThreshold) {
        if (rms >= activeThreshold) {
            consecutiveQuietFrames = 0;
            ++consecutiveLoudFrames;
            phrasePeakRms = Math.max(phrasePeakRms, rms);
            maximumConsecutiveLoudFrames = Math.max(maximumConsecutiveLoudFrames, consecutiveLoudFrames);

            // Fires once per phrase; later loud frames only raise phrasePeakRms until the detector
            // re-arms.
            if (phraseArmed && consecutiveLoudFrames >= requiredLoudFrames) {
                detectionPending = true;
                phraseArmed = false;
            }
            return;
        }

        consecutiveLoudFrames = 0;
        if (phraseArmed) {
            phrasePeakRms = 0.0;
            return;
        }
        // Any loud frame zeroes this counter, so re-arming needs 6 quiet frames in a row, 120 ms.
        ++consecutiveQuietFrames;
        if (consecutiveQuietFrames >= REARM_QUIET_FRAMES) {
            phraseArmed = true;
            consecutiveQuietFrames = 0;
            phrasePeakRms = 0.0;
        }
    }

    public boolean calibrated() {
        return frames >= CALIBRATION_FRAMES;
    }

    public float threshold() {
        return (float) threshold;
    }

    public boolean detectedSoFar() {
        // Uses the longest loud run seen, calibration included, so it stays true after re-arming.
        return maximumConsecutiveLoudFrames >= requiredLoudFrames;
    }

    public Analysis pollDetection() {
        if (!detectionPending) return null;
        detectionPending = false;
        // Reports the phrase peak as of this call, which may have grown since the event fired.
        return detectionAnalysis(phrasePeakRms);
    }

    public Analysis finish() {
        boolean detected = detectedSoFar();
        Analysis detection = detectionAnalysis(peakRms);
        return new Analysis(
                detected,
                detected ? detection.loudness() : 0.0F,
                (float) peakRms,
                (float) threshold
        );
    }

    private Analysis detectionAnalysis(double detectedPeakRms) {
        // Maps the peak above the threshold to 0..1 loudness over a range of at least 0.12 RMS.
        double usefulRange = Math.max(0.12, 0.34 - threshold);
        // With threshold 0.04 the range is 0.30, so a peak of 0.19 maps to 0.5; thresholds above
        // 0.22 use the 0.12 floor.
        float loudness = (float) Math.clamp((detectedPeakRms - threshold) / usefulRange, 0.0, 1.0);
        return new Analysis(true, loudness, (float) detectedPeakRms, (float) threshold);
    }

    public record Analysis(boolean detected, float loudness, float peakRms, float threshold) {
    }
}
