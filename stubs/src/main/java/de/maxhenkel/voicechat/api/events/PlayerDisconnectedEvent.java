// Stand-in for Simple Voice Chat's API: a player left voice chat on the server.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public final class PlayerDisconnectedEvent implements Event {

    private final UUID playerUuid;

    public PlayerDisconnectedEvent(UUID playerUuid) {
        this.playerUuid = playerUuid;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }
}
