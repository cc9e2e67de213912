/*
 * Keeps up to four active echo pulses on the client, builds them from player block hits, sound
 * events, microphone input and player noise, and spends a per-tick ray budget advancing their
 * scans. Every creation path builds an EchoPulseSpec, wraps it in an EchoPulse that shares one
 * memory cache, and hands it to addPulse. addPulse drops near-duplicates and, when full, evicts
 * the pulse with the lowest admission score. Only admitted pulses get entity discovery and a
 * creation log. onClientTick drops expired pulses and those from another level, prunes the cache,
 * then splits the scan budget among unfinished scans; clear wipes both collections and bumps the
 * session counter.
 */
package com.obletro.echoblind.client.echo;

import com.obletro.echoblind.EchoBlind;
import com.obletro.echoblind.client.config.EchoBlindConfig;
import com.obletro.echoblind.client.input.EchoInputHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.jetbrains.annotations.Nullable;

public final class EchoPulseManager {
    /**
     * Capacity of activePulses. addPulse is the only method that adds, and it removes one pulse
     * first at this size, so the list never grows past it.
     */
    public static final int MAX_ACTIVE_PULSES = 4;
    private static final int INITIAL_MICROPHONE_SCAN_RAYS = 256;
    /**
     * 250 ms. A pulse starting this soon after an active one with the same level, category and
     * source entity can be treated as a duplicate.
     */
    private static final long MERGE_WINDOW_NANOS = 250_000_000L;
    /**
     * Kept squared so distanceToSqr needs no square root: origins within 1.25 blocks (1.5625
     * squared) count as the same spot.
     */
    private static final double MERGE_DISTANCE_SQUARED = 1.25D * 1.25D;

    private final ArrayList<EchoPulse> activePulses = new ArrayList<>(MAX_ACTIVE_PULSES);
    /**
     * Read-only view over activePulses handed out to callers. It follows later additions and
     * removals rather than being a snapshot.
     */
    private final List<EchoPulse> activeView = Collections.unmodifiableList(activePulses);
    /**
     * One cache shared by every pulse built here, pruned each tick and emptied by clear.
     */
    private final EchoMemoryCache memoryCache = new EchoMemoryCache();
    private final AtomicLong sessionGeneration = new AtomicLong();

    /**
     * Unfocused variant: the pulse spreads in all directions from the hit point.
     */
    public void createPlayerPulse(final EchoInputHandler.PendingBlockHit hit, final long nowNanos) {
        createPlayerPulse(hit, nowNanos, false, null);
    }

    public void createPlayerPulse(
            final EchoInputHandler.PendingBlockHit hit,
            final long nowNanos,
            final boolean focused,
            final @Nullable Vec3 focusDirection) {
        final Minecraft minecraft = Minecraft.getInstance();
        // Focus needs a non-zero direction (squared length above 1e-6), a present player and a hit
        // in the current level. Otherwise the pulse silently becomes an all-direction pulse
        // centred on the hit.
        final boolean actuallyFocused = focused && focusDirection != null
                && focusDirection.lengthSqr() > 1.0E-6D
                && minecraft.player != null
                && minecraft.level == hit.level();
        final double radius = actuallyFocused
                ? EchoBlindConfig.FOCUSED_PULSE_RADIUS.getAsDouble()
                : EchoBlindConfig.PLAYER_PULSE_RADIUS.getAsDouble();
        final EchoPulseSpec spec = EchoPulseSpec.player(
                radius,
                millisecondsToNanos(EchoBlindConfig.BLOCK_REVEAL_DURATION_MS.getAsInt()),
                millisecondsToNanos(EchoBlindConfig.ENTITY_REVEAL_DURATION_MS.getAsInt()));
        final var faceNormal = new Vec3(hit.face().getStepX(), hit.face().getStepY(), hit.face().getStepZ());
        final Vec3 origin = actuallyFocused ? minecraft.player.getEyePosition() : hit.location();
        // Unfocused scans start 0.02 blocks out along the face normal, so rays begin just off the
        // struck face instead of on it.
        final Vec3 scanOrigin = actuallyFocused ? origin : hit.location().add(faceNormal.scale(0.02D));
        // Cosine of the cone's half-angle: a configured 60 degrees gives cos(30°) ≈ 0.866. The
        // value -1 is cos(180°), i.e. a full sphere.
        final double cosine = actuallyFocused
                ? Math.cos(Math.toRadians(EchoBlindConfig.FOCUSED_CONE_DEGREES.getAsDouble() * 0.5D))
                : -1.0D;
        final EchoPulse pulse = new EchoPulse(
                hit.level(), origin, scanOrigin, nowNanos,
                EchoPulseCategory.PLAYER, spec, -1, this.memoryCache,
                actuallyFocused ? focusDirection : null, cosine);
        // Seeds the pulse with the struck face before any ray runs; the ray scan itself only
        // advances later in onClientTick.
        pulse.addSurface(
                hit.blockPos(), hit.face(), hit.location(),
                EchoMaterial.classify(hit.level().getBlockState(hit.blockPos()), hit.level(), hit.blockPos()),
                nowNanos);
        // A deduplicated or rejected pulse is simply discarded, with no entity discovery and no
        // log.
        if (addPulse(pulse, nowNanos)) {
            EchoScanner.discoverEntities(pulse, minecraft, null);
            logCreated(pulse);
        }
    }

