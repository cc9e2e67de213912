// Stand-in for NeoForge's event that follows a change of the game's pause state.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPauseChangeEvent extends Event {
    private final boolean paused;

    protected ClientPauseChangeEvent(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public static class Post extends ClientPauseChangeEvent {
        public Post(boolean paused) {
            super(paused);
        }
    }
}
