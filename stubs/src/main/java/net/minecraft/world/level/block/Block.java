// Stand-in for the game's block: a full cube with a sound set.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final SoundType soundType;
    private final BlockState defaultState;

    public Block(SoundType soundType) {
        this.soundType = soundType;
        this.defaultState = new BlockState(this);
    }

    public SoundType getSoundType() {
        return soundType;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
