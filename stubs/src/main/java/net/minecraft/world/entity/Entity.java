// Stand-in for the game's entity: an id, a UUID, a position with last tick's position, a box and a look.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public double xOld;
    public double yOld;
    public double zOld;
    private final int id = NEXT_ID.getAndIncrement();
    private final UUID uuid;
    private final double width;
    private final double height;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean removed;

    public Entity(UUID uuid, double width, double height) {
        this.uuid = uuid;
        this.width = width;
        this.height = height;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public Vec3 position() {
        return position;
    }

    /** Moves the entity; the first placement also sets last tick's position. */
    public void setPos(double x, double y, double z) {
        // The game's setPos leaves last tick's position alone; this test is true only before the
        // first call, since every later position is a new Vec3.
        final boolean first = position == Vec3.ZERO && xOld == 0.0D && yOld == 0.0D && zOld == 0.0D;
        position = new Vec3(x, y, z);
        if (first) {
            setOldPos();
        }
    }

    /** Called at the start of each tick, as the game does, so that rendering can interpolate. */
    public void setOldPos() {
        xOld = position.x;
        yOld = position.y;
        zOld = position.z;
    }

    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Vec3 getLookAngle() {
        final double yaw = Math.toRadians(yRot);
        final double pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public float getEyeHeight() {
        return (float) (height * 0.85D);
    }

    public Vec3 getEyePosition() {
        return position.add(0.0D, getEyeHeight(), 0.0D);
    }

    public AABB getBoundingBox() {
        return new AABB(position.x - width / 2.0D, position.y, position.z - width / 2.0D,
                position.x + width / 2.0D, position.y + height, position.z + width / 2.0D);
    }

    public double distanceToSqr(Vec3 point) {
        return position.distanceToSqr(point);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    /**
     * Always false in this stub, while the game's entity reports its sprint flag.
     */
    public boolean isSprinting() {
        return false;
    }

    /**
     * Always false in this stub, while the game's entity reports its crouching pose.
     */
    public boolean isCrouching() {
        return false;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }
}
