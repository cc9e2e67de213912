/*
 * Drives the echoblind client command through one host run and checks the chat replies and the
 * frames that follow them. With no argument, blackout and microphone flip their setting, "on" and
 * "off" set it, "microphone status" only reports, and an unknown word prints the command error.
 * Each blackout command is followed by a "render", so frame n shows the state after the n-th
 * blackout command. All four tests read the one output stored before them and none of them runs
 * the host again.
 */
package com.obletro.echoblind.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.obletro.echoblind.client.microphone.MicrophoneEchoController;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientCommandsTest {
    /**
     * Filled once by runCommands before any test runs; the tests only read it.
     */
    private static List<String> output;

    @BeforeAll
    static void runCommands() {
        // The expected lists below follow these commands one to one. Blackout: off gives disabled,
        // flip gives enabled, flip gives disabled, on gives enabled, and the unknown word changes
        // nothing. Microphone: status reports disabled, flip enables, status twice reports
        // enabled, flip disables, on enables, off disables, the unknown word errors, and status
        // reports disabled.
        output = HostRun.client("player 0 64 0 0 90", "tick 1",
                "command echoblind blackout off", "render",
                "command echoblind blackout", "render",
                "command echoblind blackout", "render",
                "command echoblind blackout on", "render",
                "command echoblind nonsense", "render",
                "command echoblind microphone status",
                "command echoblind microphone",
                "command echoblind microphone status",
                "command echoblind microphone status",
                "command echoblind microphone",
                "command echoblind microphone on",
                "command echoblind microphone off",
                "command echoblind microphone nonsense",
                "command echoblind microphone status");
    }

    /**
     * Keeps only chat lines holding the given text, so the blackout, voice echo and error replies
     * can be checked apart.
     */
    private static List<String> chat(String containing) {
        return output.stream().filter(line -> line.startsWith("chat: ") && line.contains(containing)).toList();
    }

    @Test
    void blackoutFlipsAndSetsWithAnEnglishReplyAndTheNextFrameFollows() {
        assertEquals(List.of("chat: EchoBlind blackout disabled.", "chat: EchoBlind blackout enabled.",
                "chat: EchoBlind blackout disabled.", "chat: EchoBlind blackout enabled."), chat("blackout"));
        // Frames 0 to 3 follow the four blackout commands in order; frame 4 follows the unparsable
        // one.
        assertEquals(List.of("frame: world shown", "frame: world black", "frame: world shown", "frame: world black"),
                List.of(0, 1, 2, 3).stream().map(n -> HostRun.frame(output, n).getFirst()).toList());
    }

    @Test
    void microphoneFlipsAndSetsAndStatusOnlyReports() {
        assertEquals(List.of("chat: EchoBlind voice echoes are disabled.", "chat: EchoBlind voice echoes enabled.",
                "chat: EchoBlind voice echoes are enabled.", "chat: EchoBlind voice echoes are enabled.",
                "chat: EchoBlind voice echoes disabled.", "chat: EchoBlind voice echoes enabled.",
                "chat: EchoBlind voice echoes disabled.", "chat: EchoBlind voice echoes are disabled."),
                chat("voice echoes"));
    }

    @Test
    void anUnparsableCommandPrintsTheErrorAndChangesNothing() {
        assertEquals(List.of("chat: Unknown or incomplete command: echoblind nonsense",
                "chat: Unknown or incomplete command: echoblind microphone nonsense"), chat("Unknown"));
        // The blackout stays on after the bad command; the microphone's last status is in the test above.
        assertEquals("frame: world black", HostRun.frame(output, 4).getFirst());
    }

    @Test
    void everyStatusTheHudShowsHasEnglishText() {
        // EchoStatusOverlay builds the key from the status name, and shows the voice chat wording
        // only while listening or triggered.
        for (MicrophoneEchoController.Status status : MicrophoneEchoController.Status.values()) {
            final String name = status.name().toLowerCase(Locale.ROOT);
            // IDLE is not checked under this prefix. For every other status the translation must
            // differ from the key, because a translatable component with no translation returns
            // the key itself as its text.
            if (status != MicrophoneEchoController.Status.IDLE) {
                assertNotEquals("hud.echoblind.microphone." + name, Component.translatable("hud.echoblind.microphone." + name).getString());
            }
            if (status == MicrophoneEchoController.Status.LISTENING || status == MicrophoneEchoController.Status.TRIGGERED) {
                assertNotEquals("hud.echoblind.voicechat." + name, Component.translatable("hud.echoblind.voicechat." + name).getString());
            }
        }
    }
}
