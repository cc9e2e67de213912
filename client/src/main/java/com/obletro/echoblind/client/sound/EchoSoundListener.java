/*
 * Turns sound starts into echo pulses in two stages: the sound-event handler only timestamps each
 * sound, tags it with the pulse manager's current session generation and enqueues it, and the
 * client-tick handler drains the queue later. For each drained sound the tick handler runs a fixed
 * sequence of checks. It drops stale entries, snapshots and validates the sound's fields, and
 * skips anything beyond 96 blocks. It then asks SoundEchoClassifier for a preset, checks that
 * category's config switch, passes the sound through SoundDeduplicator, and hands a spec with the
 * configured fade times to EchoPulseManager. The bounded queue and the volatile accept deadline
 * are the state shared by the two handlers, and reset() moves that deadline forward and empties
 * both the queue and the deduplicator.
 */
package com.obletro.echoblind.client.sound;

import com.obletro.echoblind.EchoBlind;
import com.obletro.echoblind.client.config.EchoBlindConfig;
import com.obletro.echoblind.client.echo.EchoPulseCategory;
import com.obletro.echoblind.client.echo.EchoPulseManager;
import com.obletro.echoblind.client.echo.EchoPulseSpec;

import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;

/**
 * Converts Minecraft sound starts into bounded sonar pulses.
 *
 * <p>The sound-play event does no matching or classification. Accepted sounds
 * are queued with a cap, then snapshotted, classified and coalesced on the
 * following client ticks. A queue overflow drops sounds rather than allowing
 * unbounded work at the center of an explosion or combat exchange.</p>
 */
public final class EchoSoundListener {
    /**
     * Capacity of the pending queue; once 128 sounds are waiting, further offers are rejected and
     * those sounds are lost rather than blocked on.
     */
    private static final int MAX_QUEUED_SOUNDS = 128;
    /**
     * Drain limit per tick; anything past 32 stays queued for later ticks, so a burst of 100
     * sounds takes four ticks (32, 32, 32, 4) to clear.
     */
    private static final int MAX_SOUNDS_PER_TICK = 32;
    /**
     * Grace window after reset(), 250 ms in nanoseconds, during which new sounds are refused and
     * older queued ones are skipped.
     */
    private static final long RESET_GRACE_NANOS = 250_000_000L;

    private final EchoPulseManager pulseManager;
    private final SoundEchoClassifier classifier;
    private final SoundDeduplicator deduplicator = new SoundDeduplicator();
    /**
     * Bounded thread-safe queue shared by the sound handler, which only offers, and the tick
     * handler, which polls and clears.
     */
    private final ArrayBlockingQueue<QueuedSound> pendingSounds = new ArrayBlockingQueue<>(MAX_QUEUED_SOUNDS);
    /**
     * System.nanoTime() deadline written by reset(); volatile so both handlers see the value
     * reset() last wrote.
     */
    private volatile long acceptSoundsAfterNanos;

    /**
     * Creates the listener for the given pulse manager and classifier.
     */
    public EchoSoundListener(EchoPulseManager pulseManager, SoundEchoClassifier classifier) {
        this.pulseManager = pulseManager;
        this.classifier = classifier;
    }

    /**
     * The generation is captured at start time, so a sound from an earlier session is discarded at
     * drain time even if it is still queued.
     */
    @SubscribeEvent
    public void onSoundStarted(PlaySoundSourceEvent event) {
        SoundInstance sound = event.getSound();
        long now = System.nanoTime();
        long sessionGeneration = pulseManager.sessionGeneration();
        // A null sound, or one arriving before the grace deadline, is ignored without being
        // queued.
        if (sound == null || now < acceptSoundsAfterNanos) {
            return;
        }
        // Offer is deliberately O(1) and discards during bursts, keeping the
        // Sound Engine callback free of registry work, distance checks and rule loops.
        pendingSounds.offer(new QueuedSound(sound, sessionGeneration, now));
    }

    /**
     * Entries skipped by any check below still count toward the per-tick limit, because the loop
     * counter advances on every continue.
     */
    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level or player there is nowhere to place pulses, so pending sounds are
        // discarded rather than replayed when a world loads.
        if (minecraft.level == null || minecraft.player == null) {
            clearQueuedSounds();
            return;
        }

        // Disabling environmental pulses also empties the queue, so turning them back on does not
        // flush an old backlog.
        if (!EchoBlindConfig.ENVIRONMENTAL_SOUND_PULSES_ENABLED.getAsBoolean()) {
            clearQueuedSounds();
            return;
        }

