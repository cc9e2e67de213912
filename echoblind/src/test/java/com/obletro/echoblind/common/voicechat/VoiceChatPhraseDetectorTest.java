/*
 * Feeds the phrase detector RMS levels in 20 ms frames, with times in nanoseconds, and checks
 * which frame returns a detection. A zero threshold still keeps a floor, a phrase fires once until
 * a quiet gap re-arms it, and remote frames pass at lower levels and sooner.
 */
package com.obletro.echoblind.common.voicechat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class VoiceChatPhraseDetectorTest
{
    /**
     * Nanoseconds per millisecond; accept takes both the frame start and its length in these
     * units.
     */
    private static final long MS = 1_000_000L;

    /** Feeds 20 ms frames of one level from the given start and returns the frame index that detected, or -1. */
    private static int feed(VoiceChatPhraseDetector detector, float rms, long startMillis, int frames)
    {
        int detected = -1;
        for (int frame = 0; frame < frames; frame++)
        {
            if (detector.accept(rms, (startMillis + frame * 20L) * MS, 20 * MS) != null && detected < 0)
            {
                detected = frame;
            }
        }
        return detected;
    }

    @Test
    void zeroThresholdIsFlooredSoSilenceNeverFires()
    {
        final VoiceChatPhraseDetector detector = new VoiceChatPhraseDetector(0.0D, 40);
        assertEquals(-1, feed(detector, 0.0F, 0, 20));
        assertEquals(-1, feed(detector, 0.0009F, 400, 20));
        // Index 1 is the second 20 ms frame, so 0.0011 fires once 40 ms of it has passed; the
        // floor lies between 0.0009 and 0.0011.
        assertEquals(1, feed(detector, 0.0011F, 800, 5));
    }

    @Test
    void firesOncePerPhraseAndRearmsAfterQuietGap()
    {
        final VoiceChatPhraseDetector detector = new VoiceChatPhraseDetector(0.01D, 80);
        assertNull(detector.accept(0.175F, 0, 20 * MS));
        assertNull(detector.accept(0.1F, 20 * MS, 20 * MS));
        assertNull(detector.accept(0.1F, 40 * MS, 20 * MS));
        // The fourth frame completes 80 ms of sound, and the peak stays at the first frame's
        // 0.175.
        final VoiceChatPhraseDetector.Detection detection = detector.accept(0.1F, 60 * MS, 20 * MS);
        assertNotNull(detection);
        // Loudness comes from the phrase peak: (0.175 - 0.01) / 0.33.
        assertEquals(0.5F, detection.loudness(), 1e-4F);
        assertEquals(0.175F, detection.peakRms(), 1e-6F);
        // Continuous speech, and a dip shorter than 120 ms, stay in the same phrase.
        assertEquals(-1, feed(detector, 0.2F, 80, 20));
        assertEquals(-1, feed(detector, 0.0F, 480, 4));
        assertEquals(-1, feed(detector, 0.2F, 560, 10));
        // 140 ms without a loud frame ends the phrase.
        assertEquals(-1, feed(detector, 0.0F, 760, 7));
        // The new phrase again needs 80 ms, so it fires on its fourth frame, at 960 ms.
        assertEquals(3, feed(detector, 0.2F, 900, 10));
    }

    @Test
    void remoteFramesUseTheLowerRemoteLimits()
    {
        final VoiceChatPhraseDetector local = VoiceChatPhraseDetector.forVoiceChatFrame(0.025D, 80, true);
        assertEquals(-1, feed(local, 0.002F, 0, 10));
        assertEquals(3, feed(local, 0.05F, 400, 10));
        final VoiceChatPhraseDetector remote = VoiceChatPhraseDetector.forVoiceChatFrame(0.025D, 80, false);
        // The 0.002 that stays silent locally passes here, and it fires after 40 ms though 80 was
        // asked; with 20 ms it fires on the first frame.
        assertEquals(1, feed(remote, 0.002F, 0, 10));
        final VoiceChatPhraseDetector shortRemote = VoiceChatPhraseDetector.forVoiceChatFrame(0.025D, 20, false);
        assertEquals(0, feed(shortRemote, 0.002F, 0, 10));
    }
}
