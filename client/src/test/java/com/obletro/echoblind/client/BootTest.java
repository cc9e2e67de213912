/*
 * Starts a client host and a server host through HostRun and checks the lines each prints while
 * loading: the key mappings, the shared payload channel, its config file and a final loaded line.
 * The third test renders one frame with the blackout on and one with it off, each after a tap, and
 * expects echo lines in both.
 */
package com.obletro.echoblind.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class BootTest {
    @Test
    void clientLoadsWithKeysConfigPayloadAndListeners() {
        // The "render" line makes the host print one frame, which HostRun.frame(output, 0) picks
        // out below; with the default config that frame is blacked out.
        final List<String> output = HostRun.client("player 0 64 0 0 90", "render");
        assertTrue(output.containsAll(List.of(
                "key mapping: key.echoblind.focus (key 82)",
                "key mapping: key.echoblind.standalone_microphone (key 66)",
                "payload: echoblind:shared_voice_pulse to client, version 1, optional",
                "config: echoblind-client.toml (client)",
                "config screen: registered",
                "loaded client")), output::toString);
        assertEquals("frame: world black", HostRun.frame(output, 0).getFirst());
    }

    @Test
    void serverLoadsWithChannelAndConfig() {
        final List<String> output = HostRun.server();
        assertTrue(output.containsAll(List.of(
                "payload: echoblind:shared_voice_pulse to client, version 1, optional",
                "config: echoblind-server.toml (server)",
                "loaded server")), output::toString);
    }

    @Test
    void blackoutFollowsTheConfigAndEchoesDrawEitherWay() {
        final String[] tap = {"attack press", "tick 1", "attack release", "tick 4", "render"};
        // The tap sequence runs twice, with the blackout switched off in between, so frame 0
        // follows the first tap and frame 1 the second.
        final List<String> output = HostRun.client(
                "fill -2 63 -2 2 63 2 minecraft:stone block.stone.step", "player 0 64 0 0 90", "tick 1",
                tap[0], tap[1], tap[2], tap[3], tap[4],
                "config visuals.blindnessEnabled false", "tick 12", tap[0], tap[1], tap[2], tap[3], tap[4]);
        final List<String> black = HostRun.frame(output, 0);
        final List<String> shown = HostRun.frame(output, 1);
        assertEquals("frame: world black", black.getFirst());
        assertEquals("frame: world shown", shown.getFirst());
        // The second line of a frame is its "lines:" summary, so a count other than zero in both
        // frames shows echoes are drawn whether the world behind them is blacked out or not.
        assertTrue(!black.get(1).startsWith("lines: 0 ") && !shown.get(1).startsWith("lines: 0 "), output::toString);
    }
}
