// Stand-in for the game's client level: a grid of full blocks, living entities, a ray cast through
// the blocks, and local sounds printed as the host's sound lines.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class ClientLevel implements LevelReader {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    @Override
    public BlockState getBlockState(BlockPos pos) {
        final BlockState state = blocks.get(pos);
        return state != null ? state : BuiltInRegistries.BLOCK.get(ResourceLocation.parse("air")).defaultBlockState();
    }

    public void setBlock(BlockPos pos, BlockState state) {
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
    }

    /** Every chunk of the stand-in level is loaded. */
    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
        entity.discard();
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Entity entity : entities) {
            if (entity instanceof Player player && player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        final List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(area) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source,
                               float volume, float pitch, boolean distanceDelay) {
        // Prints a line instead of playing the sound, and ignores volume, pitch, source and
        // distance delay.
        System.out.println(String.format(Locale.ROOT, "sound: %s at %.2f %.2f %.2f", sound.getLocation(), x, y, z));
    }

    /**
     * Walks the ray through the block grid one cell at a time and returns the first face of a solid
     * block that it crosses, or a miss at the ray's end.
     */
    public BlockHitResult clip(ClipContext context) {
        final Vec3 from = context.getFrom();
        final Vec3 to = context.getTo();
        final Vec3 delta = to.subtract(from);
        BlockPos cell = BlockPos.containing(from.x, from.y, from.z);
        if (!getBlockState(cell).isAir()) {
            return new BlockHitResult(from, nearest(delta.scale(-1.0D)), cell, true);
        }
        final double[] origin = {from.x, from.y, from.z};
        final double[] direction = {delta.x, delta.y, delta.z};
        final int[] position = {cell.getX(), cell.getY(), cell.getZ()};
        final int[] step = new int[3];
        final double[] next = new double[3];
        final double[] stepLength = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            step[axis] = direction[axis] > 0.0D ? 1 : direction[axis] < 0.0D ? -1 : 0;
            stepLength[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / direction[axis]);
            final double boundary = step[axis] > 0 ? position[axis] + 1.0D : position[axis];
            next[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : (boundary - origin[axis]) / direction[axis];
        }
        while (true) {
            final int axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            final double travelled = next[axis];
            if (travelled > 1.0D) {
                return BlockHitResult.miss(to, nearest(delta), BlockPos.containing(to.x, to.y, to.z));
            }
            position[axis] += step[axis];
            next[axis] += stepLength[axis];
            cell = new BlockPos(position[0], position[1], position[2]);
            // Any block that is not air stops the ray as a full cube, while the game clips against
            // each block's shape as the context chooses, and against fluids when the context asks
            // for them.
            if (!getBlockState(cell).isAir()) {
                return new BlockHitResult(from.add(delta.scale(travelled)), face(axis, step[axis]), cell, false);
            }
        }
    }

    private static Direction face(int axis, int step) {
        // The ray enters through the face that looks back toward its start.
        return switch (axis) {
            case 0 -> step > 0 ? Direction.WEST : Direction.EAST;
            case 1 -> step > 0 ? Direction.DOWN : Direction.UP;
            default -> step > 0 ? Direction.NORTH : Direction.SOUTH;
        };
    }

    private static Direction nearest(Vec3 vector) {
        final double x = Math.abs(vector.x);
        final double y = Math.abs(vector.y);
        final double z = Math.abs(vector.z);
        if (x >= y && x >= z) {
            return vector.x > 0.0D ? Direction.EAST : Direction.WEST;
        }
        if (y >= z) {
            return vector.y > 0.0D ? Direction.UP : Direction.DOWN;
        }
        return vector.z > 0.0D ? Direction.SOUTH : Direction.NORTH;
    }
}
