// Stand-in for Simple Voice Chat's API: tells the client that its voice chat connection went up or down.
package de.maxhenkel.voicechat.api.events;

public final class ClientVoicechatConnectionEvent implements Event {

    private final boolean connected;

    public ClientVoicechatConnectionEvent(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}
