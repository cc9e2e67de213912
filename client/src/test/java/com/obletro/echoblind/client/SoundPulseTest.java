/*
 * Feeds world sounds to the client host with debug mode on and reads the created pulses back from
 * the debug log, one test per sound job. Each job uses origins no other job uses, so a test can
 * pick its pulses by origin alone. The config is switched on and off between sounds to check that
 * each filter drops its own kind. A single "render" frame checks that the creeper outline is drawn
 * through the wall.
 */
package com.obletro.echoblind.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sounds of the world through the host's sound line, each job at places of its own, in one run. */
class SoundPulseTest {
    /**
     * Host sound lines read: sound id, category, x y z, volume.
     */
    private static final String EXPLODE = "sound minecraft:entity.generic.explode ";
    private static List<String> output;

    @BeforeAll
    static void playSounds() {
        // Expected from this script: the step before footsteps are enabled makes nothing, and the
        // next one makes one pulse. The cow at 30 64 40 beside the passive entity and the zombie
        // at 30 64 20 beside the hostile one pulse, while the swapped cow and zombie do not. Each
        // explosion or vocal played after a filter is switched off makes nothing. The 0.01 volume
        // explosion makes nothing while the 0.02 one pulses, and the one at 0 64 95 pulses while
        // the one at 97 64 0 does not.
        output = HostRun.client("config debug.debugMode true", "player 0 64 0 90 0",
                "fill 12 64 -2 12 66 2 minecraft:stone block.stone.step", "entity c creeper 14 64 0",
                "entity z hostile 30 64 20", "entity p passive 30 64 40", "entity w hostile 0 64 30",
                "entity v hostile 50 64 -30",
                // The first tick resets the echo state and refuses sounds for 250 ms.
                "tick 8",
                "sound minecraft:entity.zombie.step hostile 0 64 30 1", "tick 1",
                "config sounds.footstepPulsesEnabled true",
                "sound minecraft:entity.zombie.step hostile 0 64 30 1", "tick 1",
                "sound minecraft:entity.cow.ambient neutral 30 64 40 1",
                "sound minecraft:entity.zombie.ambient hostile 30 64 41 1",
                "sound minecraft:entity.cow.ambient neutral 30 64 21 1",
                "sound minecraft:entity.zombie.ambient hostile 30 64 20 1",
                "sound minecraft:entity.zombie.ambient hostile 50 64 -30 1", "tick 2",
                "entity v hostile 53 64 -30", "sound minecraft:entity.zombie.hurt hostile 53 64 -30 1", "tick 1",
                EXPLODE + "blocks -30 64 0 1", EXPLODE + "blocks 30 64 30 1", "tick 1",
                "sound minecraft:entity.creeper.primed hostile 10 64 0 1", "tick 8", "render", "tick 10",
                // Past the zombie v's one second cooldown.
                "sound minecraft:entity.zombie.hurt hostile 53 64 -30 1", "tick 1",
                "config sounds.environmentalSoundPulsesEnabled false", EXPLODE + "blocks -30 64 -30 1", "tick 1",
                "config sounds.environmentalSoundPulsesEnabled true",
                "config sounds.explosionPulsesEnabled false", EXPLODE + "blocks -30 64 -40 1", "tick 1",
                "config sounds.explosionPulsesEnabled true", "config sounds.hostileSoundsEnabled false",
                "sound minecraft:entity.creeper.primed hostile 14 64 1 1",
                "sound minecraft:entity.zombie.ambient hostile 30 64 19 1", "tick 1",
                "config sounds.hostileSoundsEnabled true", "config sounds.animalSoundsEnabled false",
                "sound minecraft:entity.cow.ambient neutral 30 64 39 1", "tick 1",
                "config sounds.animalSoundsEnabled true",
                EXPLODE + "music -30 64 -50 1", EXPLODE + "records -30 64 -60 1",
                "sound echoblind:entity.generic.explode blocks -30 64 -70 1", EXPLODE + "blocks -40 64 -30 0.01",
                EXPLODE + "blocks 97 64 0 1", EXPLODE + "blocks -50 64 -30 0.02", EXPLODE + "blocks 0 64 95 1", "tick 1",
                EXPLODE + "blocks -60 64 0 1", EXPLODE + "blocks -60 64 0 1", "tick 1");
    }

