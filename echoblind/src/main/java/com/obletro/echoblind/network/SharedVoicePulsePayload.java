/*
 * Defines the clientbound packet that tells a player where another player's voice pulse started,
 * how far it reaches and how loud it was. The compact constructor rejects a null speaker or a
 * non-finite position, and clamps radius to 4 to 24 and loudness to 0 to 1. Packets built on the
 * server and packets decoded from the wire therefore hold the same ranges.
 */
package com.obletro.echoblind.network;

import com.obletro.echoblind.EchoBlind;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Carries one voice activation from a speaker to a nearby listener.
 *
 * <p>The payload holds only an identifier, a position and pulse measurements.</p>
 */
public record SharedVoicePulsePayload(
        UUID speakerId,
        double x,
        double y,
        double z,
        float radius,
        float loudness
) implements CustomPacketPayload
{
    public static final String PROTOCOL_VERSION = "1";

    public static final Type<SharedVoicePulsePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(EchoBlind.MOD_ID, "shared_voice_pulse"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SharedVoicePulsePayload> STREAM_CODEC =
            StreamCodec.ofMember(SharedVoicePulsePayload::encode, SharedVoicePulsePayload::decode);

    public SharedVoicePulsePayload
    {
        if (speakerId == null)
        {
            throw new IllegalArgumentException("speakerId must not be null");
        }
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
        {
            throw new IllegalArgumentException("pulse position must be finite");
        }
        // Any non-finite radius becomes 4.0, so +Infinity gives 4.0, not 24.0, while a finite 30.0
        // is clamped to 24.0.
        radius = Math.clamp(Float.isFinite(radius) ? radius : 4.0F, 4.0F, 24.0F);
        loudness = Math.clamp(Float.isFinite(loudness) ? loudness : 0.0F, 0.0F, 1.0F);
    }

    private void encode(RegistryFriendlyByteBuf buffer)
    {
        // The write order here must match the read order in decode: 16 bytes of UUID, three 8-byte
        // doubles and two 4-byte floats, 48 bytes in all.
        buffer.writeUUID(this.speakerId);
        buffer.writeDouble(this.x);
        buffer.writeDouble(this.y);
        buffer.writeDouble(this.z);
        buffer.writeFloat(this.radius);
        buffer.writeFloat(this.loudness);
    }

    private static SharedVoicePulsePayload decode(RegistryFriendlyByteBuf buffer)
    {
        // Decoding goes through the compact constructor, so a received non-finite position throws
        // and an out-of-range radius or loudness is clamped.
        return new SharedVoicePulsePayload(
                buffer.readUUID(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readFloat());
    }

    @Override
    public Type<SharedVoicePulsePayload> type()
    {
        return TYPE;
    }
}
