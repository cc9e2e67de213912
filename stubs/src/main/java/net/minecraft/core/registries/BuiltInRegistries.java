// Stand-in for the game's built-in registries; the block registry starts with air.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(ResourceLocation.parse("air"));

    static {
        // Only air is registered here, while the game's registry holds every block.
        BLOCK.register(ResourceLocation.parse("air"),
                new Block(new SoundType(SoundEvent.createVariableRangeEvent(ResourceLocation.parse("intentionally_empty")))));
    }

    private BuiltInRegistries() {
    }
}
