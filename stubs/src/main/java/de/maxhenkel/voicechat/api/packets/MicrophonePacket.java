// Stand-in for Simple Voice Chat's API: one packet of a player's Opus-encoded microphone audio.
package de.maxhenkel.voicechat.api.packets;

public final class MicrophonePacket {

    private final byte[] opusEncodedData;

    public MicrophonePacket(byte[] opusEncodedData) {
        this.opusEncodedData = opusEncodedData;
    }

    public byte[] getOpusEncodedData() {
        return opusEncodedData;
    }
}