    public boolean addPulse(final EchoPulse incoming, final long nowNanos) {
        for (final EchoPulse active : this.activePulses) {
            // Example: the same source pulsing again 0.1 s later, one block away (1.0 ≤ 1.5625),
            // matches all five tests and is dropped.
            if (active.level() == incoming.level()
                    && active.category() == incoming.category()
                    && active.sourceEntityId() == incoming.sourceEntityId()
                    && nowNanos - active.startNanos() <= MERGE_WINDOW_NANOS
                    && active.origin().distanceToSqr(incoming.origin()) <= MERGE_DISTANCE_SQUARED) {
                // Drop a near-duplicate of a recent pulse and keep the running one.
                if (EchoBlindConfig.DEBUG_MODE.getAsBoolean()) {
                    EchoBlind.LOGGER.info("[EchoBlind debug] deduplicated pulse type={} origin={}",
                            incoming.category(), incoming.origin());
                }
                return false;
            }
        }

        // At capacity, find the lowest-scoring active pulse. Only a strictly lower score moves
        // evictIndex, so on ties the earliest pulse in the list is evicted.
        if (this.activePulses.size() == MAX_ACTIVE_PULSES) {
            final int incomingScore = admissionScore(incoming.category(), incoming.spec().strength());
            int evictIndex = 0;
            int lowestScore = admissionScore(
                    this.activePulses.getFirst().category(), this.activePulses.getFirst().spec().strength());
            for (int i = 1; i < this.activePulses.size(); i++) {
                final EchoPulse active = this.activePulses.get(i);
                final int score = admissionScore(active.category(), active.spec().strength());
                if (score < lowestScore) {
                    lowestScore = score;
                    evictIndex = i;
                }
            }
            // An incoming pulse that ties the lowest score still gets in and replaces that pulse;
            // only a strictly lower score is rejected.
            if (incomingScore < lowestScore) {
                if (EchoBlindConfig.DEBUG_MODE.getAsBoolean()) {
                    EchoBlind.LOGGER.info("[EchoBlind debug] pulse rejected at capacity type={} strength={}",
                            incoming.category(), incoming.spec().strength());
                }
                return false;
            }
            // Removing before adding keeps the size at MAX_ACTIVE_PULSES.
            this.activePulses.remove(evictIndex);
        }

        this.activePulses.add(incoming);
        return true;
    }

    public boolean createSoundPulse(
            final ClientLevel level,
            final Vec3 origin,
            final EchoPulseCategory category,
            final EchoPulseSpec spec,
            final @Nullable Entity associatedSource,
            final long nowNanos) {
        // Scan origin equals the origin, and there is no cone. The source's entity id (-1 when
        // absent) takes part in the duplicate test, and the source itself is passed to discovery.
        final EchoPulse pulse = new EchoPulse(
                level, origin, origin, nowNanos,
                category, spec,
                associatedSource == null ? -1 : associatedSource.getId(),
                this.memoryCache, null, -1.0D);
        if (!addPulse(pulse, nowNanos)) {
            return false;
        }
        EchoScanner.discoverEntities(pulse, Minecraft.getInstance(), associatedSource);
        logCreated(pulse);
        return true;
    }

    public boolean createMicrophonePulse(
            final ClientLevel level,
            final Vec3 origin,
            final double radius,
            final float averageLevel,
            final long nowNanos) {
        final long blockFadeNanos = millisecondsToNanos(
                EchoBlindConfig.BLOCK_REVEAL_DURATION_MS.getAsInt());
        final long entityFadeNanos = millisecondsToNanos(
                EchoBlindConfig.ENTITY_REVEAL_DURATION_MS.getAsInt());
        // Radius is clamped to 4–24, inside the spec's 24 limit. Fades last at least 2.2 s for
        // blocks and 2.0 s for entities, and the pulse expands over 0.72 s. Strength runs from
        // 1.15 to 1.40; an average level of 0.5 gives 1.275.
        final EchoPulseSpec spec = EchoPulseSpec.sound(
                Math.clamp(radius, 4.0D, 24.0D),
                0.72D,
                Math.max(blockFadeNanos, 2_200_000_000L),
                Math.max(entityFadeNanos, 2_000_000_000L),
                1.15F + Math.clamp(averageLevel, 0.0F, 1.0F) * 0.25F);
        final EchoPulse pulse = new EchoPulse(
                level, origin, origin, nowNanos,
                EchoPulseCategory.MICROPHONE, spec, -1, this.memoryCache,
                null, -1.0D);
        if (!addPulse(pulse, nowNanos)) {
            return false;
        }

        final Minecraft minecraft = Minecraft.getInstance();
        EchoScanner.discoverEntities(pulse, minecraft, null);
        // Scan a first batch of rays now; the rest completes over later client ticks.
        EchoScanner.scan(pulse, minecraft, INITIAL_MICROPHONE_SCAN_RAYS);
        logCreated(pulse);
        return true;
    }

