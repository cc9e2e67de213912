// Stand-in for Simple Voice Chat's API: a microphone packet arriving at the server from a player.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

public final class MicrophonePacketEvent implements Event {

    private final VoicechatConnection senderConnection;
    private final MicrophonePacket packet;

    public MicrophonePacketEvent(VoicechatConnection senderConnection, MicrophonePacket packet) {
        this.senderConnection = senderConnection;
        this.packet = packet;
    }

    public VoicechatConnection getSenderConnection() {
        return senderConnection;
    }

    public MicrophonePacket getPacket() {
        return packet;
    }
}
