/*
 * Runs the client host with a generated WAV file as microphone input and checks the lines it
 * prints for each frame. One shared run covers monitoring, where calibration comes first and each
 * loud phrase gives one pulse, and then the setup screen with its device preview, threshold
 * migration and three ways to close. A separate run with no file checks the unavailable device and
 * the retry.
 */
package com.obletro.echoblind.client.microphone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obletro.echoblind.client.HostRun;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MicrophoneHostTest {
    /**
     * The sound line printed for a pulse at the player; counting it counts pulses.
     */
    private static final String CHIME = "sound: minecraft:block.amethyst_block.hit at 0.00 65.62 0.00";
    private static final String OPEN = "screen: EchoBlind Microphone";
    private static final String KEY = "key key.echoblind.standalone_microphone click";

    @TempDir
    static Path dir;
    private static List<String> out;

    /** One run: monitoring first, then the setup screen. Each capture run plays the file from its start. */
    @BeforeAll
    static void runWithMicrophone() throws Exception {
        // 400 Hz fills each 20 ms frame with whole periods, so every frame of a part has the same RMS:
        // 0.023 for the quiet parts, 0.283 for the phrases.
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // Pairs of a duration in ms and a sine amplitude: quiet 1000, loud 900, quiet 1000, loud
        // 600, quiet 400. That makes 3.9 s holding two phrases.
        final double[] parts = {1000, 0.0325, 900, 0.4, 1000, 0.0325, 600, 0.4, 400, 0.0325};
        for (int part = 0, n = 0; part < parts.length; part += 2) {
            // At 16 kHz there are 16 samples per millisecond. n keeps counting across parts, so
            // the sine's phase carries on unbroken.
            for (final int end = n + (int) parts[part] * 16; n < end; n++) {
                // sin(πn/20) repeats every 40 samples (2.5 ms, so 400 Hz), and a 20 ms frame of
                // 320 samples holds eight periods.
                final int sample = (int) Math.round(parts[part + 1] * 32767 * Math.sin(Math.PI * n / 20));
                // write keeps only the low 8 bits, so writing the sample and then sample >> 8
                // gives little-endian 16-bit PCM, matching the format below.
                pcm.write(sample);
                pcm.write(sample >> 8);
            }
        }
        final Path wav = dir.resolve("speech.wav");
        // The length is counted in sample frames, each two bytes for 16-bit mono.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.toByteArray()),
                new AudioFormat(16000, 16, 1, true, false), pcm.size() / 2), AudioFileFormat.Type.WAVE, wav.toFile());
        out = HostRun.run(List.of("client", "--microphone", wav.toString()),
                "player 0 64 0 0 0", "tick 1", "config microphone.microphoneEnabled true",
                "tick 1", "render", "tick 9", "render", "tick 16", "render", "tick 52",
                "config microphone.microphoneEnabled false", "tick 1",
                "config microphone.microphoneActivationThreshold 0.06", KEY,
                "tick 2", "render", "tick 8", "render", "tick 16", "render",
                "press >", "render", "press <", "render", "press >",
                "press Voice echoes: on", "render", "press Voice echoes: off", "press Done",
                "config microphone.microphoneActivationThreshold 0.061", KEY, "tick 2", "render",
                "press Send a test pulse", KEY, "tick 2", "escape", "tick 32");
    }

    /**
     * Asserts that the given frame shows every listed line, and prints the whole frame on failure.
     */
    private static void has(int frame, String... lines) {
        final List<String> shown = HostRun.frame(out, frame);
        assertTrue(shown.containsAll(List.of(lines)), () -> frame + ": " + shown);
    }

    @Test
    void monitoringCalibratesThenPulsesOncePerPhrase() {
        has(0, "text: Microphone: calibrating");
        has(1, "text: Microphone: listening", "fill: 17,126,25,130 #FFB99CFF");
        has(2, "text: Microphone: echo", "fill: 17,126,107,130 #FFB99CFF");
        final List<String> monitoring = out.subList(0, out.indexOf(OPEN));
        // The file's two phrases give exactly two pulses before the screen first opens.
        assertEquals(2, monitoring.stream().filter(CHIME::equals).count(), monitoring::toString);
    }

    @Test
    void setupScreenPreviewsDevicesAndCloses() {
        // Opened with the option off, it turns it on. The threshold marker sits at the calibrated
        // floor, and the bar follows the file's level.
        has(3, "text: Input device 1 of 2", "text: System default", "text: Voice echoes: on");
        // 0.023 × 1.15 + 0.002 is about 0.0284, shown as the 0.028 threshold.
        has(4, "text: Listening.", "text: Level 0.023, threshold 0.028",
                "fill: 30,113,124,123 #FFB78CFF", "fill: 135,112,136,124 #FFFFD65C");
        has(5, "text: Voice detected.", "fill: 30,113,360,123 #FF54F096");
        has(6, "text: Input device 2 of 2", "text: EchoBlind Stand-in Microphone — Plays a WAV file");
        has(7, "text: Input device 1 of 2", "text: System default");
        has(8, "text: Voice echoes: off");
        // On reopening, the screen keeps the second device chosen before Done and turns voice
        // echoes on again.
        has(9, "text: Input device 2 of 2", "text: Voice echoes: on");
        // Done, the test pulse and Escape each close the screen; the preview never pulses, and
        // monitoring pulses again once the screen is gone.
        final List<String> events = out.subList(out.indexOf(OPEN), out.size()).stream()
                .filter(line -> line.startsWith("screen: ") || line.startsWith("sound: ")).toList();
        // Done closes the first opening. The test pulse plays its chime and closes the second.
        // Escape closes the third, and the last chime comes from monitoring during the final 32
        // ticks.
        assertEquals(List.of(OPEN, "screen: none", OPEN, CHIME, "screen: none", OPEN, "screen: none", CHIME),
                events, out::toString);
    }

    @Test
    void onlyTheLegacyDefaultThresholdMigratesWhenTheScreenOpens() {
        // Unmigrated, the stored 0.06 would stay above the calibrated floor of 0.028.
        has(4, "text: Level 0.023, threshold 0.028");
        // A stored 0.061 is not the legacy value, so it survives the reopening and shows in frame
        // 9.
        assertTrue(HostRun.frame(out, 9).stream().anyMatch(line -> line.matches("text: Level .*, threshold 0.061")));
    }

    @Test
    void withoutADeviceTheHudShowsTheErrorAndRetriesAfterFiveSeconds() {
        final String failed = "WARN Continuous voice echolocation unavailable: ";
        final List<String> output = HostRun.client("player 0 64 0 0 0", "tick 1",
                "config microphone.microphoneEnabled true", "tick 2", "render", "tick 80", "render", "tick 40", "render");
        // The second frame is drawn about 4 s after the first failure.
        final int early = IntStream.range(0, output.size()).filter(i -> output.get(i).startsWith("frame: ")).skip(1).findFirst().orElseThrow();
        // A single warning before that frame shows there is no retry within about 4 s. Another
        // warning after the further 40 ticks shows the retry by about 6 s.
        assertEquals(1, output.subList(0, early).stream().filter(line -> line.startsWith(failed)).count(), output::toString);
        assertTrue(output.subList(early, output.size()).stream().anyMatch(line -> line.startsWith(failed)), output::toString);
        for (int frame : new int[] {0, 2}) {
            assertTrue(HostRun.frame(output, frame).contains("text: Microphone: unavailable"), output::toString);
        }
    }
}
