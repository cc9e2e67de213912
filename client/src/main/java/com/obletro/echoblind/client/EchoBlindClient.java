/*
 * Client-only entry point that builds the echo systems once and wires them together. A single
 * EchoPulseManager is created and passed to the network payload handlers, trail tracker, noise
 * tracker, microphone controller, input handler, sound listener and world renderer, so they all
 * read and write the same pulse state. Key mappings and payload registration are attached to the
 * mod event bus. The runtime components are registered on the NeoForge game bus, and
 * EchoClientLifecycle receives the stateful ones so it can reset them together.
 */
package com.obletro.echoblind.client;

import com.obletro.echoblind.EchoBlind;
import com.obletro.echoblind.client.command.EchoBlindCommands;
import com.obletro.echoblind.client.config.EchoBlindConfig;
import com.obletro.echoblind.client.debug.EchoDebugOverlay;
import com.obletro.echoblind.client.debug.EchoStatusOverlay;
import com.obletro.echoblind.client.echo.EchoPulseManager;
import com.obletro.echoblind.client.echo.EntityTrailTracker;
import com.obletro.echoblind.client.echo.PlayerNoiseTracker;
import com.obletro.echoblind.client.input.EchoInputHandler;
import com.obletro.echoblind.client.input.EchoKeyMappings;
import com.obletro.echoblind.client.microphone.MicrophoneEchoController;
import com.obletro.echoblind.client.network.EchoBlindClientNetwork;
import com.obletro.echoblind.client.render.BlindnessRenderer;
import com.obletro.echoblind.client.render.EchoWorldRenderer;
import com.obletro.echoblind.client.sound.EchoSoundListener;
import com.obletro.echoblind.client.sound.SoundEchoClassifier;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * With dist set to CLIENT, NeoForge constructs this class only on the physical client, so
 * client-only classes can be referenced here.
 */
@Mod(value = EchoBlind.MOD_ID, dist = Dist.CLIENT)
public final class EchoBlindClient {
    public EchoBlindClient(final IEventBus modBus, final ModContainer container) {
        modBus.addListener(EchoKeyMappings::register);
        container.registerConfig(ModConfig.Type.CLIENT, EchoBlindConfig.SPEC, "echoblind-client.toml");
        // Exposes NeoForge's stock configuration screen for this mod, which edits the CLIENT spec
        // registered on the previous line.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);

        final var pulseManager = new EchoPulseManager();
        // The lambda captures pulseManager and runs later, when the mod bus fires payload
        // registration, so server payloads feed the same manager as the local components.
        modBus.addListener((final RegisterPayloadHandlersEvent event) -> EchoBlindClientNetwork.registerPayloads(event, pulseManager));
        final var trailTracker = new EntityTrailTracker(pulseManager);
        final var noiseTracker = new PlayerNoiseTracker(pulseManager);
        final var microphoneController = new MicrophoneEchoController(pulseManager);
        final var inputHandler = new EchoInputHandler(pulseManager);
        // The classifier is created here and held only by the listener.
        final var soundListener = new EchoSoundListener(pulseManager, new SoundEchoClassifier());

        NeoForge.EVENT_BUS.register(pulseManager);
        NeoForge.EVENT_BUS.register(trailTracker);
        NeoForge.EVENT_BUS.register(noiseTracker);
        NeoForge.EVENT_BUS.register(microphoneController);
        // BlindnessRenderer is the registered subscriber; the world renderer it wraps draws from
        // the shared pulse manager and trail tracker.
        NeoForge.EVENT_BUS.register(new BlindnessRenderer(new EchoWorldRenderer(pulseManager, trailTracker)));
        NeoForge.EVENT_BUS.register(inputHandler);
        NeoForge.EVENT_BUS.register(soundListener);
        // Gets every stateful component built above, except the renderers and overlays, so they
        // can be cleared as one unit.
        NeoForge.EVENT_BUS.register(new EchoClientLifecycle(
                pulseManager,
                inputHandler,
                soundListener,
                trailTracker,
                noiseTracker,
                microphoneController));
        NeoForge.EVENT_BUS.register(new EchoDebugOverlay(pulseManager));
        NeoForge.EVENT_BUS.register(new EchoStatusOverlay(microphoneController));
        NeoForge.EVENT_BUS.register(new EchoBlindCommands());
        EchoBlind.LOGGER.info("EchoBlind client entry point loaded");
    }
}
