// Stand-in for the game's block state: the block it is of.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        // Blocks missing from the registry count as air here through getKey's fallback, while the
        // game asks the block itself.
        return BuiltInRegistries.BLOCK.getKey(block).getPath().equals("air");
    }

    public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) {
        return block.getSoundType();
    }
}
