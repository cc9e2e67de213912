/*
 * Covers the path from a played sound to an echo pulse. SoundEchoClassifier matches a
 * SoundSnapshot against ordered rules and, for rules tied to an entity, finds the nearest fitting
 * entity within reach. SoundDeduplicator refuses repeats of the same sound, of the same cell and
 * category, or of the same entity. By the next client tick, EchoSoundListener has turned the
 * sounds it accepted into pulses, leaving relative ones out.
 */
package com.obletro.echoblind.client.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obletro.echoblind.client.echo.EchoPulseCategory;
import com.obletro.echoblind.client.echo.EchoPulseManager;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;
import org.junit.jupiter.api.Test;

class SoundRulesTest {
    private static final long MS = 1_000_000L;

    private final ClientLevel level = new ClientLevel();
    private final SoundEchoClassifier classifier = new SoundEchoClassifier();

    /**
     * Puts the entity on the x axis at y 64 and adds it to the level. Every classified sound plays
     * at (0, 64, 0), so x is the entity's distance from the sound.
     */
    private <T extends LivingEntity> T at(T entity, double x) {
        entity.setPos(x, 64, 0);
        level.addEntity(entity);
        return entity;
    }

    private Optional<SoundEchoClassifier.Classification> classify(String id, SoundSource source) {
        return classifier.classify(level, new SoundSnapshot(ResourceLocation.parse(id), 0, 64, 0, 1.0F, source, 0));
    }

    @Test
    void theFirstMatchingRuleWinsAndAssociatedRulesNeedTheirEntityWithinReach() {
        final Monster zombie = at(new Monster(UUID.randomUUID()), 2);
        at(new Animal(UUID.randomUUID()), 4);
        // The cow at 3 is nearer than the animal at 4, so the call is tied to this cow.
        final Animal nearCow = at(new Animal(UUID.randomUUID()), 3);
        // Both the explosion rule and the hostile vocal rule match; the explosion comes first.
        assertEquals("explosion", classify("mod:entity.explosion_beetle.hurt", SoundSource.HOSTILE).orElseThrow().ruleName());
        // No creeper near: the creeper rule is passed over and no later rule takes the sound.
        assertEquals(Optional.empty(), classify("minecraft:entity.creeper.primed", SoundSource.HOSTILE));
        // The nearest entity of the rule's kind is the source: a cow for a call, anything living for a step.
        assertEquals(nearCow, classify("minecraft:entity.cow.ambient", SoundSource.NEUTRAL).orElseThrow().associatedEntity());
        assertEquals(zombie, classify("minecraft:entity.cow.step", SoundSource.NEUTRAL).orElseThrow().associatedEntity());

        final Creeper creeper = at(new Creeper(UUID.randomUUID()), -6);
        final SoundEchoClassifier.Classification primed = classify("minecraft:entity.creeper.primed", SoundSource.HOSTILE).orElseThrow();
        assertEquals(EchoPulseCategory.CREEPER, primed.category());
        assertEquals(creeper, primed.associatedEntity());
        // The creeper is in reach at 6 blocks but not at 7, so the reach is at least 6 and under
        // 7.
        creeper.setPos(-7, 64, 0);
        assertEquals(Optional.empty(), classify("minecraft:entity.creeper.primed", SoundSource.HOSTILE));
    }

