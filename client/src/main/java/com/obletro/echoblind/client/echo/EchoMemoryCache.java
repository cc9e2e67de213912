/*
 * Keeps a bounded map of faces that pulses revealed, keyed by block position plus side, so each
 * face holds at most one entry. Pulses record surfaces as they discover them. Callers prune
 * expired entries, read the unmodifiable view and ask for each entry's fading alpha. Turning
 * memory off in the config both stops recording and wipes the map on the next prune.
 */
package com.obletro.echoblind.client.echo;

import com.obletro.echoblind.client.config.EchoBlindConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Remembers revealed world faces for a short, fading time after their echo
 * has faded out.
 */
public final class EchoMemoryCache {
    /**
     * Cap on stored faces; beyond it, the least recently touched faces are evicted.
     */
    private static final int MAX_REMEMBERED_FACES = 12_000;

    /**
     * Access order, set by the third argument, moves an entry to the end whenever it is put or
     * read, so iteration starts at the least recently used face.
     */
    private final LinkedHashMap<FaceKey, RememberedSurface> remembered =
        new LinkedHashMap<>(1_024, 0.75F, true);
    private final Collection<RememberedSurface> rememberedView = Collections.unmodifiableCollection(this.remembered.values());

    void record(EchoSurface surface, EchoPulse pulse) {
        if (!EchoBlindConfig.ECHO_MEMORY_ENABLED.getAsBoolean()) return;

        // Time when the wavefront reaches the surface: 10 blocks at 20 blocks per second adds 0.5
        // s, which is 500,000,000 ns, to the pulse start.
        long waveArrival = pulse.startNanos() + (long) (surface.distance()
            / pulse.spec().expansionBlocksPerSecond() * 1_000_000_000.0D);
        // Memory starts once the later of discovery and wavefront arrival has
        // passed and the regular block fade is over.
        long memoryStartsAt = Math.max(surface.discoveredAtNanos(), waveArrival)
            + pulse.spec().blockFadeNanos();
        // The configured duration in milliseconds is converted to nanoseconds.
        long expiresAt = memoryStartsAt + EchoBlindConfig.ECHO_MEMORY_DURATION_MS.getAsInt() * 1_000_000L;
        FaceKey key = new FaceKey(surface.blockPos().asLong(), surface.face());
        // Replaces any earlier entry for the same face, which restarts its memory window.
        this.remembered.put(key, new RememberedSurface(
            surface.blockPos(), surface.face(), surface.material(), memoryStartsAt, expiresAt));

        // Removes entries from the front of the access-ordered map until the size is back within
        // the cap.
        while (this.remembered.size() > MAX_REMEMBERED_FACES) {
            Iterator<Map.Entry<FaceKey, RememberedSurface>> iterator = this.remembered.entrySet().iterator();
            iterator.next();
            iterator.remove();
        }
    }

    public Collection<RememberedSurface> surfaces() {
        return this.rememberedView;
    }

    public void prune(long nowNanos) {
        // With memory disabled, everything is dropped on the next prune.
        if (!EchoBlindConfig.ECHO_MEMORY_ENABLED.getAsBoolean()) {
            this.remembered.clear();
            return;
        }
        this.remembered.values().removeIf(surface -> nowNanos >= surface.expiresAtNanos());
    }

    public void clear() {
        this.remembered.clear();
    }

    public static float alpha(RememberedSurface surface, long nowNanos) {
        if (nowNanos < surface.visibleAtNanos() || nowNanos >= surface.expiresAtNanos()) return 0.0F;
        double duration = surface.expiresAtNanos() - surface.visibleAtNanos();
        double progress = (nowNanos - surface.visibleAtNanos()) / duration;
        // Fade curve with exponent 1.35: halfway through the window the factor is 0.5^1.35, about
        // 0.39 of the configured alpha.
        double fade = Math.pow(1.0D - Math.clamp(progress, 0.0D, 1.0D), 1.35D);
        return (float) (EchoBlindConfig.ECHO_MEMORY_ALPHA.getAsDouble() * fade);
    }

    public record RememberedSurface(
        BlockPos blockPos,
        Direction face,
        EchoMaterial material,
        long visibleAtNanos,
        long expiresAtNanos
    ) {
        public RememberedSurface {
            // Stores an immutable position, so later changes to a mutable BlockPos that was passed
            // in cannot move the entry.
            blockPos = blockPos.immutable();
        }
    }

    private record FaceKey(long blockPos, Direction face) {
    }
}
