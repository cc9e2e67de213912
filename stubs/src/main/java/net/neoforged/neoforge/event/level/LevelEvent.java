// Stand-in for NeoForge's level events.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelReader;
import net.neoforged.bus.api.Event;

public abstract class LevelEvent extends Event {
    /**
     * Typed as LevelReader, where NeoForge's event holds a LevelAccessor.
     */
    private final LevelReader level;

    protected LevelEvent(LevelReader level) {
        this.level = level;
    }

    public LevelReader getLevel() {
        return level;
    }

    public static class Unload extends LevelEvent {
        public Unload(LevelReader level) {
            super(level);
        }
    }
}
