// Stand-in for Simple Voice Chat's Opus decoder: decodes for real with the pure-Java concentus library.
package host;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;

public class ConcentusOpusDecoder implements OpusDecoder {

    private static final int SAMPLE_RATE = 48000;
    // The longest Opus frame, 120 ms at 48 kHz, so any valid packet fits.
    private static final int MAX_FRAME_SIZE = 5760;
    // A lost packet is concealed as one 20 ms frame, the length voice chat sends.
    private static final int LOST_FRAME_SIZE = 960;

    private final io.github.jaredmdobson.concentus.OpusDecoder decoder;
    private final short[] buffer = new short[MAX_FRAME_SIZE];
    private boolean closed;

    public ConcentusOpusDecoder() {
        try {
            decoder = new io.github.jaredmdobson.concentus.OpusDecoder(SAMPLE_RATE, 1);
        } catch (OpusException e) {
            throw new IllegalStateException("Could not create an Opus decoder", e);
        }
    }

    // Synchronized because the mod may decode on one thread while another closes the decoder.
    @Override
    public synchronized short[] decode(byte[] data) {
        if (closed) {
            throw new IllegalStateException("Opus decoder is closed");
        }
        try {
            // A missing packet is decoded as a lost one, which concentus fills by concealment.
            boolean lost = data == null || data.length == 0;
            int samples = lost
                    ? decoder.decode(null, 0, 0, buffer, 0, LOST_FRAME_SIZE, false)
                    : decoder.decode(data, 0, data.length, buffer, 0, MAX_FRAME_SIZE, false);
            return Arrays.copyOf(buffer, samples);
        } catch (OpusException e) {
            throw new IllegalArgumentException("Could not decode an Opus packet", e);
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
    }

    public synchronized boolean isClosed() {
        return closed;
    }
}
