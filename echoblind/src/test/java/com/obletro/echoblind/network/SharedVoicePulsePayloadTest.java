/*
 * Checks the voice pulse payload. The stream codec writes 48 bytes that decode to an equal
 * payload, and the constructor clamps radius to 4–24 and loudness to 0–1. A null speaker or a
 * non-finite coordinate is refused, on decode as well.
 */
package com.obletro.echoblind.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.Test;

class SharedVoicePulsePayloadTest
{
    private static final UUID SPEAKER = UUID.fromString("01234567-89ab-cdef-0123-456789abcdef");

    @Test
    void roundTripsThroughTheCodec()
    {
        final SharedVoicePulsePayload sent = new SharedVoicePulsePayload(SPEAKER, 1.5D, 65.62D, -3.25D, 13.5F, 0.42F);
        final RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf();
        SharedVoicePulsePayload.STREAM_CODEC.encode(out, sent);
        final byte[] bytes = out.toByteArray();
        // 48 bytes: 16 for the UUID, 8 for each of three coordinates and 4 for each of radius and
        // loudness.
        assertEquals(48, bytes.length);
        assertEquals(sent, SharedVoicePulsePayload.STREAM_CODEC.decode(RegistryFriendlyByteBuf.wrap(bytes)));
    }

    @Test
    void clampsRadiusAndLoudness()
    {
        assertEquals(24.0F, payload(100.0F, 2.0F).radius());
        assertEquals(1.0F, payload(100.0F, 2.0F).loudness());
        assertEquals(4.0F, payload(1.0F, -1.0F).radius());
        assertEquals(0.0F, payload(1.0F, -1.0F).loudness());
        // Non-finite values fall back to the minimum radius and silence, not to the nearer bound.
        assertEquals(4.0F, payload(Float.POSITIVE_INFINITY, Float.NaN).radius());
        assertEquals(0.0F, payload(Float.POSITIVE_INFINITY, Float.NaN).loudness());
    }

    @Test
    void rejectsNullSpeakerAndNonFinitePositionAlsoFromTheWire()
    {
        assertThrows(IllegalArgumentException.class, () -> new SharedVoicePulsePayload(null, 0, 0, 0, 8, 0.5F));
        assertThrows(IllegalArgumentException.class, () -> new SharedVoicePulsePayload(SPEAKER, 0, Double.POSITIVE_INFINITY, 0, 8, 0.5F));
        // Written by hand in the round-trip layout with only z bad, so the exception shows that
        // decode applies the same position check.
        final RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf();
        wire.writeUUID(SPEAKER);
        wire.writeDouble(0.0D);
        wire.writeDouble(64.0D);
        wire.writeDouble(Double.NaN);
        wire.writeFloat(8.0F);
        wire.writeFloat(0.5F);
        assertThrows(IllegalArgumentException.class, () -> SharedVoicePulsePayload.STREAM_CODEC.decode(wire));
    }

    /**
     * Fixed speaker and position, so only radius and loudness vary.
     */
    private static SharedVoicePulsePayload payload(float radius, float loudness)
    {
        return new SharedVoicePulsePayload(SPEAKER, 0.0D, 64.0D, 0.0D, radius, loudness);
    }
}
