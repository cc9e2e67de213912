/*
 * Checks taps, held presses, focused scans, entity outlines and trails, echo memory, footstep
 * pulses, debug output and state resets by reading host output split at its frames. Each of
 * input(), creatures() and memory() runs its script once on first use and keeps the segments for
 * every later test. A test picks segment k to see what led up to frame k and the frame itself. The
 * helpers count and frame then look for line prefixes within one segment.
 */
package com.obletro.echoblind.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The core echolocation jobs through the host. Three host runs serve all tests: each run's output is
 * cut into segments at its frames, segment k holding what was printed before frame k and the frame.
 */
class EchoJobsTest {
    /**
     * Block id followed by its step sound, the two fields the host's fill and block commands take.
     */
    private static final String STONE = "minecraft:stone block.stone.step";
    /**
     * A quick tap of one tick; the newlines make it three host lines wherever it is joined into a
     * script.
     */
    private static final String TAP = "attack press\ntick 1\nattack release";
    /**
     * Colour lines read "colour r,g,b: n", n being how many lines the frame draws in that colour.
     */
    private static final String PLAYER_MIX = "colour 0.73,0.91,1.00";
    private static final String MEMORY_MIX = "colour 0.71,0.91,1.00";
    /**
     * The summary a frame prints when it draws nothing, depth-tested or through walls.
     */
    private static final String NO_LINES = "lines: 0 depth-tested, 0 through walls";
    /**
     * The three cached runs, each null until its method first builds it.
     */
    private static List<List<String>> input;
    private static List<List<String>> creatures;
    private static List<List<String>> memory;

    /**
     * Starts with one empty segment and appends each output line to the last one. After a "frame:"
     * line, lines, text, fill and colour lines still belong to that frame; the first other line
     * opens a new segment. For example, "sound: a", "frame: world black", "lines: 3 ...", "sound:
     * b" gives segment 0 with three lines and segment 1 starting at "sound: b". Whatever is
     * printed after the last frame forms a final segment with no frame.
     */
    private static List<List<String>> run(String script) {
        final List<List<String>> segments = new ArrayList<>(List.of(new ArrayList<>()));
        boolean framed = false;
        for (String line : HostRun.client(script.split("\n"))) {
            if (framed && !line.matches("(lines|text|fill): .*|colour .*")) {
                segments.add(new ArrayList<>());
                framed = false;
            }
            // Set only after the frame check above, so the "frame:" line itself stays in the
            // current segment.
            framed |= line.startsWith("frame: ");
            segments.getLast().add(line);
        }
        return segments;
    }

    /**
     * Synchronized lazy start: whichever test comes first runs the host, and all later tests reuse
     * the same segments. Segments: 0 to 2 are taps with growing gaps, 3 a held press, 4 a tap
     * looking straight up, 5 a press under the pause screen, 6 a focused tap and 7 a frame after
     * focus is released.
     */
    private static synchronized List<List<String>> input() {
        if (input == null) {
            input = run(String.join("\n", "fill -3 63 -3 3 63 3 " + STONE, "block 0 63 1 minecraft:gold_ore block.stone.step",
                    "player 0.5 64 0.5 0 90", "tick 1",
                    TAP, "tick 4", "render",           // 0: a tap
                    TAP, "tick 10", "render",          // 1: a tap some 250 ms later
                    TAP, "tick 2", "render",           // 2: a tap some 800 ms after the first
                    "tick 12", "attack press", "tick 7", "attack release", "tick 2", "render", // 3: held
                    "player 0.5 64 0.5 0 -90", TAP, "tick 2", "render",                      // 4: on air
                    "player 0.5 64 0.5 0 90", "pause", "attack press", "escape", "attack release", "tick 2", "render", // 5
                    // 6 and 7: a focused tap at a block before a stone wall 19.5 blocks off; diamond ore
                    // behind and aside lies outside the cone but inside an unfocused pulse.
                    "block 100 66 2 " + STONE, "fill 85 50 20 115 80 20 " + STONE,
                    "fill 92 60 -2 108 72 -2 minecraft:diamond_ore block.stone.step",
                    "fill 105 60 4 108 72 4 minecraft:diamond_ore block.stone.step",
                    "player 100.5 64.5 0.5 0 0", "tick 1", "key key.echoblind.focus press", TAP, "tick 16", "render",
                    "key key.echoblind.focus release", "render"));
        }
        return input;
    }

