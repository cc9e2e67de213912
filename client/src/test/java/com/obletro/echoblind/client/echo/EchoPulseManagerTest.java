/*
 * Exercises how EchoPulseManager admits pulses and schedules their scans. addPulse keeps at most
 * four active pulses, evicting the lowest-scoring one or refusing the newcomer. It also drops a
 * pulse too close in place and time to a recent one of the same category. onClientTick then shares
 * a fixed ray budget among the unfinished scans, in the order activePulses lists them.
 */
package com.obletro.echoblind.client.echo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import org.junit.jupiter.api.Test;

class EchoPulseManagerTest {
    private static final long MS = 1_000_000L;
    private final ClientLevel level = new ClientLevel();
    private final EchoPulseManager manager = new EchoPulseManager();

    /**
     * Both position arguments are the same point (x, 64, 0), so x alone sets how far apart the
     * pulses are.
     */
    private EchoPulse pulse(EchoPulseCategory category, float strength, double x, long start) {
        return new EchoPulse(level, new Vec3(x, 64, 0), new Vec3(x, 64, 0), start, category,
                EchoPulseSpec.sound(16.0D, 0.8D, 1_500 * MS, 1_500 * MS, strength), -1);
    }

    @Test
    void aFifthPulseEvictsTheLowestScoringOrIsDropped() {
        final EchoPulse weakHostile = pulse(EchoPulseCategory.HOSTILE, 1.0F, 0, 0);
        final EchoPulse player = pulse(EchoPulseCategory.PLAYER, 1.0F, 10, 0);
        final EchoPulse strongHostile = pulse(EchoPulseCategory.HOSTILE, 2.0F, 20, 0);
        final EchoPulse creeper = pulse(EchoPulseCategory.CREEPER, 0.5F, 30, 0);
        for (EchoPulse active : List.of(weakHostile, player, strongHostile, creeper)) {
            assertTrue(manager.addPulse(active, 0));
        }
        // Neither the strong passive pulse nor the 0.9 hostile outscores the weakest active pulse,
        // so both are refused and nothing is evicted.
        assertFalse(manager.addPulse(pulse(EchoPulseCategory.PASSIVE, 4.0F, 40, 0), 0));
        assertFalse(manager.addPulse(pulse(EchoPulseCategory.HOSTILE, 0.9F, 40, 0), 0));
        final EchoPulse explosion = pulse(EchoPulseCategory.EXPLOSION, 0.3F, 40, 0);
        // Despite its 0.3 strength the explosion scores above the 1.0 hostile, so that hostile is
        // evicted and the explosion is appended at the end.
        assertTrue(manager.addPulse(explosion, 0));
        assertEquals(List.of(player, strongHostile, creeper, explosion), manager.activePulses());
        final EchoPulse tie = pulse(EchoPulseCategory.HOSTILE, 2.0F, 50, 0);
        // An equal score still admits the newcomer, and the 2.0 hostile already active is evicted
        // in its place.
        assertTrue(manager.addPulse(tie, 0));
        assertEquals(List.of(player, creeper, explosion, tie), manager.activePulses());
    }

    @Test
    void aPulseLikeARecentNearOneIsDropped() {
        assertTrue(manager.addPulse(pulse(EchoPulseCategory.HOSTILE, 1.0F, 0, 0), 0));
        // Dropped because it has the same category, lies 1.2 blocks away and comes 250 ms later.
        // The next three pass thanks to another category, 1.3 blocks of distance, or 260 ms of
        // age.
        assertFalse(manager.addPulse(pulse(EchoPulseCategory.HOSTILE, 1.0F, 1.2, 250 * MS), 250 * MS));
        assertTrue(manager.addPulse(pulse(EchoPulseCategory.PASSIVE, 1.0F, 0, 100 * MS), 100 * MS));
        assertTrue(manager.addPulse(pulse(EchoPulseCategory.HOSTILE, 1.0F, 1.3, 200 * MS), 200 * MS));
        assertTrue(manager.addPulse(pulse(EchoPulseCategory.HOSTILE, 1.0F, 0, 260 * MS), 260 * MS));
        assertEquals(4, manager.activePulses().size());
    }

    @Test
    void aTicksRayBudgetIsSharedByTheUnfinishedScansInTurn() {
        final Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = level;
        minecraft.player = new LocalPlayer(UUID.randomUUID());
        final long now = System.nanoTime();
        final EchoPulse done = pulse(EchoPulseCategory.CREEPER, 1.0F, 0, now);
        final EchoPulse fresh = pulse(EchoPulseCategory.PLAYER, 1.0F, 10, now);
        final EchoPulse nearlyDone = pulse(EchoPulseCategory.HOSTILE, 1.0F, 20, now);
        final EchoPulse last = pulse(EchoPulseCategory.PASSIVE, 1.0F, 30, now);
        // done casts all 1536 rays before it joins and nearlyDone is left 50 short, so the tick
        // finds three unfinished scans.
        EchoScanner.scan(done, minecraft, 1536);
        EchoScanner.scan(nearlyDone, minecraft, 1536 - 50);
        for (EchoPulse active : List.of(done, fresh, nearlyDone, last)) {
            manager.addPulse(active, now);
        }
        manager.onClientTick(new ClientTickEvent.Post());
        // 384 rays: 128 to the first of three unfinished scans, the 50 left of the next, the rest to the last.
        assertEquals(List.of(1536, 128, 1536, 206),
                manager.activePulses().stream().map(EchoPulse::completedRays).toList());
    }
}
