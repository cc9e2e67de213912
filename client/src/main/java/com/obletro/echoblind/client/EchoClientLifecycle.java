/*
 * Clears all client echo state whenever the world context changes or play stops, so that pulses,
 * trails, pending input and microphone state never carry over. Every trigger funnels into
 * resetAll, which clears six components in a fixed sequence. Level unload, logout, player clone,
 * pausing, and opening a pause or death screen reset directly. The client tick also polls for a
 * level switch and for the change into death. It uses lastLevel and deathCleared as edge
 * detectors, so each change resets once rather than on every tick.
 */
package com.obletro.echoblind.client;

import com.obletro.echoblind.client.echo.EchoPulseManager;
import com.obletro.echoblind.client.echo.EntityTrailTracker;
import com.obletro.echoblind.client.echo.PlayerNoiseTracker;
import com.obletro.echoblind.client.input.EchoInputHandler;
import com.obletro.echoblind.client.microphone.MicrophoneEchoController;
import com.obletro.echoblind.client.sound.EchoSoundListener;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPauseChangeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

public final class EchoClientLifecycle {
    private final EchoPulseManager pulseManager;
    private final EchoInputHandler inputHandler;
    private final EchoSoundListener soundListener;
    private final EntityTrailTracker trailTracker;
    private final PlayerNoiseTracker noiseTracker;
    private final MicrophoneEchoController microphoneController;
    /**
     * Level seen on the previous tick; resetting it to null after an unload or logout makes the
     * next tick with a level loaded reset once more and record that level.
     */
    private ClientLevel lastLevel;
    /**
     * True once the reset for the current death has run; cleared again while alive, so each death
     * triggers exactly one reset.
     */
    private boolean deathCleared;

    public EchoClientLifecycle(
            final EchoPulseManager pulseManager,
            final EchoInputHandler inputHandler,
            final EchoSoundListener soundListener,
            final EntityTrailTracker trailTracker,
            final PlayerNoiseTracker noiseTracker,
            final MicrophoneEchoController microphoneController) {
        this.pulseManager = pulseManager;
        this.inputHandler = inputHandler;
        this.soundListener = soundListener;
        this.trailTracker = trailTracker;
        this.noiseTracker = noiseTracker;
        this.microphoneController = microphoneController;
    }

    @SubscribeEvent
    public void onLevelUnload(final LevelEvent.Unload event) {
        // Unload also fires for server-side levels of an integrated server; only client level
        // unloads clear state.
        if (event.getLevel() instanceof ClientLevel) {
            resetAll();
            lastLevel = null;
        }
    }

    @SubscribeEvent
    public void onLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        resetAll();
        lastLevel = null;
    }

    @SubscribeEvent
    public void onPlayerClone(final ClientPlayerNetworkEvent.Clone event) {
        // The local player was replaced, so all cached echo state is reset.
        resetAll();
    }

    @SubscribeEvent
    public void onPauseChanged(final ClientPauseChangeEvent.Post event) {
        // Only entering pause resets; unpausing leaves the already empty state alone.
        if (event.isPaused()) {
            resetAll();
        }
    }

    @SubscribeEvent
    public void onScreenOpening(final ScreenEvent.Opening event) {
        // Any screen opening drops a pending attack press before the pause or death check; the
        // null check guards getNewScreen.
        inputHandler.cancelPendingPress();
        final Screen screen = event.getNewScreen();
        if (screen != null && (screen.isPauseScreen() || screen instanceof DeathScreen)) {
            resetAll();
        }
    }

    @SubscribeEvent
    public void onClientTick(final ClientTickEvent.Post event) {
        final Minecraft minecraft = Minecraft.getInstance();
        // Reference comparison catches any level swap, e.g. lastLevel null and level A loaded
        // resets and records A, then later A to B resets again.
        if (minecraft.level != lastLevel) {
            resetAll();
            lastLevel = minecraft.level;
        }

        // Trace: first dead tick resets and sets deathCleared; later dead ticks do nothing; the
        // first alive tick clears the flag for the next death.
        final boolean dead = minecraft.player != null && minecraft.player.isDeadOrDying();
        if (dead && !deathCleared) {
            resetAll();
            deathCleared = true;
        } else if (!dead) {
            deathCleared = false;
        }

        // A press the handler still tracks while the attack key is no longer held is cancelled,
        // checked every tick.
        if (inputHandler.hasActivePress() && !minecraft.options.keyAttack.isDown()) {
            inputHandler.cancelPendingPress();
        }
    }

    /**
     * Clears the shared pulse manager first, then each component that feeds it.
     */
    private void resetAll() {
        pulseManager.clear();
        inputHandler.reset();
        soundListener.reset();
        trailTracker.clear();
        noiseTracker.reset();
        microphoneController.reset();
    }
}
