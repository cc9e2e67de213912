// Stand-in for Simple Voice Chat's API: the voice chat server has stopped.
package de.maxhenkel.voicechat.api.events;

public final class VoicechatServerStoppedEvent implements Event {

    public VoicechatServerStoppedEvent() {
    }
}
