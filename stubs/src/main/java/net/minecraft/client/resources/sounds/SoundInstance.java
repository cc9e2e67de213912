// Stand-in for the game's playing sound, as a sound-start event carries it.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    ResourceLocation getLocation();

    SoundSource getSource();

    double getX();

    double getY();

    double getZ();

    float getVolume();

    boolean isRelative();
}
