/*
 * Casts a pulse's rays against block colliders and finds nearby living entities for it. scan
 * claims ray indices from the pulse's ScanJob in a permuted order and turns each into a sphere or
 * cone direction. Each ray is clipped out to the maximum radius, and struck non-air faces in
 * loaded chunks are recorded; scan returns the number of rays used so the caller can charge its
 * budget. discoverEntities puts the associated source first and the rest nearest first, then keeps
 * classified entities within the radius that are in sight of the scan origin. ScanJob tracks
 * claimed rays, accumulated work time and a one-time completion report.
 */
package com.obletro.echoblind.client.echo;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class EchoScanner {
    /**
     * The golden angle in radians, about 137.5°. Stepping longitude by it keeps successive rays
     * from lining up.
     */
    private static final double GOLDEN_ANGLE = Math.PI * (3.0D - Math.sqrt(5.0D));
    private static final int MAX_CACHED_ENTITIES_PER_PULSE = 128;

    private EchoScanner() {}

    public static int scan(final EchoPulse pulse, final Minecraft minecraft, final int budget) {
        final ScanJob job = pulse.scanJob();
        final ClientLevel level = pulse.level();
        // Returns 0 without casting when the scan is done, the budget is zero, the client switched
        // level or there is no player. The caller's remaining budget is then unchanged.
        if (job.complete() || budget <= 0 || minecraft.level != level || minecraft.player == null) {
            return 0;
        }

        final long workStart = System.nanoTime();
        int processed = 0;
        // Each iteration uses one ray whether or not it hits anything.
        while (processed < budget && !job.complete()) {
            final int rayIndex = job.claimNextRay();
            final Vec3 direction = directionFor(pulse, rayIndex, job.totalRays());
            // Rays always reach the full maximum radius, not the current expansion front.
            final Vec3 end = pulse.scanOrigin().add(direction.scale(pulse.spec().maximumRadius()));
            final BlockHitResult result = level.clip(new ClipContext(
                    pulse.scanOrigin(), end,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    minecraft.player));
            // A hit is kept only if the chunk holding the struck block is loaded;
            // blockToSectionCoord turns block x and z into chunk coordinates.
            if (result.getType() == HitResult.Type.BLOCK
                    && level.hasChunk(SectionPos.blockToSectionCoord(result.getBlockPos().getX()),
                            SectionPos.blockToSectionCoord(result.getBlockPos().getZ()))) {
                final BlockState state = level.getBlockState(result.getBlockPos());
                if (!state.isAir()) {
                    pulse.addSurface(
                            result.getBlockPos(), result.getDirection(), result.getLocation(),
                            EchoMaterial.classify(state, level, result.getBlockPos()),
                            System.nanoTime());
                }
            }
            processed++;
        }
        // Only time spent inside scan is added, so durationNanos sums work across ticks rather
        // than wall time since creation.
        job.addWorkNanos(System.nanoTime() - workStart);
        return processed;
    }

    public static void discoverEntities(
            final EchoPulse pulse, final Minecraft minecraft, final @Nullable Entity associatedSource) {
        final ClientLevel level = pulse.level();
        if (minecraft.level != level || minecraft.player == null) {
            return;
        }
        final double radius = pulse.spec().maximumRadius();
        final var origin = pulse.origin();
        final AABB box = new AABB(
                origin.x - radius, origin.y - radius, origin.z - radius,
                origin.x + radius, origin.y + radius, origin.z + radius);
        // The box is a cube around the origin, larger than the sphere, so the exact distance check
        // follows. The local player and dead entities are filtered out here.
        final List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class, box,
                entity -> entity != minecraft.player && entity.isAlive());
        // The source gets key -1, below any squared distance, so it is handled first and cannot be
        // cut off by the 128 cap.
        candidates.sort(Comparator.comparingDouble(entity -> entity == associatedSource
                ? -1.0D : origin.distanceToSqr(entity.getBoundingBox().getCenter())));

        int cachedEntities = 0;
        for (final LivingEntity entity : candidates) {
            final EchoEntityKind kind = classifyEntity(entity);
            if (kind == null) {
                continue;
            }
            final double distance = origin.distanceTo(entity.getBoundingBox().getCenter());
            if (distance > radius) {
                continue;
            }
            final boolean associated = entity == associatedSource;
            final boolean directlyVisible = hasDirectPath(
                    level, pulse.scanOrigin(), entity, minecraft.player);
            // A hidden entity survives only if it is the associated source. It is then recorded
            // with !directlyVisible true and 0.28F instead of 1.0F.
            if (!directlyVisible && !associated) {
                continue;
            }

            // Only accepted adds count toward MAX_CACHED_ENTITIES_PER_PULSE.
            if (pulse.addEntity(new EchoEntity(
                    entity.getId(), entity.getUUID(), distance, kind,
                    associated, !directlyVisible, directlyVisible ? 1.0F : 0.28F))) {
                cachedEntities++;
                if (cachedEntities >= MAX_CACHED_ENTITIES_PER_PULSE) {
                    break;
                }
            }
        }
    }

    /**
     * Order matters: creepers also implement Enemy, so the Creeper test must come first. Living
     * entities matching none of these return null and are skipped.
     */
    private static @Nullable EchoEntityKind classifyEntity(final LivingEntity entity) {
        if (entity instanceof Player) {
            return EchoEntityKind.PLAYER;
        }
        if (entity instanceof Creeper) {
            return EchoEntityKind.CREEPER;
        }
        if (entity instanceof Enemy) {
            return EchoEntityKind.HOSTILE;
        }
        if (entity instanceof Animal) {
            return EchoEntityKind.PASSIVE;
        }
        return null;
    }

    /**
     * In sight if any of three points can be reached: the box centre, the eye, or a point
     * min(0.25, a quarter of the height) above the box bottom. For a 1.8-tall entity that last
     * point is 0.25 up.
     */
    private static boolean hasDirectPath(
            final ClientLevel level, final Vec3 start, final LivingEntity entity, final Entity context) {
        final AABB box = entity.getBoundingBox();
        final Vec3 center = box.getCenter();
        final Vec3 eye = entity.getEyePosition();
        final Vec3 lowerTorso = new Vec3(
                center.x, box.minY + Math.min(0.25D, box.getYsize() * 0.25D), center.z);
        return rayReaches(level, start, center, context)
                || rayReaches(level, start, eye, context)
                || rayReaches(level, start, lowerTorso, context);
    }

    /**
     * A clip that misses reaches the target. A hit within 0.08 blocks of it also counts: with a
     * target 10 blocks away, a hit at 9.95 passes and one at 9.9 fails.
     */
    private static boolean rayReaches(
            final ClientLevel level, final Vec3 start, final Vec3 target, final Entity context) {
        final BlockHitResult hit = level.clip(new ClipContext(
                start, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, context));
        if (hit.getType() == HitResult.Type.MISS) {
            return true;
        }
        final double targetDistance = start.distanceTo(target);
        return start.distanceTo(hit.getLocation()) >= targetDistance - 0.08D;
    }

    /**
     * Focused pulses sample the cone around focusDirection; all others sample the whole sphere.
     */
    static Vec3 directionFor(final EchoPulse pulse, final int index, final int total) {
        if (pulse.focused()) {
            return coneDirection(index, total, pulse.focusDirection(), pulse.coneCosine());
        }
        return fibonacciDirection(index, total);
    }

    static Vec3 coneDirection(
            final int index, final int total, final Vec3 axis, final double cosine) {
        final Vec3 w = axis.normalize();
        // When the axis is nearly vertical, crossing it with up would give an almost zero vector,
        // so the x axis is used instead. u, v and w then form an orthonormal basis around the
        // axis.
        final Vec3 helper = Math.abs(w.y) < 0.99D ? new Vec3(0.0D, 1.0D, 0.0D)
                : new Vec3(1.0D, 0.0D, 0.0D);
        final Vec3 u = w.cross(helper).normalize();
        final Vec3 v = u.cross(w).normalize();
        // z is the cosine of the angle from the axis, taken from EchoConeSampling; phi turns
        // successive rays by the golden angle around the axis.
        final double z = EchoConeSampling.cosineForIndex(index, total, cosine);
        final double sinTheta = Math.sqrt(Math.max(0.0D, 1.0D - z * z));
        final double phi = GOLDEN_ANGLE * index;
        return w.scale(z)
                .add(u.scale(Math.cos(phi) * sinTheta))
                .add(v.scale(Math.sin(phi) * sinTheta))
                .normalize();
    }

    /**
     * Fibonacci sphere: y falls from 1 at index 0 to -1 at index total-1, the ring radius is √(1 −
     * y²), and longitude advances by the golden angle. A single ray points straight up, which
     * avoids dividing by zero.
     */
    static Vec3 fibonacciDirection(final int index, final int total) {
        if (total == 1) {
            return new Vec3(0.0D, 1.0D, 0.0D);
        }
        final double y = 1.0D - 2.0D * index / (total - 1.0D);
        final double radius = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
        final double theta = GOLDEN_ANGLE * index;
        return new Vec3(Math.cos(theta) * radius, y, Math.sin(theta) * radius);
    }

    public static final class ScanJob {
        private final int totalRays;
        private final int rayStride;
        private int nextRay;
        private long workNanos;
        private boolean completionReported;

        ScanJob(final int totalRays) {
            this.totalRays = totalRays;
            // A stride coprime to the total makes the claim order visit every index exactly once.
            this.rayStride = coprimeStride(totalRays);
        }

        /**
         * Returns n × stride mod total, with the product in long to avoid overflow. For total 10
         * the stride is 7, giving 0, 7, 4, 1, 8, 5, 2, 9, 6, 3, so a partial scan already spans
         * all latitudes.
         */
        int claimNextRay() {
            final int sequenced = this.nextRay++;
            return (int) ((sequenced * (long) this.rayStride) % this.totalRays);
        }

        public boolean complete() {
            return this.nextRay >= this.totalRays;
        }

        public int totalRays() {
            return this.totalRays;
        }

        public int completedRays() {
            return Math.min(this.nextRay, this.totalRays);
        }

        /**
         * Returns true at most once: on the first call after every ray has been claimed.
         */
        boolean markCompletionReported() {
            if (complete() && !this.completionReported) {
                this.completionReported = true;
                return true;
            }
            return false;
        }

        long durationNanos() {
            return this.workNanos;
        }

        void addWorkNanos(final long nanos) {
            // Negative deltas are ignored, so the total never decreases.
            this.workNanos += Math.max(0L, nanos);
        }

        private static int coprimeStride(final int total) {
            // Starts at about 0.618 × total and steps up to the first value coprime with it; total
            // 10 starts at 6 (gcd 2) and settles on 7. A total of 1 yields 1.
            int candidate = Math.max(1, (int) Math.floor(total * 0.6180339887498949D));
            while (greatestCommonDivisor(candidate, total) != 1) {
                candidate++;
            }
            return candidate;
        }

        /**
         * Euclid's algorithm.
         */
        private static int greatestCommonDivisor(int left, int right) {
            while (right != 0) {
                final int next = left % right;
                left = right;
                right = next;
            }
            return Math.abs(left);
        }
    }
}
