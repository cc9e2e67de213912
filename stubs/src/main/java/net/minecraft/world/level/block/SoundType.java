// Stand-in for the game's block sound set; the mod reads only its step sound.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;

public record SoundType(SoundEvent stepSound) {
    public SoundEvent getStepSound() {
        return stepSound;
    }
}
