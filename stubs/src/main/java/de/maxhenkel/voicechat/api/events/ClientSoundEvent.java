// Stand-in for Simple Voice Chat's API: a frame of the client's own microphone audio.
package de.maxhenkel.voicechat.api.events;

public final class ClientSoundEvent implements Event {

    private final short[] rawAudio;

    public ClientSoundEvent(short[] rawAudio) {
        this.rawAudio = rawAudio;
    }

    public short[] getRawAudio() {
        return rawAudio;
    }
}