    @Test
    void theDeduplicatorCoalescesRepeatsAndSourcesAndForgetsOldEntries() {
        final SoundDeduplicator deduplicator = new SoundDeduplicator();
        final SoundDedupKey explode = SoundDedupKey.of("explode", 10.5, 64, 0, -1);
        // Exact repeat: the same sound in the same 2-block cell within 120 ms, whatever the rule's cooldown.
        assertTrue(deduplicator.accept(explode, EchoPulseCategory.EXPLOSION, 0, 0));
        // 10.5 and 11.9, 64 and 65, and 0 and 1 each fall in the same 2-block cell, so this counts
        // as the same sound. At 120 ms it is accepted again.
        assertFalse(deduplicator.accept(SoundDedupKey.of("explode", 11.9, 65, 1, -1), EchoPulseCategory.EXPLOSION, 0, 119 * MS));
        assertTrue(deduplicator.accept(explode, EchoPulseCategory.EXPLOSION, 0, 120 * MS));
        // Source cooldown: another sound from the same cell and category, but not another category.
        final SoundDedupKey blast = SoundDedupKey.of("blast", 10, 64, 0, -1);
        // The last explosion in this cell was accepted at 120 ms, so with a 350 ms cooldown the
        // blast is refused at 469 ms and accepted at 470.
        assertFalse(deduplicator.accept(blast, EchoPulseCategory.EXPLOSION, 350 * MS, 469 * MS));
        assertTrue(deduplicator.accept(blast, EchoPulseCategory.EXPLOSION, 350 * MS, 470 * MS));
        assertTrue(deduplicator.accept(SoundDedupKey.of("growl", 10, 64, 0, -1), EchoPulseCategory.HOSTILE, 350 * MS, 471 * MS));
        // x 14 falls in cell 7, not the cell 5 of x 10, so it has its own cooldown.
        assertTrue(deduplicator.accept(SoundDedupKey.of("blast", 14, 64, 0, -1), EchoPulseCategory.EXPLOSION, 350 * MS, 471 * MS));
        // An entity's sounds share one cooldown wherever it goes; another entity has its own.
        assertTrue(deduplicator.accept(SoundDedupKey.of("ambient", 0, 64, 0, 7), EchoPulseCategory.HOSTILE, 1000 * MS, 0));
        // Entity 7's hurt sound plays 20 blocks from its ambient sound but 999 ms later, 1 ms
        // short of the 1000 ms cooldown.
        assertFalse(deduplicator.accept(SoundDedupKey.of("hurt", 20, 64, 0, 7), EchoPulseCategory.HOSTILE, 1000 * MS, 999 * MS));
        assertTrue(deduplicator.accept(SoundDedupKey.of("hurt", 0, 64, 0, 8), EchoPulseCategory.HOSTILE, 1000 * MS, 999 * MS));

        // Three hundred entity footsteps, all at 1000 ms.
        for (int entity = 100; entity < 400; entity++) {
            deduplicator.accept(SoundDedupKey.of("step", 0, 64, 0, entity), EchoPulseCategory.FOOTSTEP, 0, 1000 * MS);
        }
        assertEquals(512, deduplicator.trackedEntryCount());
        // Entries over 10 s old are dropped on the next accept past the threshold.
        deduplicator.accept(SoundDedupKey.of("step", 0, 64, 0, 1), EchoPulseCategory.FOOTSTEP, 0, 11_001 * MS);
        // Every earlier entry dates from 1000 ms or before, so at 11 001 ms all are over 10 s old
        // and only what this accept recorded remains.
        assertEquals(2, deduplicator.trackedEntryCount());
    }

    @Test
    void aRelativeSoundSendsNoPulse() {
        final Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = level;
        minecraft.player = new LocalPlayer(UUID.randomUUID());
        final EchoPulseManager pulses = new EchoPulseManager();
        final EchoSoundListener listener = new EchoSoundListener(pulses, classifier);
        // The relative sound at x 5 and the absolute one at x -5 are otherwise alike, so only the
        // relative flag decides which one is missing.
        listener.onSoundStarted(new PlaySoundSourceEvent(explosion(true, 5)));
        listener.onSoundStarted(new PlaySoundSourceEvent(explosion(false, -5)));
        listener.onClientTick(new ClientTickEvent.Pre());
        assertEquals(List.of(new Vec3(-5, 64, 0).toString()), pulses.activePulses().stream().map(pulse -> pulse.origin().toString()).toList());
    }

    /**
     * A SoundInstance that reports a generic explosion from the block source at (x, 64, 0), volume
     * 1, with the given relative flag.
     */
    private static SoundInstance explosion(boolean relative, double x) {
        return new SoundInstance() {
            public ResourceLocation getLocation() {
                return ResourceLocation.parse("minecraft:entity.generic.explode");
            }

            public SoundSource getSource() {
                return SoundSource.BLOCKS;
            }

            public double getX() {
                return x;
            }

            public double getY() {
                return 64;
            }

            public double getZ() {
                return 0;
            }

            public float getVolume() {
                return 1.0F;
            }

            public boolean isRelative() {
                return relative;
            }
        };
    }
}
