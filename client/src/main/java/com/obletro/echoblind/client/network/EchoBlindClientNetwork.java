/*
 * Turns voice pulses sent by the server into local microphone echo pulses. registerPayloads must
 * run during payload registration so the handler can capture the shared EchoPulseManager. Each
 * received payload is dropped when the microphone setting is off or no world and player are
 * loaded. Otherwise it becomes a pulse at the sent position, with the sent radius and loudness.
 */
package com.obletro.echoblind.client.network;

import com.obletro.echoblind.client.config.EchoBlindConfig;
import com.obletro.echoblind.client.echo.EchoPulseManager;
import com.obletro.echoblind.network.SharedVoicePulsePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class EchoBlindClientNetwork {
	private EchoBlindClientNetwork() {
	}

	public static void registerPayloads(final RegisterPayloadHandlersEvent event, final EchoPulseManager pulseManager) {
		// The channel carries the payload's protocol version; optional() lets a connection proceed
		// when the other side has not registered this payload.
		event.registrar(SharedVoicePulsePayload.PROTOCOL_VERSION).optional().playToClient(
				SharedVoicePulsePayload.TYPE,
				SharedVoicePulsePayload.STREAM_CODEC,
				(payload, context) -> handleSharedVoicePulse(payload, pulseManager));
	}

	private static void handleSharedVoicePulse(final SharedVoicePulsePayload payload, final EchoPulseManager pulseManager) {
		final Minecraft minecraft = Minecraft.getInstance();

		if (!EchoBlindConfig.MICROPHONE_ENABLED.getAsBoolean()) {
			return;
		}

		if (minecraft.level == null || minecraft.player == null) {
			return;
		}

		// The local player's own speech is skipped, so only other speakers produce pulses from
		// this payload.
		if (minecraft.player.getUUID().equals(payload.speakerId())) {
			return;
		}

		// The pulse is stamped with System.nanoTime(), the same clock the renderers pass as the
		// current time when fading pulses.
		pulseManager.createMicrophonePulse(
				minecraft.level,
				new Vec3(payload.x(), payload.y(), payload.z()),
				payload.radius(),
				payload.loudness(),
				System.nanoTime());
	}
}
