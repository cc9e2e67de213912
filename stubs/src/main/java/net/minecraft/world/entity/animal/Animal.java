// Stand-in for the game's passive animal.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

public class Animal extends LivingEntity {
    public Animal(UUID uuid) {
        super(uuid, 0.9D, 1.4D);
    }
}