    private static synchronized List<List<String>> creatures() {
        if (creatures == null) {
            // 0: before debug mode; 1: a tap among creatures; 2: one moved; 3: walking, self-noise off; 4: on.
            final StringBuilder walk = new StringBuilder("player 200 64 0 90 0\ntick 1\n");
            for (int step = 1; step <= 34; step++) {
                walk.append(step == 11 ? "render\nconfig playerNoise.selfNoisePulsesEnabled true\n" : "")
                        .append("player ").append(200 + step * 0.3).append(" 64 0 90 0\ntick 1\n");
            }
            // Six entities are placed; the one at x 8 stands beyond the stone wall filled at x 5,
            // and the debug panel test expects 5 entities. The first "render" comes before debug
            // mode is on.
            creatures = run(String.join("\n", "render", "config debug.debugMode true",
                    "fill -10 63 -10 10 63 10 " + STONE, "fill 5 64 -4 5 70 4 " + STONE, "fill 198 63 -2 215 63 2 " + STONE,
                    "player 0.5 64 0.5 0 90", "entity c creeper 3 64 0", "entity c2 creeper -3 64 0",
                    "entity z hostile 0 64 3", "entity p passive 0 64 -3", "entity o player -2 64 -2",
                    "entity hidden hostile 8 64 0", "ignite c2", "tick 1", TAP, "tick 6", "render",
                    "entity p passive 0.3 64 -3", "tick 1", "entity p passive 0.6 64 -3", "tick 1",
                    "entity p passive 0.9 64 -3", "tick 1", "render", walk.toString()));
        }
        return creatures;
    }

    private static synchronized List<List<String>> memory() {
        if (memory == null) {
            // 0: remembered faces only; 1: after the memory time; 2: memory off; 3 to 7: one reset each,
            // after a tap and with a press held over it.
            final String setup = "fill -6 63 -6 6 63 6 " + STONE + "\nplayer 0.5 64 0.5 0 90";
            // Each event runs as one cycle: a tap, 11 ticks, a press held across the event, then
            // the release and a render. Logout and unload rebuild the floor and player before the
            // render, and death is followed by a respawn after it, so the next cycle starts in the
            // same place.
            final String[] events = {"pause\nescape", "die", "respawn\nplayer 0.5 64 0.5 0 90", "logout", "unload"};
            final StringBuilder cycles = new StringBuilder();
            for (String event : events) {
                cycles.append("tick 1\n").append(TAP).append("\ntick 11\nattack press\n").append(event).append("\nattack release\n")
                        .append(event.equals("logout") ? setup + "\nentity p passive 3 64 0\n" : event.equals("unload") ? setup + "\n" : "")
                        .append("render\n").append(event.equals("die") ? "respawn\nplayer 0.5 64 0.5 0 90\n" : "");
            }
            // The block reveal lasts 250 ms and memory 1000 ms, so by frame 0 only remembered
            // faces remain and by frame 1 those have faded too.
            memory = run(String.join("\n", "config pulse.blockRevealDurationMs 250", "config visuals.echoMemoryDurationMs 1000",
                    setup, "entity p passive 3 64 0", "tick 1",
                    TAP, "tick 16", "render", "tick 24", "render",
                    "config visuals.echoMemoryEnabled false", TAP, "tick 12", "render", "config visuals.echoMemoryEnabled true",
                    cycles.toString()));
        }
        return memory;
    }

    /**
     * Number of lines in the segment that start with the prefix.
     */
    private static long count(List<String> segment, String prefix) {
        return segment.stream().filter(line -> line.startsWith(prefix)).count();
    }

    private static String frame(List<String> segment, String prefix) {
        // A missing line becomes "prefix: none" rather than an exception, so a failing assertion
        // shows the segment instead of stopping at the lookup.
        return segment.stream().filter(line -> line.startsWith(prefix)).findFirst().orElse(prefix + ": none");
    }

    @Test
    void quickTapPlaysTheTapSoundCancelsTheAttackAndDrawsMaterialColours() {
        final List<String> tap = input().getFirst();
        assertTrue(tap.contains("sound: minecraft:block.amethyst_block.hit at 0.50 64.00 0.50"), tap::toString);
        assertEquals(0, count(tap, "mining"), tap::toString);
        // Nothing may be drawn through walls, and exactly one colour line in the player pulse
        // colour must appear.
        assertTrue(frame(tap, "lines:").endsWith(", 0 through walls") && count(tap, PLAYER_MIX) == 1, tap::toString);
        assertTrue(tap.contains("colour 1.00,0.78,0.12: 4"), tap::toString);
    }

    @Test
    void heldPressMinesAndPressesOnAirOrUnderAScreenSendNothing() {
        // Segment 3 holds the seven-tick press: it mines the block underfoot and plays no tap
        // sound.
        final List<String> held = input().get(3);
        assertTrue(held.contains("mining 0 63 0") && count(held, "sound:") == 0, held::toString);
        // Segments 4 and 5 are the press at the sky and the press under the pause screen; neither
        // may make a sound or mine.
        for (List<String> none : input().subList(4, 6)) {
            assertEquals(0, count(none, "sound:") + count(none, "mining"), none::toString);
        }
    }

