/*
 * Listens to voice-chat microphone packets on the server and turns each speaker's stream into at
 * most one pulse per phrase. It sends that pulse to nearby players whose clients have the payload
 * channel. Each packet is decoded with the speaker's own Opus decoder, reduced to RMS and passed
 * to that speaker's phrase detector. A detection becomes a loudness and a radius, and the
 * broadcast is handed to the server thread. Per-speaker state lives in a concurrent map keyed by
 * UUID. It is created on the first packet and closed on disconnect or when voice chat's server
 * stops.
 */
package com.obletro.echoblind.server.voicechat;

import com.obletro.echoblind.EchoBlind;
import com.obletro.echoblind.common.voicechat.PcmAudioMath;
import com.obletro.echoblind.common.voicechat.VoiceChatPhraseDetector;
import com.obletro.echoblind.network.SharedVoicePulsePayload;
import com.obletro.echoblind.server.config.EchoBlindServerConfig;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

@ForgeVoicechatPlugin
public final class EchoBlindServerVoicechatPlugin implements VoicechatPlugin
{
    /**
     * Fallback frame length, returned by frameDurationNanos only when a frame decodes to no
     * samples.
     */
    private static final long DEFAULT_FRAME_NANOS = 20_000_000L;

    private final Map<UUID, SpeakerState> speakers = new ConcurrentHashMap<>();
    /**
     * Null until initialize runs; onMicrophonePacket drops every packet while it is null.
     */
    private VoicechatApi voicechatApi;

    @Override
    public String getPluginId()
    {
        return EchoBlind.MOD_ID;
    }

    @Override
    public void initialize(VoicechatApi api)
    {
        this.voicechatApi = api;
    }

