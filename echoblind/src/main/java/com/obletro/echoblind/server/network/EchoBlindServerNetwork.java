/*
 * Registers the shared pulse payload as an optional clientbound channel, so players without the
 * mod can still connect. The server never receives this payload, so its handler does nothing.
 */
package com.obletro.echoblind.server.network;

import com.obletro.echoblind.network.SharedVoicePulsePayload;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class EchoBlindServerNetwork
{
    private EchoBlindServerNetwork()
    {
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event)
    {
        final PayloadRegistrar registrar = event.registrar(SharedVoicePulsePayload.PROTOCOL_VERSION).optional();
        registrar.playToClient(
                SharedVoicePulsePayload.TYPE,
                SharedVoicePulsePayload.STREAM_CODEC,
                (ignoredPayload, ignoredContext)
                        -> {
                });
    }
}
