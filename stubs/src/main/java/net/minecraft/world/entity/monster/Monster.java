// Stand-in for the game's hostile mob.
package net.minecraft.world.entity.monster;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

public class Monster extends LivingEntity implements Enemy {
    public Monster(UUID uuid) {
        super(uuid, 0.6D, 1.95D);
    }
}