    @Override
    public void registerEvents(EventRegistration registration)
    {
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophonePacket);
        registration.registerEvent(PlayerDisconnectedEvent.class, event -> removeSpeaker(event.getPlayerUuid()));
        registration.registerEvent(VoicechatServerStoppedEvent.class, event -> closeAll());
    }

    private void onMicrophonePacket(MicrophonePacketEvent event)
    {
        // Returns early when the feature is off, the API is not ready, or the sender is missing or
        // not a ServerPlayer; the last check binds speaker.
        if (!EchoBlindServerConfig.SHARED_VOICE_PULSES_ENABLED.getAsBoolean()
                || this.voicechatApi == null
                || event.getSenderConnection() == null
                || event.getSenderConnection().getPlayer() == null
                || !(event.getSenderConnection().getPlayer().getPlayer() instanceof ServerPlayer speaker))
        {
            return;
        }

        final byte[] encodedAudio = event.getPacket().getOpusEncodedData();
        if (encodedAudio == null || encodedAudio.length == 0)
        {
            return;
        }

        final SpeakerState state;
        try
        {
            // The decoder and detector are created once per UUID, and the config is read only at
            // that moment. If createDecoder throws, no entry is stored and the next packet tries
            // again.
            state = this.speakers.computeIfAbsent(speaker.getUUID(), ignored -> new SpeakerState(
                    this.voicechatApi.createDecoder(),
                    new VoiceChatPhraseDetector(
                            EchoBlindServerConfig.VOICE_ACTIVATION_THRESHOLD.getAsDouble(),
                            EchoBlindServerConfig.MINIMUM_VOICE_MILLIS.getAsInt())));
        }
        catch (RuntimeException exception)
        {
            EchoBlind.LOGGER.warn("Could not create a voice decoder for {}", speaker.getUUID(), exception);
            return;
        }

        final short[] samples;
        try
        {
            // A failed decode drops only this frame and leaves the detector as it was.
            samples = state.decoder().decode(encodedAudio);
        }
        catch (RuntimeException exception)
        {
            EchoBlind.LOGGER.debug("Could not decode a voice frame for {}", speaker.getUUID(), exception);
            return;
        }

        // Arrival time on the server stands in for capture time, so the detector's 120 ms re-arm
        // gap is measured between packet arrivals.
        final VoiceChatPhraseDetector.Detection detection = state.detector()
                .accept(PcmAudioMath.rms(samples), System.nanoTime(), frameDurationNanos(samples));
        if (detection == null)
        {
            return;
        }

        // A floor of 0.12 gives even a barely loud phrase a radius of 8 + 16 * sqrt(0.12), about
        // 13.5, with the default bounds of 8 and 24.
        final float loudness = Math.max(0.12F, detection.loudness());
        final float radius = radiusForLoudness(loudness);
        // For example, a voice-chat distance of 48 and the default cap of 64 limit recipients to
        // 48 blocks.
        final double voiceDistance = Math.min(
                this.voicechatApi.getVoiceChatDistance(),
                EchoBlindServerConfig.MAXIMUM_BROADCAST_DISTANCE.getAsDouble());
        // The eye position is read now, before the hand-off, so the pulse marks where the speaker
        // stood when the phrase was detected.
        final Vec3 origin = speaker.getEyePosition();

        // Sending and walking the player list happen inside the task queued on the server thread.
        speaker.serverLevel().getServer().execute(() -> broadcastPulse(speaker, origin, radius, loudness, voiceDistance));
    }

    private static void broadcastPulse(
            ServerPlayer speaker,
            Vec3 origin,
            float radius,
            float loudness,
            double voiceDistance)
    {
        // The speaker may have left between detection and this task; with a distance of zero or
        // less, nobody can be in range.
        if (speaker.isRemoved() || voiceDistance <= 0.0D)
        {
            return;
        }

        final SharedVoicePulsePayload payload = new SharedVoicePulsePayload(
                speaker.getUUID(),
                origin.x,
                origin.y,
                origin.z,
                radius,
                loudness);
        // Comparing squares avoids a square root for each player, and the negated greater-than
        // keeps players at exactly the limit.
        final double distanceSquared = voiceDistance * voiceDistance;

        for (ServerPlayer recipient : speaker.serverLevel().getServer().getPlayerList().getPlayers())
        {
            // Skips the speaker, players in other levels, players out of range and clients that
            // did not register the optional channel.
            if (recipient != speaker
                    && recipient.serverLevel() == speaker.serverLevel()
                    && !(recipient.distanceToSqr(origin) > distanceSquared)
                    && recipient.connection.hasChannel(SharedVoicePulsePayload.TYPE))
            {
                PacketDistributor.sendToPlayer(recipient, payload);
            }
        }
    }

    private static float radiusForLoudness(float loudness)
    {
        final double minimum = EchoBlindServerConfig.MINIMUM_PULSE_RADIUS.getAsDouble();
        final double maximum = Math.max(minimum, EchoBlindServerConfig.MAXIMUM_PULSE_RADIUS.getAsDouble());
        // The square root favours quiet voices: loudness 0.25 gives 8 + 16 * 0.5 = 16 with the
        // defaults, and 1.0 gives 24.
        return (float) (minimum + (maximum - minimum) * Math.sqrt(Math.clamp(loudness, 0.0F, 1.0F)));
    }

    private static long frameDurationNanos(short[] samples)
    {
        if (samples == null || samples.length == 0)
        {
            return DEFAULT_FRAME_NANOS;
        }
        // Assumes 48 kHz, so 960 samples give 20 ms; the result is then clamped to 1 to 100 ms,
        // the same range the detector uses.
        final long frameNanos = Math.round(samples.length * 1_000_000_000.0D / 48_000.0D);
        return Math.clamp(frameNanos, 1_000_000L, 100_000_000L);
    }

    private void removeSpeaker(UUID playerId)
    {
        // Removing the entry also drops the detector, so the player's next session starts armed
        // and with the current config.
        final SpeakerState removed = this.speakers.remove(playerId);
        if (removed != null)
        {
            removed.decoder().close();
        }
    }

    private void closeAll()
    {
        // Closes each decoder and then empties the map, so later packets build fresh state.
        this.speakers.values().forEach(state -> state.decoder().close());
        this.speakers.clear();
    }

    private record SpeakerState(OpusDecoder decoder, VoiceChatPhraseDetector detector)
    {
    }
}