    /** "TYPE (x, y, z) radius entities" of each pulse created at one of the origins, from the debug log. */
    private static List<String> pulsesAt(String... origins) {
        // Rewrites a debug line such as "... type=HOSTILE origin=(50.0, 64.0, -30.0) radius=11.0
        // ... cachedEntities=1" into "HOSTILE (50.0, 64.0, -30.0) 11.0 1" and keeps those whose
        // origin matches one of the arguments, in log order.
        return output.stream().filter(line -> line.contains("pulse created type="))
                .map(line -> line.replaceAll(".*type=(\\S+) origin=(.*\\)) radius=(\\S+) .*cachedEntities=(\\d+)", "$1 $2 $3 $4"))
                .filter(pulse -> Arrays.stream(origins).anyMatch(origin -> pulse.contains("(" + origin + ")")))
                .toList();
    }

    @Test
    void aPrimedCreeperBehindAWallIsOutlinedThroughIt() {
        // One creeper pulse of radius 18 at the primed sound, counting one entity, the creeper at
        // 14 64 0 beyond the stone wall at x 12.
        assertEquals(List.of("CREEPER (10.0, 64.0, 0.0) 18.0 1"), pulsesAt("10.0, 64.0, 0.0"));
        final String lines = HostRun.frame(output, 0).get(1);
        // Frame 0 must draw at least one line through walls.
        assertTrue(lines.matches("lines: \\d+ depth-tested, [1-9]\\d* through walls"), lines);
    }

    @Test
    void anExplosionSendsA24BlockPulseWithOrWithoutEntities() {
        // Both explosions pulse with radius 24: none of the placed entities is near the first one,
        // while the second counts the entities at 30 64 20 and 30 64 40, each 10 blocks away.
        assertEquals(List.of("EXPLOSION (-30.0, 64.0, 0.0) 24.0 0", "EXPLOSION (30.0, 64.0, 30.0) 24.0 2"),
                pulsesAt("-30.0, 64.0, 0.0", "30.0, 64.0, 30.0"));
    }

    @Test
    void vocalsPulseOnlyBesideAnEntityOfTheirKind() {
        // Only the cow sound beside the passive entity and the zombie sound beside the hostile
        // entity make pulses, with radius 8 and 11.
        assertEquals(List.of("PASSIVE (30.0, 64.0, 40.0) 8.0 1", "HOSTILE (30.0, 64.0, 20.0) 11.0 1"),
                pulsesAt("30.0, 64.0, 40.0", "30.0, 64.0, 41.0", "30.0, 64.0, 21.0", "30.0, 64.0, 20.0"));
    }

    @Test
    void footstepsPulseOnlyOnceEnabled() {
        // Only the step played after sounds.footstepPulsesEnabled is set pulses, with radius 6.
        assertEquals(List.of("FOOTSTEP (0.0, 64.0, 30.0) 6.0 1"), pulsesAt("0.0, 64.0, 30.0"));
    }

    @Test
    void filteredSoundsSendNoPulse() {
        // Of all the filtered origins listed, only these two make pulses; every other one must
        // stay silent.
        assertEquals(List.of("EXPLOSION (-50.0, 64.0, -30.0) 24.0 0", "EXPLOSION (0.0, 64.0, 95.0) 24.0 0"),
                pulsesAt("-30.0, 64.0, -30.0", "-30.0, 64.0, -40.0", "14.0, 64.0, 1.0", "30.0, 64.0, 19.0",
                        "30.0, 64.0, 39.0", "-30.0, 64.0, -50.0", "-30.0, 64.0, -60.0", "-30.0, 64.0, -70.0",
                        "-40.0, 64.0, -30.0", "97.0, 64.0, 0.0", "-50.0, 64.0, -30.0", "0.0, 64.0, 95.0"));
    }

    @Test
    void repeatsWithinTheirWindowsSendOnePulse() {
        // The zombie pulses at 50 64 -30 and again at 53 64 -30 after it moves, the hurt sound
        // played later at 53 64 -30 adds no pulse, and the explosion played twice at -60 64 0
        // pulses once.
        assertEquals(List.of("HOSTILE (50.0, 64.0, -30.0) 11.0 1", "HOSTILE (53.0, 64.0, -30.0) 11.0 1",
                "EXPLOSION (-60.0, 64.0, 0.0) 24.0 0"), pulsesAt("50.0, 64.0, -30.0", "53.0, 64.0, -30.0", "-60.0, 64.0, 0.0"));
        // Exactly two repeated sounds are logged as deduplicated.
        assertEquals(2, output.stream().filter(line -> line.contains("repeated sound deduplicated=true")).count(), output::toString);
    }
}