        for (int processed = 0; processed < MAX_SOUNDS_PER_TICK; processed++) {
            QueuedSound queuedSound = pendingSounds.poll();
            if (queuedSound == null) {
                return;
            }
            // Entries queued before the latest reset deadline, or tagged with an older session
            // generation, belong to a previous session and are dropped.
            if (queuedSound.queuedAtNanos() < acceptSoundsAfterNanos
                    || queuedSound.sessionGeneration() != pulseManager.sessionGeneration()) {
                continue;
            }

            SoundSnapshot sound = snapshotOnClientThread(queuedSound);
            if (sound == null) {
                continue;
            }

            // Squared distance avoids a square root; the limit is 9216, so a sound 97 blocks away
            // (9409) is skipped before the classifier's entity lookup runs.
            double distanceSquared = minecraft.player.position().distanceToSqr(sound.position());
            if (distanceSquared > 96.0 * 96.0) {
                continue;
            }

            Optional<SoundEchoClassifier.Classification> match = classifier.classify(minecraft.level, sound);
            if (match.isEmpty()) {
                continue;
            }

            SoundEchoClassifier.Classification classification = match.get();
            // The config switch is checked after classification because the category is known only
            // once a rule matches.
            if (!isCategoryEnabled(classification.category())) {
                continue;
            }

            long nowNanos = System.nanoTime();
            // -1 marks a sound with no associated entity, which makes the deduplicator key the
            // source cooldown by position cell instead of by entity.
            int entityId = classification.associatedEntity() == null ? -1
                    : classification.associatedEntity().getId();
            SoundDedupKey dedupKey = SoundDedupKey.of(sound.id().toString(), sound.x(), sound.y(), sound.z(), entityId);
            if (!deduplicator.accept(dedupKey, classification.category(), classification.sourceCooldownNanos(), nowNanos)) {
                if (EchoBlindConfig.DEBUG_MODE.getAsBoolean()) {
                    EchoBlind.LOGGER.info("[EchoBlind debug] repeated sound deduplicated=true id={} origin=({}, {}, {}) entityId={}",
                            sound.id(), sound.x(), sound.y(), sound.z(), entityId);
                }
                continue;
            }

            // Configured reveal durations, in milliseconds, are converted and passed into the spec
            // through withFadeDurations.
            long blockFadeNanos = millisecondsToNanos(EchoBlindConfig.BLOCK_REVEAL_DURATION_MS.getAsInt());
            long entityFadeNanos = millisecondsToNanos(EchoBlindConfig.ENTITY_REVEAL_DURATION_MS.getAsInt());
            // Creeper pulses keep the entity fade at least 2 s: a 1500 ms setting becomes
            // 2_000_000_000 ns, while 3000 ms stays 3_000_000_000 ns.
            if (classification.category() == EchoPulseCategory.CREEPER) {
                entityFadeNanos = Math.max(entityFadeNanos, 2_000_000_000L);
            }
            EchoPulseSpec spec = classification.spec().withFadeDurations(blockFadeNanos, entityFadeNanos);
            pulseManager.createSoundPulse(
                    minecraft.level,
                    sound.position(),
                    classification.category(),
                    spec,
                    classification.associatedEntity(),
                    nowNanos);
        }
    }

    /**
     * Nothing from before the reset can become a pulse or suppress a later one, because both
     * queued sounds and dedup history are dropped.
     */
    public void reset() {
        acceptSoundsAfterNanos = System.nanoTime() + RESET_GRACE_NANOS;
        clearQueuedSounds();
        deduplicator.clear();
    }

    private void clearQueuedSounds() {
        pendingSounds.clear();
    }

    /**
     * Copies the sound fields needed for classification. Returns null for sounds
     * that should not produce a pulse: this mod's own sounds, music, records,
     * relative or near-silent sounds, and non-finite positions or volumes.
     */
    private static SoundSnapshot snapshotOnClientThread(QueuedSound queuedSound) {
        SoundInstance sound = queuedSound.sound();
        ResourceLocation id = sound.getLocation();
        SoundSource source = sound.getSource();
        double x = sound.getX();
        double y = sound.getY();
        double z = sound.getZ();
        float volume = sound.getVolume();
        // NaN volume fails the <= test, so the isFinite check is what rejects it; a volume of
        // exactly 0.01 is rejected too.
        if (id == null
                || id.getNamespace().equals(EchoBlind.MOD_ID)
                || source == SoundSource.MUSIC
                || source == SoundSource.RECORDS
                || sound.isRelative()
                || volume <= 0.01f
                || !Float.isFinite(volume)
                || !Double.isFinite(x)
                || !Double.isFinite(y)
                || !Double.isFinite(z)) {
            return null;
        }
        return new SoundSnapshot(id, x, y, z, volume, source, queuedSound.sessionGeneration());
    }

    /**
     * PLAYER and MICROPHONE pulses have no config switch and cannot be turned off here.
     */
    private static boolean isCategoryEnabled(EchoPulseCategory category) {
        return switch (category) {
            case CREEPER, HOSTILE -> EchoBlindConfig.HOSTILE_SOUNDS_ENABLED.getAsBoolean();
            case PASSIVE -> EchoBlindConfig.ANIMAL_SOUNDS_ENABLED.getAsBoolean();
            case EXPLOSION -> EchoBlindConfig.EXPLOSION_PULSES_ENABLED.getAsBoolean();
            case FOOTSTEP -> EchoBlindConfig.FOOTSTEP_PULSES_ENABLED.getAsBoolean();
            case PLAYER, MICROPHONE -> true;
        };
    }

    private static long millisecondsToNanos(int milliseconds) {
        // The long literal widens the multiply so large values cannot overflow int. For example,
        // 1500 ms gives 1_500_000_000 ns.
        return milliseconds * 1_000_000L;
    }

    /**
     * Holds the live SoundInstance only until the tick handler copies what it needs into a
     * SoundSnapshot.
     */
    private record QueuedSound(SoundInstance sound, long sessionGeneration, long queuedAtNanos) {
    }
}
