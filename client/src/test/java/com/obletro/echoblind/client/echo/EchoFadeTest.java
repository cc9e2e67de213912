/*
 * Checks the timing of one echo in nanoseconds from a pulse start of zero. PulseEnvelope turns a
 * face's distance, the wave speed and the fade length into a brightness. EchoPulse.addSurface
 * passes each found face to an EchoMemoryCache, which shows a dimmer afterimage of it later and
 * prunes it once it expires.
 */
package com.obletro.echoblind.client.echo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obletro.echoblind.client.config.EchoBlindConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class EchoFadeTest {
    /**
     * Nanoseconds in a millisecond; every time below is a multiple of it.
     */
    private static final long MS = 1_000_000L;

    @Test
    void aFaceLightsWhenTheWaveArrivesPeaksAtTheFrontAndFadesOut() {
        // 10 blocks at 20 blocks a second arrive after 500 ms; the fade lasts 1000 ms.
        assertEquals(0.0F, PulseEnvelope.alpha(499 * MS, 0, 10, 20, 1_000 * MS, 0.8F));
        assertEquals(0.8F, PulseEnvelope.alpha(500 * MS, 0, 10, 20, 1_000 * MS, 0.8F), 1.0E-6F);
        // Strength above 1 is capped, so the peak reads 1.0 rather than 3.0.
        assertEquals(1.0F, PulseEnvelope.alpha(500 * MS, 0, 10, 20, 1_000 * MS, 3.0F));
        // Past the 140 ms front only 35% of the fading trail remains: 0.35 * (1 - 0.5) at 1000 ms.
        assertEquals(0.175F, PulseEnvelope.alpha(1_000 * MS, 0, 10, 20, 1_000 * MS, 1.0F), 1.0E-6F);
        // At 1500 ms, which is the 500 ms arrival plus the whole 1000 ms fade, nothing is left.
        assertEquals(0.0F, PulseEnvelope.alpha(1_500 * MS, 0, 10, 20, 1_000 * MS, 1.0F));
        // A face found after the wave passed it lights at its discovery instead.
        assertEquals(0.0F, PulseEnvelope.alphaAfterDiscovery(600 * MS, 0, 10, 20, 1_000 * MS, 1.0F, 700 * MS));
        assertEquals(1.0F, PulseEnvelope.alphaAfterDiscovery(700 * MS, 0, 10, 20, 1_000 * MS, 1.0F, 700 * MS), 1.0E-6F);
        // Radius is speed times elapsed time: 20 blocks/s × 0.25 s = 5. After 5 s it would be 100
        // but stops at the 16-block limit.
        assertEquals(5.0D, PulseEnvelope.waveRadius(250 * MS, 0, 20, 16), 1.0E-9D);
        assertEquals(16.0D, PulseEnvelope.waveRadius(5_000 * MS, 0, 20, 16), 1.0E-9D);
    }

    @Test
    void aRememberedFaceShowsAfterItsEchoFadesAndThenFadesAway() {
        final EchoMemoryCache memory = new EchoMemoryCache();
        final EchoPulse pulse = new EchoPulse(new ClientLevel(), Vec3.ZERO, Vec3.ZERO, 0L, EchoPulseCategory.PLAYER,
                EchoPulseSpec.sound(16, 0.8, 1_500 * MS, 1_500 * MS, 1.0F), -1, memory, null, -1.0D);
        // 10 blocks at 20 blocks a second: the wave arrives at 500 ms, after the face was found at 100 ms.
        pulse.addSurface(new BlockPos(10, 0, 0), Direction.WEST, new Vec3(10, 0, 0), EchoMaterial.STONE, 100 * MS);
        final EchoMemoryCache.RememberedSurface face = memory.surfaces().iterator().next();
        // The afterimage waits until the echo has faded: the 500 ms arrival plus the spec's 1500
        // ms gives 2000 ms.
        assertEquals(2_000 * MS, face.visibleAtNanos());
        assertEquals(8_000 * MS, face.expiresAtNanos());
        assertEquals(0.0F, EchoMemoryCache.alpha(face, 1_999 * MS));
        assertEquals(0.14F, EchoMemoryCache.alpha(face, 2_000 * MS), 1.0E-6F);
        // Between 2000 and 8000 ms the alpha is 0.14 times the remaining fraction raised to 1.35;
        // at 5000 ms half of the 6000 ms span remains.
        assertEquals(0.14F * Math.pow(0.5D, 1.35D), EchoMemoryCache.alpha(face, 5_000 * MS), 1.0E-6F);
        assertEquals(0.0F, EchoMemoryCache.alpha(face, 8_000 * MS));
        memory.prune(7_999 * MS);
        assertEquals(1, memory.surfaces().size());
        // A face is pruned at its expiry time exactly, and not one nanosecond before.
        memory.prune(8_000 * MS);
        assertTrue(memory.surfaces().isEmpty());

        // With memory turned off, addSurface records nothing in the cache.
        EchoBlindConfig.ECHO_MEMORY_ENABLED.set(false);
        pulse.addSurface(new BlockPos(10, 1, 0), Direction.WEST, new Vec3(10, 1, 0), EchoMaterial.STONE, 100 * MS);
        assertTrue(memory.surfaces().isEmpty());
        EchoBlindConfig.ECHO_MEMORY_ENABLED.set(true);
    }
}
