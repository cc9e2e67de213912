/*
 * Immutable record of one struck block face: position, face, hit point, distance, material class
 * and discovery time.
 */
package com.obletro.echoblind.client.echo;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public record EchoSurface(
        BlockPos blockPos,
        Direction face,
        Vec3 hitLocation,
        double distance,
        EchoMaterial material,
        long discoveredAtNanos) {}