    @Test
    void cooldownDropsATapWithinHalfASecond() {
        // One sound per tap segment: the second tap comes too soon after the first and is dropped,
        // and the third is accepted.
        assertEquals(List.of(1L, 0L, 1L), input().subList(0, 3).stream().map(segment -> count(segment, "sound:")).toList());
    }

    @Test
    void focusedTapScansAFarConeAlongTheLookAndShowsTheHint() {
        final List<String> focused = input().get(6);
        // The prefix "colour 0.73,0.91,1.00: " is 23 characters long, so substring(23) is the line
        // count, which must exceed 200 for the far cone scan.
        assertTrue(focused.stream().anyMatch(line -> line.startsWith(PLAYER_MIX + ": ") && Integer.parseInt(line.substring(23)) > 200),
                focused::toString);
        // No lines of this colour may appear in the focused frame.
        assertEquals(0, count(focused, "colour 0.18,1.00,1.00"), focused::toString);
        assertTrue(focused.contains("text: Focused listening"), focused::toString);
        // Segment 7 is rendered after the focus key is released, so the hint must be gone.
        assertFalse(input().get(7).contains("text: Focused listening"), input().get(7)::toString);
    }

    @Test
    void entitiesInSightShowInTheirKindColourAndAnIgnitedCreeperBurnsRed() {
        final List<String> seen = creatures().get(1);
        // Each of the six colours must appear with a count of exactly 12.
        assertTrue(Stream.of("0.92,0.48,0.16", "1.00,0.42,0.24", "0.42,0.78,0.92", "0.42,1.00,0.82", "1.00,0.18,0.06", "1.00,0.12,0.04")
                .allMatch(colour -> seen.contains("colour " + colour + ": 12")), seen::toString);
        assertTrue(frame(seen, "lines:").endsWith(", 0 through walls"), seen::toString);
    }

    @Test
    void aMovedEntityDrawsATrail() {
        final List<String> moved = creatures().get(2);
        // The regex accepts 13 to 99 lines, more than the 12 the same colour shows in segment 1,
        // so the moved entity adds lines to its outline.
        assertTrue(moved.stream().anyMatch(line -> line.matches("colour 0.42,0.78,0.92: (1[3-9]|[2-9]\\d)")), moved::toString);
    }

    @Test
    void echoMemoryKeepsFaintFacesUntilItsDurationUnlessTurnedOff() {
        final List<String> remembered = memory().get(0);
        // In frame 0 the memory colour appears once and the live player pulse colour not at all.
        assertTrue(count(remembered, MEMORY_MIX) == 1 && count(remembered, PLAYER_MIX) == 0, remembered::toString);
        assertEquals(0, count(memory().get(1), MEMORY_MIX), memory().get(1)::toString);
        assertEquals(0, count(memory().get(2), MEMORY_MIX), memory().get(2)::toString);
    }

    @Test
    void selfNoiseSendsFootstepPulsesAtMostEvery850Milliseconds() {
        final String footstep = "INFO [EchoBlind debug] pulse created type=FOOTSTEP";
        // Segment 3 covers the first ten steps with self-noise off; segment 4 holds the 24 steps
        // after it is enabled and must log exactly two footstep pulses.
        assertEquals(0, count(creatures().get(3), footstep), creatures().get(3)::toString);
        assertEquals(2, count(creatures().get(4), footstep), creatures().get(4)::toString);
    }

    @Test
    void debugModeLogsPulsesAndScansAndShowsThePanel() {
        // Segment 0 is printed before debug mode is turned on, so it holds no panel text and no
        // debug log.
        assertEquals(0, count(creatures().getFirst(), "text:") + count(creatures().getFirst(), "INFO [EchoBlind debug]"));
        final List<String> debug = creatures().get(1);
        assertTrue(count(debug, "INFO [EchoBlind debug] pulse created type=PLAYER") == 1
                && count(debug, "INFO [EchoBlind debug] scan complete type=PLAYER") == 1, debug::toString);
        assertTrue(debug.contains("text: EchoBlind debug | pulses 1") && debug.contains("text: scan 1536 / 1536 rays")
                && debug.stream().anyMatch(line -> line.matches("text: faces \\d+ \\| entities 5")), debug::toString);
    }

    @Test
    void pauseDeathRespawnLogoutAndUnloadClearPulsesMemoryAndAPendingPress() {
        // Frame 0 still draws remembered faces, so it must not show the empty summary.
        assertFalse(memory().getFirst().contains(NO_LINES), memory().getFirst()::toString);
        for (List<String> cleared : memory().subList(3, 8)) {
            // Each reset frame draws nothing and carries just one sound, the tap's, so the press
            // held over the event made no tap of its own.
            assertTrue(cleared.contains(NO_LINES) && count(cleared, "sound:") == 1, cleared::toString);
        }
    }
}
