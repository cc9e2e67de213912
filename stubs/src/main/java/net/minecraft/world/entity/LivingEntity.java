// Stand-in for the game's living entity: alive until its health reaches zero.
package net.minecraft.world.entity;

import java.util.UUID;

public class LivingEntity extends Entity {
    private float health = 20.0F;

    public LivingEntity(UUID uuid, double width, double height) {
        super(uuid, width, height);
    }

    public void setHealth(float health) {
        this.health = health;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    public boolean isAlive() {
        return !isRemoved() && !isDeadOrDying();
    }

    public boolean isUsingItem() {
        return false;
    }
}
