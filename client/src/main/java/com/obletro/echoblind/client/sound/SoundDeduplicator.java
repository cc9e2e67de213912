/*
 * Decides whether a classified sound may produce a pulse by checking two timestamp maps in turn.
 * The exact map is keyed by sound id, 2-block cell and entity id and uses a fixed 120 ms debounce.
 * The source map is keyed by category plus either the entity id or the cell, and uses the cooldown
 * the caller supplies. Timestamps are written only when both checks pass. Once the two maps
 * together exceed 384 entries, expired entries are pruned, and if more than 512 remain, entries
 * are evicted in insertion order.
 */
package com.obletro.echoblind.client.sound;

import com.obletro.echoblind.client.echo.EchoPulseCategory;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Coalesces both exact repeats and fast creature action changes around the same source.
 *
 * <p>State is bounded by both age and size.</p>
 */
public final class SoundDeduplicator {
    /**
     * A sound at 1.00 s repeated at 1.10 s is rejected (100 ms < 120 ms); repeated at 1.12 s it is
     * accepted.
     */
    private static final long EXACT_DEBOUNCE_NANOS = 120_000_000L;
    private static final long RETENTION_NANOS = 10_000_000_000L;
    private static final int MAX_TRACKED_ENTRIES = 512;

    /**
     * LinkedHashMap keeps insertion order, which removeOldest relies on; putting an existing key
     * again updates its time without moving it.
     */
    private final Map<SoundDedupKey, Long> exactTimes = new LinkedHashMap<>();
    private final Map<SourceKey, Long> sourceTimes = new LinkedHashMap<>();

    /**
     * Records an accepted sound if both the exact key and source cooldown are clear.
     */
    public boolean accept(SoundDedupKey exactKey, EchoPulseCategory category, long sourceCooldownNanos, long nowNanos) {
        Long exactLast = exactTimes.get(exactKey);
        if (insideCooldown(exactLast, nowNanos, EXACT_DEBOUNCE_NANOS)) {
            return false;
        }

        SourceKey sourceKey = SourceKey.of(category, exactKey);
        Long sourceLast = sourceTimes.get(sourceKey);
        // For entity-keyed sources this spans different sound ids, so a mob's hurt call followed
        // by an ambient call inside the rule cooldown is coalesced.
        if (insideCooldown(sourceLast, nowNanos, sourceCooldownNanos)) {
            return false;
        }

        // Writing only after both checks pass means rejected repeats never extend a cooldown.
        exactTimes.put(exactKey, nowNanos);
        sourceTimes.put(sourceKey, nowNanos);
        // Cleanup starts above 384 combined entries (3/4 of 512) instead of running on every
        // accepted sound.
        if (exactTimes.size() + sourceTimes.size() > MAX_TRACKED_ENTRIES * 3 / 4) {
            prune(nowNanos);
            trimToBound();
        }
        return true;
    }

    public void clear() {
        exactTimes.clear();
        sourceTimes.clear();
    }

    void prune(long nowNanos) {
        pruneMap(exactTimes, nowNanos);
        pruneMap(sourceTimes, nowNanos);
    }

    private static <K> void pruneMap(Map<K, Long> map, long nowNanos) {
        Iterator<Map.Entry<K, Long>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            long timestamp = iterator.next().getValue();
            // Timestamps later than now are dropped, as well as those more than 10 s old.
            if (nowNanos < timestamp || nowNanos - timestamp > RETENTION_NANOS) {
                iterator.remove();
            }
        }
    }

    private static boolean insideCooldown(Long last, long nowNanos, long cooldownNanos) {
        // A missing entry, or a stored time later than now, counts as outside the cooldown.
        return last != null && nowNanos >= last && nowNanos - last < cooldownNanos;
    }

    private void trimToBound() {
        while (exactTimes.size() + sourceTimes.size() > MAX_TRACKED_ENTRIES) {
            // Evicts from whichever map is larger, the exact map on ties, until the combined count
            // is at most 512.
            if (exactTimes.size() >= sourceTimes.size()) {
                removeOldest(exactTimes);
            } else {
                removeOldest(sourceTimes);
            }
        }
    }

    private static <K> void removeOldest(Map<K, Long> map) {
        Iterator<K> iterator = map.keySet().iterator();
        if (iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }

    private record SourceKey(EchoPulseCategory category, int cellX, int cellY, int cellZ, int entityId) {
        /**
         * With an entity id of 0 or more the cell is zeroed, so the cooldown follows the entity
         * wherever it moves; with -1 the key is category plus cell.
         */
        static SourceKey of(EchoPulseCategory category, SoundDedupKey exactKey) {
            int entityId = exactKey.entityId();
            return new SourceKey(category,
                    entityId >= 0 ? 0 : exactKey.cellX(),
                    entityId >= 0 ? 0 : exactKey.cellY(),
                    entityId >= 0 ? 0 : exactKey.cellZ(),
                    entityId);
        }
    }

    int trackedEntryCount() {
        return exactTimes.size() + sourceTimes.size();
    }
}
