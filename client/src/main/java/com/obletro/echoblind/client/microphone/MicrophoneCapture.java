/*
 * Captures microphone audio on a background daemon thread as 16 kHz mono signed 16-bit
 * little-endian PCM, reads it in 20 ms frames, and feeds each frame's RMS level into a
 * MicrophoneLevelDetector. A caller starts a capture with a token and then polls from its own
 * thread. Volatile fields expose the live level, threshold and calibration state, continuous
 * captures queue a SpeechEvent per detection, and the capture thread ends by queuing a
 * CaptureResult with the same token. Only one capture runs at a time, and requestStop closes the
 * open line so a blocked read can return.
 */
package com.obletro.echoblind.client.microphone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public final class MicrophoneCapture {
    private static final float SAMPLE_RATE = 16_000.0f;
    private static final int BYTES_PER_SAMPLE = 2; // 16-bit PCM
    /**
     * Signed and little-endian (the last argument is false); pcm16Rms decodes bytes in exactly
     * this layout, so changing sign or byte order here means changing it too.
     */
    private static final AudioFormat CAPTURE_FORMAT = new AudioFormat(
            SAMPLE_RATE, BYTES_PER_SAMPLE * 8, 1, true, false
    );
    // 20 ms of mono audio per read
    private static final int FRAME_BYTES = Math.round(20 * SAMPLE_RATE / 1_000.0f)
            * BYTES_PER_SAMPLE;

    /**
     * Set by startInternal with compareAndSet so at most one capture thread is started. It is
     * cleared only as the last step of the capture thread's finally block, after its CaptureResult
     * is queued, so a caller that sees false can already poll that result.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Checked by the read loop between frames, and also used to decide whether a thrown exception
     * is reported as an error.
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean();
    private final ConcurrentLinkedQueue<CaptureResult> completed = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<SpeechEvent> speechEvents = new ConcurrentLinkedQueue<>();

    /**
     * Published before the line is opened so requestStop can close it from the caller's thread;
     * the capture thread takes it and nulls it in its finally block.
     */
    private volatile TargetDataLine activeLine;
    /**
     * These four live values are written by the capture thread after each frame and read from
     * other threads; they are reset when a capture starts and again when it ends.
     */
    private volatile float currentRms;
    private volatile float currentThreshold;
    private volatile boolean calibrated;
    private volatile boolean detected;

    /**
     * Returns false and changes nothing if a capture is already running; otherwise the outcome
     * arrives later through pollCompleted.
     */
    public boolean start(long token, String deviceName, double activationThreshold, int minimumShoutMilliseconds) {
        return startInternal(token, deviceName, activationThreshold, minimumShoutMilliseconds, false);
    }

    /**
     * Same as start, except that each detection during the capture is also queued as a SpeechEvent
     * for pollSpeechEvent.
     */
    public boolean startContinuous(long token, String deviceName, double activationThreshold, int minimumShoutMilliseconds) {
        return startInternal(token, deviceName, activationThreshold, minimumShoutMilliseconds, true);
    }

    private boolean startInternal(
            long token,
            String deviceName,
            double activationThreshold,
            int minimumShoutMilliseconds,
            boolean continuous
    ) {
        if (!running.compareAndSet(false, true)) {
            return false;
        }
        // State is reset here, before the thread starts, so pollers never read values left over
        // from the previous capture.
        stopRequested.set(false);
        currentRms = 0.0f;
        currentThreshold = (float) activationThreshold;
        calibrated = false;
        detected = false;
        // A daemon thread does not keep the JVM alive if capture is still blocked in a read.
        Thread.ofPlatform()
                .daemon()
                .name("EchoBlind-Microphone")
                .start(() -> capture(token, deviceName, activationThreshold, minimumShoutMilliseconds, continuous));
        return true;
    }

    public void requestStop() {
        stopRequested.set(true);
        // Closing the line, not just setting the flag, lets a read that is waiting for audio
        // return. The capture thread closes the same line again in finally, so closeLine tolerates
        // repeated calls.
        TargetDataLine line = activeLine;
        if (line != null) {
            closeLine(line);
        }
    }

    public CaptureResult pollCompleted() {
        return completed.poll();
    }

    public SpeechEvent pollSpeechEvent() {
        return speechEvents.poll();
    }

    public boolean isRunning() {
        return running.get();
    }

    public boolean calibrated() {
        return calibrated;
    }

    public float currentRms() {
        return currentRms;
    }

    public float currentThreshold() {
        return currentThreshold;
    }

    public boolean detected() {
        return detected;
    }

    public static List<Device> availableDevices() {
        List<Device> devices = new ArrayList<>();
        // The empty id makes openLine use the system default line.
        devices.add(new Device("", "System default"));

        Set<String> seen = new HashSet<>();
        DataLine.Info lineInfo = new DataLine.Info(TargetDataLine.class, CAPTURE_FORMAT);
        for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
            Mixer mixer = AudioSystem.getMixer(mixerInfo);
            // Mixers that cannot deliver the capture format are skipped, and duplicate names keep
            // only the first mixer seen.
            if (!mixer.isLineSupported(lineInfo) || !seen.add(mixerInfo.getName())) {
                continue;
            }
            String description = mixerInfo.getDescription();
            // For example, name "Mic" with description "USB Mic" gives "Mic — USB Mic", while a
            // blank description or one equal to the name ignoring case gives just "Mic".
            String label = description == null || description.isBlank()
                    || description.equalsIgnoreCase(mixerInfo.getName())
                    ? mixerInfo.getName()
                    : mixerInfo.getName() + " — " + description;
            devices.add(new Device(mixerInfo.getName(), label));
        }
        return List.copyOf(devices);
    }

    private void capture(
            long token,
            String deviceName,
            double activationThreshold,
            int minimumShoutMilliseconds,
            boolean continuous
    ) {
        MicrophoneLevelDetector detector = new MicrophoneLevelDetector(activationThreshold, minimumShoutMilliseconds);
        String error = null;
        try {
            TargetDataLine line = openLine(CAPTURE_FORMAT, deviceName);
            activeLine = line;
            // The buffer holds eight frames: 640 bytes × 8 = 5120 bytes, about 160 ms of audio.
            line.open(CAPTURE_FORMAT, FRAME_BYTES * 8);
            // A stop requested while the line was opening ends the capture here, before the line
            // starts; finally still closes it and reports a result.
            if (stopRequested.get()) {
                return;
            }
            line.start();
            byte[] frame = new byte[FRAME_BYTES];
            while (!stopRequested.get()) {
                int read = line.read(frame, 0, frame.length);
                // A short or empty read loops back so the stop flag is checked again.
                if (read <= 0) {
                    continue;
                }
                double rms = pcm16Rms(frame, read);
                currentRms = (float) rms;
                detector.acceptRms(rms);
                calibrated = detector.calibrated();
                // The detector's threshold can move during calibration, so it is republished after
                // every frame.
                currentThreshold = detector.threshold();
                detected = detector.detectedSoFar();
                if (continuous) {
                    MicrophoneLevelDetector.Analysis detection = detector.pollDetection();
                    if (detection != null) {
                        speechEvents.offer(new SpeechEvent(
                                token, detection.loudness(), detection.peakRms(), detection.threshold()
                        ));
                    }
                }
            }
        } catch (Exception exception) {
            // An exception after a stop request, such as one from reading a line that requestStop
            // closed, is treated as a normal stop rather than an error.
            if (!stopRequested.get()) {
                error = exception.getClass().getSimpleName() + ": " + exception.getMessage();
            }
        } finally {
            TargetDataLine line = activeLine;
            activeLine = null;
            if (line != null) {
                closeLine(line);
            }
            // finish runs even after an error, so a failed capture still reports the detector's
            // final analysis alongside its error text.
            MicrophoneLevelDetector.Analysis analysis = detector.finish();
            completed.offer(new CaptureResult(
                    token,
                    analysis.detected(),
                    analysis.loudness(),
                    analysis.peakRms(),
                    analysis.threshold(),
                    error
            ));
            currentRms = 0.0f;
            calibrated = false;
            detected = false;
            // This must stay last: a new capture can start as soon as running is false, and any
            // step after it could overwrite that capture's fresh state.
            running.set(false);
        }
    }

    private static TargetDataLine openLine(AudioFormat format, String requestedName) throws LineUnavailableException {
        DataLine.Info lineInfo = new DataLine.Info(TargetDataLine.class, format);
        // The match is a case-insensitive substring test on "name description". A mixer whose name
        // matches exactly, as the setup screen stores it, comes first; otherwise the first mixer,
        // in enumeration order, that supports the line is used.
        String requested = requestedName == null ? "" : requestedName.strip().toLowerCase(Locale.ROOT);
        // An empty or blank name means the system default line.
        if (requested.isEmpty()) {
            return AudioSystem.getTargetDataLine(format);
        }
        Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();
        // The key is false for an exact case-insensitive name match, and false sorts before true;
        // Arrays.sort is stable for objects, so the other mixers keep their enumeration order.
        Arrays.sort(mixerInfos, Comparator.comparing(
                (Mixer.Info info) -> !info.getName().toLowerCase(Locale.ROOT).equals(requested)));
        for (Mixer.Info mixerInfo : mixerInfos) {
            String searchable = (mixerInfo.getName() + " " + mixerInfo.getDescription()).toLowerCase(Locale.ROOT);
            if (!searchable.contains(requested)) {
                continue;
            }
            Mixer mixer = AudioSystem.getMixer(mixerInfo);
            if (mixer.isLineSupported(lineInfo)) {
                return (TargetDataLine) mixer.getLine(lineInfo);
            }
        }
        // Reached when no mixer's text contains the requested name or none that matches supports
        // the capture format; capture reports it as an error.
        throw new LineUnavailableException("No input device matched '" + requestedName + "'");
    }

    static double pcm16Rms(byte[] bytes, int length) {
        // The length is clamped to [0, bytes.length] and a trailing odd byte is dropped, so a read
        // of 5 bytes gives 2 samples.
        int safeLength = Math.max(0, Math.min(length, bytes.length));
        int sampleCount = safeLength / BYTES_PER_SAMPLE;
        if (sampleCount == 0) {
            return 0.0;
        }
        double sumSquares = 0.0;
        for (int i = 0; i < sampleCount * BYTES_PER_SAMPLE; i += BYTES_PER_SAMPLE) {
            // The low byte is masked to unsigned and the high byte keeps its sign. For example,
            // bytes 0x00, 0x40 give 16384, which normalizes to 0.5, and a frame of all such
            // samples has an RMS of 0.5.
            int sample = (short) ((bytes[i] & 0xFF) | (bytes[i + 1] << 8));
            double normalized = sample / 32768.0;
            sumSquares += normalized * normalized;
        }
        // Result lies in [0, 1], with 1.0 only for full-scale negative samples.
        return Math.sqrt(sumSquares / sampleCount);
    }

    /**
     * Each step has its own try so a failure to stop or flush still lets close run.
     */
    private static void closeLine(TargetDataLine line) {
        try {
            line.stop();
        } catch (RuntimeException ignored) {
        }
        try {
            line.flush();
        } catch (RuntimeException ignored) {
        }
        try {
            line.close();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * The id is the mixer name that openLine matches, with "" for the system default; displayName
     * is only for display.
     */
    public record Device(String id, String displayName) {
    }

    public record SpeechEvent(
            long token, float loudness, float peakRms, float threshold
    ) {
    }

    public record CaptureResult(
            long token,
            boolean detected,
            float loudness,
            float peakRms,
            float threshold,
            String error
    ) {
    }
}