    public boolean createPlayerNoisePulse(
            final ClientLevel level, final Vec3 origin, final double noiseLevel, final long nowNanos) {
        // A noise level of 0–1 maps to a radius of 4–9 blocks; 0.6 gives 7. Strength uses the
        // unclamped noise value: 0.6 gives 0.28 + 0.132 = 0.412.
        final double radius = 4.0D + Math.clamp(noiseLevel, 0.0D, 1.0D) * 5.0D;
        final EchoPulseSpec spec = EchoPulseSpec.sound(
                radius, 0.55D, 650_000_000L, 700_000_000L, 0.28F + (float) noiseLevel * 0.22F);
        return createSoundPulse(level, origin, EchoPulseCategory.FOOTSTEP, spec, null, nowNanos);
    }

    @SubscribeEvent
    public void onClientTick(final ClientTickEvent.Post event) {
        final Minecraft minecraft = Minecraft.getInstance();
        final long now = System.nanoTime();
        // This runs before the early return, so when the level changes or becomes null, every
        // pulse tied to the old level is removed.
        this.activePulses.removeIf(pulse -> pulse.isExpired(now) || minecraft.level != pulse.level());
        this.memoryCache.prune(now);

        if (this.activePulses.isEmpty() || minecraft.level == null || minecraft.player == null) {
            return;
        }
        // Counts unfinished scans so the budget can be split evenly among them.
        int unfinished = 0;
        for (final EchoPulse pulse : this.activePulses) {
            if (!pulse.scanJob().complete()) {
                unfinished++;
            }
        }

        int remaining = EchoBlindConfig.SCAN_BUDGET_PER_TICK.getAsInt();
        for (final EchoPulse pulse : this.activePulses) {
            if (remaining <= 0 || pulse.scanJob().complete()) {
                continue;
            }
            // Each unfinished pulse gets an equal share of what is left, with a minimum of 1.
            // Example: budget 900 and 3 unfinished gives 300 each; if the first uses only 100, the
            // next gets 800 / 2 = 400.
            final int allocation = Math.max(1, remaining / Math.max(1, unfinished));
            remaining -= EchoScanner.scan(pulse, minecraft, allocation);
            // markCompletionReported is evaluated first, so the once-only flag is set even when
            // debug logging is off.
            if (pulse.scanJob().markCompletionReported() && EchoBlindConfig.DEBUG_MODE.getAsBoolean()) {
                EchoBlind.LOGGER.info(
                        "[EchoBlind debug] scan complete type={} origin={} faces={} entities={} durationMs={}",
                        pulse.category(), pulse.origin(), pulse.surfaces().size(), pulse.entities().size(),
                        String.format(Locale.ROOT, "%.2f", pulse.scanDurationMilliseconds()));
            }
            // Shrinks the divisor so later pulses share whatever this one left unused.
            unfinished--;
        }
    }

    @SuppressWarnings("ReturnOfCollection")
    public List<EchoPulse> activePulses() {
        return activeView;
    }

    public EchoMemoryCache memory() {
        return memoryCache;
    }

    /**
     * Bumping the generation lets holders of an earlier sessionGeneration value see that the state
     * was reset.
     */
    public void clear() {
        this.activePulses.clear();
        this.memoryCache.clear();
        this.sessionGeneration.incrementAndGet();
    }

    public long sessionGeneration() {
        return this.sessionGeneration.get();
    }

    /**
     * addPulse compares these scores; the lowest is evicted first, and an incoming score below
     * every active one is refused.
     */
    static int admissionScore(final EchoPulseCategory category, final float strength) {
        return PulseAdmission.score(category, strength);
    }

    /**
     * The long literal makes the multiplication 64-bit: 3000 ms gives 3,000,000,000 ns, which
     * would overflow an int.
     */
    private static long millisecondsToNanos(final int milliseconds) {
        return milliseconds * 1_000_000L;
    }

    /**
     * Counts at creation include anything already added, such as the player pulse's seeded face
     * and the entities just discovered.
     */
    private static void logCreated(final EchoPulse pulse) {
        if (EchoBlindConfig.DEBUG_MODE.getAsBoolean()) {
            EchoBlind.LOGGER.info(
                    "[EchoBlind debug] pulse created type={} origin={} radius={} cachedFaces={} cachedEntities={}",
                    pulse.category(), pulse.origin(), pulse.spec().maximumRadius(),
                    pulse.surfaces().size(), pulse.entities().size());
        }
    }
}
