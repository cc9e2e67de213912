/*
 * Turns voice audio into loudness frames held in a bounded FIFO queue guarded by one lock, which a
 * consumer drains with pollFrame. Each accepted sample array becomes one AudioFrame with its
 * speaker, local flag, RMS level, capture time and a duration derived from the sample count at 48
 * kHz. The connected flag is shared state: accepting any audio sets it true, and setting it false
 * clears the queue.
 */
package com.obletro.echoblind.client.voicechat;

import com.obletro.echoblind.common.voicechat.PcmAudioMath;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/** Client-local bridge from Simple Voice Chat's API to EchoBlind's audio frame queue. */
public final class VoiceChatEchoBridge {
    private static final int SAMPLE_RATE = 48_000;
    /**
     * When the queue is full, new frames are dropped rather than old ones evicted, until pollFrame
     * or clearFrames makes room.
     */
    private static final int MAX_QUEUED_FRAMES = 4096;
    /**
     * Duration given to null or empty sample arrays, 20 ms.
     */
    private static final long DEFAULT_FRAME_NANOS = 20_000_000L;

    private static final AtomicBoolean CONNECTED = new AtomicBoolean();
    private static final Object QUEUE_LOCK = new Object();
    private static final Queue<AudioFrame> AUDIO_FRAMES = new ArrayDeque<>();

    private VoiceChatEchoBridge() {
    }

    public static void setConnected(boolean connected) {
        CONNECTED.set(connected);
        if (!connected) clearFrames();
    }

    public static boolean isConnected() {
        return CONNECTED.get();
    }

    public static void acceptLocal(short[] samples) {
        accept(null, true, samples);
    }

    public static void acceptRemote(UUID speakerId, short[] samples) {
        if (speakerId != null) accept(speakerId, false, samples);
    }

    /** Simple Voice Chat uses the audio channel UUID as the event id and the player UUID as the entity id. */
    static UUID resolveRemoteSpeakerId(UUID audioChannelId, UUID entityId) {
        return entityId != null ? entityId : audioChannelId;
    }

    private static void accept(UUID speakerId, boolean local, short[] samples) {
        // Incoming audio marks the bridge connected even without a prior connection event.
        CONNECTED.set(true);
        int sampleCount = samples == null ? 0 : samples.length;
        // Duration is samples divided by 48,000 per second, clamped to 1–100 ms. For example, 960
        // samples give 20 ms, 24 samples (0.5 ms) become 1 ms, and 9,600 samples (200 ms) become
        // 100 ms.
        long durationNanos = sampleCount == 0
                ? DEFAULT_FRAME_NANOS
                : Math.clamp(Math.round(sampleCount * 1_000_000_000.0D / SAMPLE_RATE), 1_000_000L, 100_000_000L);
        AudioFrame frame = new AudioFrame(
                speakerId,
                local,
                pcm16Rms(samples),
                System.nanoTime(),
                durationNanos);
        synchronized (QUEUE_LOCK) {
            if (AUDIO_FRAMES.size() < MAX_QUEUED_FRAMES) AUDIO_FRAMES.offer(frame);
        }
    }

    /**
     * Returns null when the queue is empty.
     */
    public static AudioFrame pollFrame() {
        synchronized (QUEUE_LOCK) {
            return AUDIO_FRAMES.poll();
        }
    }

    public static void clearFrames() {
        synchronized (QUEUE_LOCK) {
            AUDIO_FRAMES.clear();
        }
    }

    static float pcm16Rms(short[] samples) {
        return PcmAudioMath.rms(samples);
    }

    public record AudioFrame(
            UUID speakerId,
            boolean local,
            float rms,
            long capturedAtNanos,
            long durationNanos) {
    }
}
