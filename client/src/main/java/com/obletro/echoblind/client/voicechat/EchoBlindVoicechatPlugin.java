/*
 * Registers three client-side Simple Voice Chat event handlers that all feed the static
 * VoiceChatEchoBridge. Connection changes set the bridge's connected flag. Captured microphone
 * audio enters as local frames, and audio received from entities enters as remote frames keyed by
 * speaker. Only the first remote frame of each connection is logged, and that log flag is reset on
 * disconnect.
 */
package com.obletro.echoblind.client.voicechat;

import com.obletro.echoblind.EchoBlind;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

@ForgeVoicechatPlugin
public final class EchoBlindVoicechatPlugin implements VoicechatPlugin {
    /**
     * Guards the one-time remote-audio log; reset to false on disconnect so the next connection
     * logs its first remote frame again.
     */
    private final AtomicBoolean firstRemoteAudioLogged = new AtomicBoolean();

    @Override
    public String getPluginId() {
        return EchoBlind.MOD_ID;
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(
                ClientVoicechatConnectionEvent.class,
                event -> {
                    // A disconnect also empties the bridge's frame queue, because
                    // setConnected(false) calls clearFrames.
                    VoiceChatEchoBridge.setConnected(event.isConnected());
                    if (!event.isConnected()) {
                        this.firstRemoteAudioLogged.set(false);
                    }
                    EchoBlind.LOGGER.info(
                            "Simple Voice Chat connection state: {}",
                            event.isConnected() ? "connected" : "disconnected");
                });
        registration.registerEvent(ClientSoundEvent.class, event ->
                VoiceChatEchoBridge.acceptLocal(event.getRawAudio()));
        registration.registerEvent(ClientReceiveSoundEvent.EntitySound.class, event -> {
            // The entity UUID wins over the channel UUID; if both are null, acceptRemote drops the
            // frame.
            UUID speakerId = VoiceChatEchoBridge.resolveRemoteSpeakerId(event.getId(), event.getEntityId());
            short[] audio = event.getRawAudio();
            VoiceChatEchoBridge.acceptRemote(speakerId, audio);
            // compareAndSet lets only one caller flip the flag, so the log fires once even if
            // events arrive on several threads.
            if (this.firstRemoteAudioLogged.compareAndSet(false, true)) {
                EchoBlind.LOGGER.info(
                        "EchoBlind received remote voice audio: speaker={}, channel={}, samples={}",
                        speakerId,
                        event.getId(),
                        audio == null ? 0 : audio.length);
            }
        });
    }

}
