// Stand-in for the game's matrix stack: the host draws no pixels, so only the calls are kept.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public final class PoseStack {
    private final Pose pose = new Pose(new Matrix4f());

    public void mulPose(Matrix4f matrix) {
        pose.pose().mul(matrix);
    }

    public void translate(double x, double y, double z) {
        pose.pose().translate((float) x, (float) y, (float) z);
    }

    public Pose last() {
        return pose;
    }

    public record Pose(Matrix4f pose) {
    }
}
