// Stand-in for a microphone: a sound mixer whose capture line plays the WAV file named by -Dechoblind.microphone.
package host;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.MixerProvider;
import java.io.File;
import java.io.IOException;

public class WavMicrophoneProvider extends MixerProvider {
    public static final String PROPERTY = "echoblind.microphone";

    // Mixer.Info compares by identity and the JDK makes a new provider for every lookup, so both are shared.
    private static final Mixer.Info INFO = new Mixer.Info("EchoBlind Stand-in Microphone", "EchoBlind host",
            "Plays a WAV file", "1.0") {
    };
    private static final WavMixer MIXER = new WavMixer();
    // The one format the mod captures in: 16 kHz, 16-bit, mono, signed, little-endian.
    private static final AudioFormat FORMAT = new AudioFormat(16000f, 16, 1, true, false);
    private static final DataLine.Info TARGET_INFO = new DataLine.Info(TargetDataLine.class, FORMAT);

    // The property is read on every call so a host can point it at a file, or unset it, at any time.
    private static String microphonePath() {
        String path = System.getProperty(PROPERTY);
        return path == null || path.isBlank() ? null : path;
    }

    @Override
    public Mixer.Info[] getMixerInfo() {
        return microphonePath() == null ? new Mixer.Info[0] : new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO || microphonePath() == null) {
            throw new IllegalArgumentException("Mixer not provided by " + getClass().getName() + ": " + info);
        }
        return MIXER;
    }

    // What a line without controls or listeners answers, shared by the mixer and its capture line.
    private abstract static class PlainLine implements Line {
        @Override
        public Control[] getControls() {
            return new Control[0];
        }

        @Override
        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        @Override
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("Control not supported: " + control);
        }

        /**
         * Listeners are dropped, so no open, start, stop or close events ever reach them, unlike a
         * real line, which notifies its listeners of these changes.
         */
        @Override
        public void addLineListener(LineListener listener) {
        }

        @Override
        public void removeLineListener(LineListener listener) {
        }
    }

    private static final class WavMixer extends PlainLine implements Mixer {
        @Override
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        @Override
        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[] {TARGET_INFO};
        }

        @Override
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
        }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return info != null && TARGET_INFO.matches(info);
        }

        @Override
        public Line getLine(Line.Info info) throws LineUnavailableException {
            String path = microphonePath();
            if (!isLineSupported(info) || path == null) {
                throw new LineUnavailableException("No such line: " + info);
            }
            return new WavLine(new File(path));
        }

        @Override
        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        @Override
        public Line[] getSourceLines() {
            return new Line[0];
        }

        /**
         * Always empty, even while a capture line from this mixer is open, unlike a real mixer,
         * which lists its open target lines.
         */
        @Override
        public Line[] getTargetLines() {
            return new Line[0];
        }

        @Override
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("Synchronization not supported");
        }

        @Override
        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("Synchronization not supported");
        }

        @Override
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        @Override
        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        /**
         * The mixer itself keeps no state: opening and closing it do nothing and isOpen always
         * answers true.
         */
        @Override
        public void open() {
        }

        @Override
        public void close() {
        }

        @Override
        public boolean isOpen() {
            return true;
        }
    }

    // A capture line that hands out the file's samples at the pace a real microphone would record them,
    // then silence.
    private static final class WavLine extends PlainLine implements TargetDataLine {
        private static final long WAIT_STEP_MILLIS = 5;

        private final File file;
        private final Object lock = new Object();
        private short[] samples = new short[0];
        private boolean open;
        private long startNanos = -1L;
        // The next frame read() hands out.
        private long readFrames;

        WavLine(File file) {
            this.file = file;
        }

        @Override
        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (!format.matches(FORMAT)) {
                throw new IllegalArgumentException("Format not supported: " + format);
            }
            final short[] loaded = load(file);
            synchronized (lock) {
                samples = loaded;
                open = true;
            }
        }

        @Override
        public void open(AudioFormat format) throws LineUnavailableException {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        @Override
        public void open() throws LineUnavailableException {
            open(FORMAT, AudioSystem.NOT_SPECIFIED);
        }

        @Override
        public void close() {
            synchronized (lock) {
                open = false;
                lock.notifyAll();
            }
        }

        @Override
        public void start() {
            synchronized (lock) {
                if (startNanos < 0L) {
                    startNanos = System.nanoTime();
                }
            }
        }

        /**
         * Stop does nothing here, so recording time keeps running and read keeps handing out
         * samples; a real TargetDataLine pauses capture on stop.
         */
        @Override
        public void stop() {
        }

        /**
         * Flush discards nothing: read works out the backlog from elapsed time, so every sample
         * since start is still handed out in order, unlike a real line, which drops its unread
         * buffered data.
         */
        @Override
        public void flush() {
        }

        @Override
        public void drain() {
        }

        // Blocks until len bytes have been recorded; close ends the wait early with what there is.
        @Override
        public int read(byte[] b, int off, int len) {
            final int wanted = len / 2;
            int done = 0;
            synchronized (lock) {
                while (open && startNanos >= 0L) {
                    final int now = (int) Math.min(capturedFrames() - readFrames, wanted - done);
                    for (int i = 0; i < now; i++, readFrames++) {
                        final short sample = readFrames < samples.length ? samples[(int) readFrames] : 0;
                        b[off + (done + i) * 2] = (byte) sample;
                        b[off + (done + i) * 2 + 1] = (byte) (sample >> 8);
                    }
                    done += Math.max(0, now);
                    if (done == wanted) {
                        break;
                    }
                    try {
                        lock.wait(WAIT_STEP_MILLIS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            return done * 2;
        }

        // Called with the lock held.
        private long capturedFrames() {
            return (long) ((System.nanoTime() - startNanos) / 1e9 * FORMAT.getSampleRate());
        }

        // Reads the whole file as 16-bit little-endian mono at the capture rate; the JDK converts
        // encodings but does not resample.
        private static short[] load(File file) throws LineUnavailableException {
            try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
                final AudioFormat source = in.getFormat();
                final AudioFormat pcm = new AudioFormat(source.getSampleRate(), 16, source.getChannels(), true, false);
                final byte[] bytes = AudioSystem.getAudioInputStream(pcm, in).readAllBytes();
                final int channels = source.getChannels();
                final double[] mono = new double[bytes.length / (2 * channels)];
                for (int frame = 0; frame < mono.length; frame++) {
                    for (int channel = 0; channel < channels; channel++) {
                        final int at = (frame * channels + channel) * 2;
                        mono[frame] += (short) ((bytes[at + 1] << 8) | (bytes[at] & 0xff)) / (double) channels;
                    }
                }
                return resample(mono, source.getSampleRate(), FORMAT.getSampleRate());
            } catch (IOException | UnsupportedAudioFileException | IllegalArgumentException e) {
                throw (LineUnavailableException) new LineUnavailableException(
                        "Could not read microphone file " + file + ": " + e.getMessage()).initCause(e);
            }
        }

        private static short[] resample(double[] in, float fromRate, float toRate) {
            final short[] out = new short[(int) ((long) in.length * toRate / fromRate)];
            final double step = fromRate / toRate;
            for (int i = 0; i < out.length; i++) {
                final double position = i * step;
                final int before = (int) position;
                final int after = Math.min(before + 1, in.length - 1);
                final double value = in[before] + (in[after] - in[before]) * (position - before);
                out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
            }
            return out;
        }

        @Override
        public AudioFormat getFormat() {
            return FORMAT;
        }

        @Override
        public int getBufferSize() {
            return AudioSystem.NOT_SPECIFIED;
        }

        /**
         * Always 0, unlike a real line, which reports the bytes readable without blocking; a
         * caller that waits for available to grow would never read.
         */
        @Override
        public int available() {
            return 0;
        }

        @Override
        public boolean isOpen() {
            synchronized (lock) {
                return open;
            }
        }

        @Override
        public boolean isActive() {
            synchronized (lock) {
                return open && startNanos >= 0L;
            }
        }

        @Override
        public boolean isRunning() {
            return isActive();
        }

        @Override
        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        @Override
        public long getLongFramePosition() {
            synchronized (lock) {
                return readFrames;
            }
        }

        @Override
        public long getMicrosecondPosition() {
            return getLongFramePosition() * 1_000_000L / (long) FORMAT.getSampleRate();
        }

        @Override
        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        @Override
        public Line.Info getLineInfo() {
            return TARGET_INFO;
        }
    }
}
