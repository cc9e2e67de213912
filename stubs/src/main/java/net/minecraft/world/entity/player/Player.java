// Stand-in for the game's player entity.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class Player extends LivingEntity {
    public Player(UUID uuid) {
        super(uuid, 0.6D, 1.8D);
    }

    @Override
    public float getEyeHeight() {
        return 1.62F;
    }

    /** Messages to a player that is not this client's go nowhere. */
    public void displayClientMessage(Component message, boolean actionBar) {
    }
}
