// Stand-in for a player's voice: makes a 440 Hz test tone, raw or Opus-encoded the way voice chat sends it.
// One instance is one player's voice stream: its encoder and the tone's phase run on from line to line.
package host;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;

public final class OpusFrames {

    private static final int SAMPLE_RATE = 48000;
    private static final int FRAME_SIZE = 960;
    private static final double FREQUENCY = 440.0;
    // The largest packet Opus ever produces.
    private static final int MAX_PACKET = 1275;

    private final OpusEncoder encoder;
    private long offset;

    public OpusFrames() {
        try {
            encoder = new OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
        } catch (OpusException e) {
            throw new IllegalStateException("Could not create an Opus encoder", e);
        }
        encoder.setBitrate(64000);
    }

    // Encodes the stream's next millis / 20 frames of the tone, each 20 ms frame into its own Opus packet.
    public byte[][] encodeTone(double rms, int millis) {
        int frames = millis / 20;
        byte[][] packets = new byte[frames][];
        byte[] packet = new byte[MAX_PACKET];
        for (int i = 0; i < frames; i++) {
            short[] pcm = tone(rms, FRAME_SIZE, offset);
            // The tone fades out over its last frame, as a voice does: the encoder holds back a few
            // milliseconds that only the stream's next phrase brings out, and they must not be loud.
            if (i == frames - 1) {
                for (int j = 0; j < FRAME_SIZE; j++) {
                    pcm[j] = (short) (pcm[j] * (FRAME_SIZE - j) / FRAME_SIZE);
                }
            }
            offset += FRAME_SIZE;
            try {
                int length = encoder.encode(pcm, 0, FRAME_SIZE, packet, 0, packet.length);
                packets[i] = Arrays.copyOf(packet, length);
            } catch (OpusException e) {
                throw new IllegalStateException("Could not encode an Opus frame", e);
            }
        }
        return packets;
    }

    // Returns 48 kHz mono samples of the tone, its phase continuing from sample offset so frames join smoothly.
    public static short[] tone(double rms, int samples, long offset) {
        double amplitude = Math.max(0, Math.min(rms * Math.sqrt(2) * 32767, 32767));
        short[] pcm = new short[samples];
        for (int i = 0; i < samples; i++) {
            double phase = 2 * Math.PI * FREQUENCY * (offset + i) / SAMPLE_RATE;
            long value = Math.round(amplitude * Math.sin(phase));
            pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
        }
        return pcm;
    }
}
