// Stand-in for Simple Voice Chat's API: the marker shared by every voice chat event.
package de.maxhenkel.voicechat.api.events;

public interface Event {
}
