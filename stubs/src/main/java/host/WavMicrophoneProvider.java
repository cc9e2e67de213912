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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WavMicrophoneProvider extends MixerProvider {

    public static final String PROPERTY = "echoblind.microphone";

    // Mixer.Info compares by identity and the JDK makes a new provider for every lookup, so both are shared.
    private static final Mixer.Info INFO = new Info();
    private static final WavMixer MIXER = new WavMixer();

    private static final AudioFormat DEFAULT_FORMAT = new AudioFormat(16000f, 16, 1, true, false);
    // Any rate, 16-bit signed mono, either byte order.
    private static final AudioFormat[] FORMATS = {
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2,
                AudioSystem.NOT_SPECIFIED, false),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2,
                AudioSystem.NOT_SPECIFIED, true),
    };
    private static final DataLine.Info TARGET_INFO = new DataLine.Info(TargetDataLine.class, FORMATS,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    public WavMicrophoneProvider() {
    }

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

    private static boolean isSupportedFormat(AudioFormat format) {
        for (AudioFormat supported : FORMATS) {
            if (format.matches(supported)) {
                return true;
            }
        }
        return false;
    }

    private static final class Info extends Mixer.Info {

        Info() {
            super("EchoBlind Stand-in Microphone", "EchoBlind host", "Plays a WAV file", "1.0");
        }
    }

    private static final class WavMixer implements Mixer {

        private final List<WavLine> openLines = new CopyOnWriteArrayList<>();
        private volatile boolean open;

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
            return info != null && info.matches(TARGET_INFO);
        }

        @Override
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("Line not supported: " + info);
            }
            String path = microphonePath();
            if (path == null) {
                throw new LineUnavailableException("No microphone file set in -D" + PROPERTY);
            }
            AudioFormat format = DEFAULT_FORMAT;
            if (info instanceof DataLine.Info dataInfo) {
                for (AudioFormat requested : dataInfo.getFormats()) {
                    if (isSupportedFormat(requested)) {
                        format = fillIn(requested);
                        break;
                    }
                }
            }
            return new WavLine(this, new File(path), format);
        }

        // Gives a partly specified request the default rate, so the line always has a concrete format.
        private static AudioFormat fillIn(AudioFormat requested) {
            float rate = requested.getSampleRate() == AudioSystem.NOT_SPECIFIED
                    ? DEFAULT_FORMAT.getSampleRate() : requested.getSampleRate();
            return new AudioFormat(rate, 16, 1, true, requested.isBigEndian());
        }

        @Override
        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        @Override
        public Line[] getSourceLines() {
            return new Line[0];
        }

        @Override
        public Line[] getTargetLines() {
            return openLines.toArray(new Line[0]);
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

        @Override
        public void open() {
            open = true;
        }

        @Override
        public void close() {
            open = false;
        }

        @Override
        public boolean isOpen() {
            return open;
        }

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

        @Override
        public void addLineListener(LineListener listener) {
        }

        @Override
        public void removeLineListener(LineListener listener) {
        }
    }

    // A capture line that hands out the file's samples at the pace a real microphone would record them.
    private static final class WavLine implements TargetDataLine {

        private static final long WAIT_STEP_MILLIS = 5;

        private final WavMixer mixer;
        private final File file;
        private final Object lock = new Object();

        // Volatile because read() takes the frame size before it takes the lock.
        private volatile AudioFormat format;
        private int bufferSize;
        private short[] samples = new short[0];
        private boolean open;
        private boolean active;
        // The capture clock: frames recorded before the last stop, plus real time since the last start.
        private long framesBeforeStart;
        private long startNanos;
        // The next frame read() hands out.
        private long readFrames;
        private long flushes;

        WavLine(WavMixer mixer, File file, AudioFormat format) {
            this.mixer = mixer;
            this.file = file;
            this.format = format;
        }

        @Override
        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (!isSupportedFormat(format) || format.getSampleRate() <= 0) {
                throw new IllegalArgumentException("Format not supported: " + format);
            }
            synchronized (lock) {
                if (open) {
                    if (!format.matches(this.format)) {
                        throw new IllegalStateException("Line is already open with format " + this.format);
                    }
                    return;
                }
                short[] loaded = load(file, format.getSampleRate());
                this.format = format;
                int frameSize = format.getFrameSize();
                int size = bufferSize > 0 ? bufferSize : frameSize * Math.round(format.getSampleRate() / 2);
                this.bufferSize = Math.max(frameSize, size - size % frameSize);
                this.samples = loaded;
                open = true;
                active = false;
                framesBeforeStart = 0;
                readFrames = 0;
            }
            mixer.openLines.add(this);
        }

        @Override
        public void open(AudioFormat format) throws LineUnavailableException {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        @Override
        public void open() throws LineUnavailableException {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        @Override
        public void close() {
            synchronized (lock) {
                open = false;
                active = false;
                lock.notifyAll();
            }
            mixer.openLines.remove(this);
        }

        @Override
        public void start() {
            synchronized (lock) {
                if (open && !active) {
                    active = true;
                    startNanos = System.nanoTime();
                    lock.notifyAll();
                }
            }
        }

        @Override
        public void stop() {
            synchronized (lock) {
                if (active) {
                    framesBeforeStart = capturedFrames();
                    active = false;
                    lock.notifyAll();
                }
            }
        }

        // Drops what was recorded but not read yet, as a real line drops its buffer.
        @Override
        public void flush() {
            synchronized (lock) {
                readFrames = Math.max(readFrames, capturedFrames());
                flushes++;
                lock.notifyAll();
            }
        }

        @Override
        public void drain() {
        }

        // Blocks until len bytes have been recorded; stop, flush or close ends the wait early with what there is.
        @Override
        public int read(byte[] b, int off, int len) {
            int frameSize = format.getFrameSize();
            if (len % frameSize != 0) {
                throw new IllegalArgumentException("Length is not a whole number of frames: " + len);
            }
            int wanted = len / frameSize;
            int done = 0;
            synchronized (lock) {
                long flushesAtStart = flushes;
                while (open) {
                    long ready = capturedFrames() - readFrames;
                    int now = (int) Math.min(ready, wanted - done);
                    if (now > 0) {
                        copyFrames(b, off + done * frameSize, now);
                        done += now;
                    }
                    if (done == wanted || !active || flushes != flushesAtStart) {
                        break;
                    }
                    long missingMillis = (long) Math.ceil((wanted - done) * 1000.0 / format.getSampleRate());
                    try {
                        lock.wait(Math.max(1, Math.min(missingMillis, WAIT_STEP_MILLIS)));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            return done * frameSize;
        }

        // Called with the lock held.
        private long capturedFrames() {
            if (!active) {
                return framesBeforeStart;
            }
            long elapsed = System.nanoTime() - startNanos;
            return framesBeforeStart + (long) (elapsed / 1e9 * format.getSampleRate());
        }

        // Called with the lock held; past the end of the file the microphone hears silence.
        private void copyFrames(byte[] b, int off, int frames) {
            boolean bigEndian = format.isBigEndian();
            for (int i = 0; i < frames; i++) {
                long index = readFrames + i;
                short sample = index < samples.length ? samples[(int) index] : 0;
                int at = off + i * 2;
                if (bigEndian) {
                    b[at] = (byte) (sample >> 8);
                    b[at + 1] = (byte) sample;
                } else {
                    b[at] = (byte) sample;
                    b[at + 1] = (byte) (sample >> 8);
                }
            }
            readFrames += frames;
        }

        // Reads the whole file as 16-bit mono at the given rate; the JDK converts encodings but does not resample.
        private static short[] load(File file, float rate) throws LineUnavailableException {
            try (AudioInputStream in = open16Bit(file)) {
                AudioFormat source = in.getFormat();
                byte[] bytes = in.readAllBytes();
                int channels = source.getChannels();
                int frameSize = source.getFrameSize();
                boolean bigEndian = source.isBigEndian();
                int frames = bytes.length / frameSize;
                double[] mono = new double[frames];
                for (int frame = 0; frame < frames; frame++) {
                    int sum = 0;
                    for (int channel = 0; channel < channels; channel++) {
                        int at = frame * frameSize + channel * 2;
                        sum += bigEndian
                                ? (short) ((bytes[at] << 8) | (bytes[at + 1] & 0xff))
                                : (short) ((bytes[at + 1] << 8) | (bytes[at] & 0xff));
                    }
                    mono[frame] = (double) sum / channels;
                }
                return resample(mono, source.getSampleRate(), rate);
            } catch (IOException | UnsupportedAudioFileException | IllegalArgumentException e) {
                LineUnavailableException failure = new LineUnavailableException(
                        "Could not read microphone file " + file + ": " + e.getMessage());
                failure.initCause(e);
                throw failure;
            }
        }

        private static AudioInputStream open16Bit(File file) throws IOException, UnsupportedAudioFileException {
            AudioInputStream in = AudioSystem.getAudioInputStream(file);
            AudioFormat source = in.getFormat();
            if (source.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED) && source.getSampleSizeInBits() == 16) {
                return in;
            }
            AudioFormat pcm = new AudioFormat(source.getSampleRate(), 16, source.getChannels(), true, false);
            return AudioSystem.getAudioInputStream(pcm, in);
        }

        private static short[] resample(double[] in, float fromRate, float toRate) {
            if (in.length == 0) {
                return new short[0];
            }
            int length = (int) ((long) in.length * toRate / fromRate);
            short[] out = new short[length];
            double step = fromRate / toRate;
            for (int i = 0; i < length; i++) {
                double position = i * step;
                int before = (int) position;
                int after = Math.min(before + 1, in.length - 1);
                double fraction = position - before;
                double value = in[before] * (1 - fraction) + in[after] * fraction;
                out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
            }
            return out;
        }

        @Override
        public AudioFormat getFormat() {
            return format;
        }

        @Override
        public int getBufferSize() {
            return bufferSize;
        }

        @Override
        public int available() {
            synchronized (lock) {
                if (!open) {
                    return 0;
                }
                long ready = capturedFrames() - readFrames;
                return (int) Math.min(ready * format.getFrameSize(), Integer.MAX_VALUE);
            }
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
                return active;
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
            return (long) (getLongFramePosition() * 1_000_000.0 / format.getSampleRate());
        }

        @Override
        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        @Override
        public Line.Info getLineInfo() {
            return new DataLine.Info(TargetDataLine.class, format);
        }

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

        @Override
        public void addLineListener(LineListener listener) {
        }

        @Override
        public void removeLineListener(LineListener listener) {
        }
    }
}
