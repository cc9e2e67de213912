// Stand-in for the game's server-side player: its level and its network connection.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;
    private final ServerLevel level;

    public ServerPlayer(UUID uuid, ServerLevel level, ServerGamePacketListenerImpl connection) {
        super(uuid);
        this.level = level;
        this.connection = connection;
    }

    public ServerLevel serverLevel() {
        return level;
    }
}
