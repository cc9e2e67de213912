// Stand-in for NeoForge's event that a sound started playing.
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.bus.api.Event;

public class PlaySoundSourceEvent extends Event {
    private final SoundInstance sound;

    public PlaySoundSourceEvent(SoundInstance sound) {
        this.sound = sound;
    }

    public SoundInstance getSound() {
        return sound;
    }
}
