/*
 * Tests voice echoes through the host: local voice chat phrases on the client, remote speakers and
 * the shared payload on the client, and the server relay of that payload. Each test runs its own
 * host and counts debug pulse lines, chime sounds, HUD text, screen changes and payload lines in
 * the output. The client tests switch microphone.microphoneEnabled and open a screen to check when
 * phrases are ignored. The server test compares the radius and loudness of each relayed payload.
 */
package com.obletro.echoblind.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class VoiceChatHostTest {
    /**
     * Prefix of each microphone pulse log line; the origin that follows it is matched in the
     * counts below.
     */
    private static final String PULSE = "[EchoBlind debug] pulse created type=MICROPHONE origin=";

    private static long count(List<String> output, String part) {
        return output.stream().filter(line -> line.contains(part)).count();
    }

    @Test
    void localVoicePulsesOncePerPhraseWithChimeAndVoiceChatWording() {
        // Expected: the first phrase and the one after the gap each pulse and chime; the phrase
        // under the pause menu and the one after the option is off make nothing. The standalone
        // microphone key, clicked while voice chat is connected, only prints the action bar hint.
        final List<String> output = HostRun.client(
                "config debug.debugMode true", "player 0 64 0 0 0", "tick 1",
                "voice connect", "config microphone.microphoneEnabled true",
                "voice local 0.2 300", "tick 1", "render",
                // A second phrase after a quiet gap well over 120 ms.
                "tick 4", "voice local 0.2 300", "tick 1",
                "key key.echoblind.standalone_microphone click", "tick 1",
                // Frames behind a screen, then with the option off, make none.
                "tick 3", "pause", "voice local 0.2 300", "tick 1", "escape",
                // Over 2 s on, the echo status has turned back to listening; the option off then ends it.
                "tick 45", "config microphone.microphoneEnabled false", "voice local 0.2 300", "tick 1", "render");
        // Both pulses start 1.62 above the player's feet at y 64, which is y 65.62.
        assertEquals(2, count(output, PULSE + "(0.0, 65.62"), output::toString);
        assertEquals(2, count(output, PULSE), output::toString);
        assertEquals(2, count(output, "sound: minecraft:block.amethyst_block.hit at 0.00 65.62 0.00"), output::toString);
        assertTrue(HostRun.frame(output, 0).contains("text: Voice chat: echo"), output::toString);
        // The last frame comes after the option is turned off, so it shows no microphone or voice
        // chat status.
        assertTrue(HostRun.frame(output, 1).stream().noneMatch(line -> line.matches("text: (Microphone|Voice chat): .*")),
                output::toString);
        assertTrue(output.contains("actionbar: Voice echoes use Simple Voice Chat; set the microphone up in its settings."),
                output::toString);
        // The pause command opens the game menu and escape closes it; no other screen changes are
        // printed.
        assertEquals(List.of("screen: Game Menu", "screen: none"),
                output.stream().filter(line -> line.startsWith("screen: ")).toList());
    }

    @Test
    void remoteVoiceAndSharedPayloadPulseAtTheSpeakerWithoutChime() {
        // Expected pulses: bob's voice and bob's payload, both at bob's position. The ghost
        // speaker is absent from the world and is logged once although it speaks twice. The
        // payload from "me" and the one sent after the option is off make no pulse.
        final List<String> output = HostRun.client(
                "config debug.debugMode true", "config microphone.microphoneEnabled true",
                "player 0 64 0 0 0", "entity bob player 5 64 0", "tick 1",
                "voice remote bob 0.05 100", "tick 1",
                "voice remote ghost 0.05 100", "tick 1", "voice remote ghost 0.05 100", "tick 6",
                "payload bob 12 0.5", "payload me 12 0.5",
                "tick 6", "config microphone.microphoneEnabled false", "payload bob 20 0.5", "tick 1");
        assertEquals(2, count(output, PULSE), output::toString);
        assertEquals(2, count(output, PULSE + "(5.0, 65.62"), output::toString);
        // Only the payload pulse carries the payload's radius of 12; remote voice and payload
        // pulses play no chime.
        assertEquals(1, count(output, "radius=12.0 "), output::toString);
        assertEquals(0, count(output, "sound: "), output::toString);
        assertEquals(1, count(output, "but that player is not in the client world"), output::toString);
    }

    @Test
    void serverRelaysOnePayloadToNearbyPlayersWithTheChannel() {
        // A is 10 blocks from B, 200 from C and 5 from D, which has no channel. Every relayed
        // payload must go to B with A as speaker: A twice loud, A once quiet after rejoining. The
        // disabled phrase and B's phrase below the raised 0.3 threshold send none.
        final List<String> output = HostRun.server(
                "player A 0 64 0", "player B 10 64 0", "player C 200 64 0", "player D 5 64 0 nochannel",
                "speak A 0.2 300", "tick 1",
                // The same speaker again after a pause: its decoder runs on and the phrase reads as loud as before.
                "tick 3", "speak A 0.2 300", "tick 1",
                // A rejoining speaker gets a fresh decoder and detector: a stale detector would still be
                // inside the last phrase, a stale decoder would carry the loud tone over.
                "disconnect A", "player A 0 64 0", "speak A 0.05 300", "tick 1",
                "config sharedVoicePulses.enabled false", "tick 3", "speak A 0.2 300", "tick 1",
                "config sharedVoicePulses.enabled true", "config sharedVoicePulses.activationThreshold 0.3",
                "speak B 0.2 300", "tick 1", "stop");
        // Captures radius and loudness from each relayed line so they can be compared.
        final Pattern payload = Pattern.compile(
                "payload to B: speaker=A at 0\\.00,65\\.62,0\\.00 radius=([0-9.]+) loudness=([0-9.]+)");
        final List<Matcher> sent = output.stream().filter(line -> line.startsWith("payload to "))
                .map(payload::matcher).toList();
        assertEquals(3, sent.size(), output::toString);
        final double[] radius = new double[3];
        final double[] loudness = new double[3];
        for (int index = 0; index < 3; index++) {
            assertTrue(sent.get(index).matches(), output::toString);
            radius[index] = Double.parseDouble(sent.get(index).group(1));
            loudness[index] = Double.parseDouble(sent.get(index).group(2));
            assertTrue(radius[index] >= 8.0 && radius[index] <= 24.0, output::toString);
            // The configured 8 to 24 blocks follow the square root of the loudness.
            assertEquals(8.0 + 16.0 * Math.sqrt(loudness[index]), radius[index], 0.2, output::toString);
        }
        // The second loud phrase must measure within 0.02 of the first.
        assertEquals(loudness[0], loudness[1], 0.02, output::toString);
        // The quiet phrase after rejoining has loudness under 0.2 and a radius more than 4 blocks
        // below the first phrase, while the first phrase's loudness is above 0.5.
        assertTrue(loudness[0] > 0.5 && loudness[2] < 0.2 && radius[2] < radius[0] - 4.0, output::toString);
        // After "stop" the host reports that no decoders remain open.
        assertTrue(output.contains("voice chat stopped: 0 decoders open"), output::toString);
    }
}
