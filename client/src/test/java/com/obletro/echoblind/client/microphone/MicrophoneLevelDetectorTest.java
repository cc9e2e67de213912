package com.obletro.echoblind.client.microphone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MicrophoneLevelDetectorTest {
    private static MicrophoneLevelDetector calibrated(double threshold, int minimumMillis) {
        final MicrophoneLevelDetector detector = new MicrophoneLevelDetector(threshold, minimumMillis);
        feed(detector, 0.0, 12);
        return detector;
    }

    /** Feeds frames of one level and returns the frames (from 1) on which a phrase fired. */
    private static List<Integer> feed(MicrophoneLevelDetector detector, double rms, int frames) {
        final List<Integer> fired = new ArrayList<>();
        for (int frame = 1; frame <= frames; frame++) {
            detector.acceptRms(rms);
            if (detector.pollDetection() != null) {
                fired.add(frame);
            }
        }
        return fired;
    }

    private static float thresholdAfter(double configured, double noise) {
        final MicrophoneLevelDetector detector = new MicrophoneLevelDetector(configured, 1000);
        feed(detector, noise, 12);
        return detector.threshold();
    }

    @Test
    void calibrationRaisesTheThresholdOverTheNoiseFloorWithinBounds() {
        final MicrophoneLevelDetector detector = new MicrophoneLevelDetector(0.025, 80);
        feed(detector, 0.022, 11);
        assertFalse(detector.calibrated());
        assertEquals(0.025f, detector.threshold(), 1e-6f);
        feed(detector, 0.022, 1);
        assertTrue(detector.calibrated());
        assertEquals(0.022 * 1.15 + 0.002, detector.threshold(), 1e-6);
        // A quiet room keeps the configured threshold.
        assertEquals(0.025f, thresholdAfter(0.025, 0.01), 1e-6f);
        // A shout during calibration counts only up to 1.25 times the configured threshold.
        assertEquals(0.03125 * 1.15 + 0.002, thresholdAfter(0.025, 0.5), 1e-6);
        // The threshold never passes 0.95, and NaN counts as silence.
        assertEquals(0.95f, thresholdAfter(0.9, 1.0), 1e-6f);
        assertEquals(0.025f, thresholdAfter(0.025, Double.NaN), 1e-6f);
    }

    @Test
    void aPhraseFiresAfterItsMinimumRunOfLoudFrames() {
        // 50 ms rounds up to 3 frames of 20 ms, and a quiet frame starts the count again.
        final MicrophoneLevelDetector detector = calibrated(0.025, 50);
        assertEquals(List.of(), feed(detector, 0.2, 2));
        feed(detector, 0.0, 1);
        assertFalse(detector.detectedSoFar());
        assertEquals(List.of(3), feed(detector, 0.2, 3));
        assertTrue(detector.detectedSoFar());
        // Zero milliseconds still takes one loud frame.
        assertEquals(List.of(1), feed(calibrated(0.025, 0), 0.2, 1));
        // During calibration the configured threshold decides.
        assertEquals(List.of(4), feed(new MicrophoneLevelDetector(0.025, 80), 0.03, 4));
    }

    @Test
    void aPhraseFiresOnceAndRearmsOnlyAfterSixQuietFramesInARow() {
        final MicrophoneLevelDetector detector = calibrated(0.025, 40);
        assertEquals(List.of(2), feed(detector, 0.2, 10));
        feed(detector, 0.0, 5);
        assertEquals(List.of(), feed(detector, 0.2, 3));
        // The loud frames above restarted the quiet count.
        feed(detector, 0.0, 5);
        assertEquals(List.of(), feed(detector, 0.2, 3));
        feed(detector, 0.0, 6);
        assertEquals(List.of(2), feed(detector, 0.2, 3));
    }

    @Test
    void loudnessScalesThePhrasePeakOverTheThreshold() {
        final MicrophoneLevelDetector detector = calibrated(0.025, 40);
        detector.acceptRms(0.3);
        detector.acceptRms(0.1);
        final MicrophoneLevelDetector.Analysis first = detector.pollDetection();
        assertEquals(0.3f, first.peakRms(), 1e-6f);
        assertEquals((0.3 - 0.025) / 0.315, first.loudness(), 1e-6);
        // The next phrase reports its own peak; finish scores the peak of the whole run.
        feed(detector, 0.0, 6);
        detector.acceptRms(0.1);
        detector.acceptRms(0.1);
        assertEquals(0.1f, detector.pollDetection().peakRms(), 1e-6f);
        assertEquals(first.loudness(), detector.finish().loudness(), 1e-6f);
        // A high threshold keeps a range of 0.12, and a peak far over it scores 1.
        final MicrophoneLevelDetector high = calibrated(0.25, 40);
        high.acceptRms(0.31);
        high.acceptRms(0.31);
        assertEquals(0.5f, high.pollDetection().loudness(), 1e-5f);
        feed(high, 0.0, 6);
        high.acceptRms(1.0);
        high.acceptRms(1.0);
        assertEquals(1.0f, high.pollDetection().loudness(), 0f);
        // A run without a phrase scores nothing.
        final MicrophoneLevelDetector quiet = calibrated(0.025, 80);
        feed(quiet, 0.3, 3);
        final MicrophoneLevelDetector.Analysis none = quiet.finish();
        assertFalse(none.detected());
        assertEquals(0.0f, none.loudness(), 0f);
        assertEquals(0.3f, none.peakRms(), 1e-6f);
    }
}
