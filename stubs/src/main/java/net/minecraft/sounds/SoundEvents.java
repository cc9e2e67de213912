// Stand-in for the game's sound event constants that the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_HIT =
            SoundEvent.createVariableRangeEvent(ResourceLocation.parse("block.amethyst_block.hit"));

    private SoundEvents() {
    }
}
