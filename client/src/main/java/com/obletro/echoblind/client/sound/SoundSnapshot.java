package com.obletro.echoblind.client.sound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Immutable view of a sound event's fields, captured on the client tick before
 * classification and used to build dedup keys.
 */
public record SoundSnapshot(ResourceLocation id, double x, double y, double z,
        float volume, SoundSource source, long sessionGeneration) {
    /**
     * Built from the copied coordinates on each call. The record keeps no reference to the live
     * sound instance.
     */
    public Vec3 position() {
        return new Vec3(x, y, z);
    }
}
