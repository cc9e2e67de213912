// Stand-in for the game's level renderer: the box outline helper, drawn as its twelve edges.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    public static void renderLineBox(PoseStack poses, VertexConsumer consumer, AABB box,
                                     float red, float green, float blue, float alpha) {
        final double[][] corners = new double[8][];
        for (int index = 0; index < 8; index++) {
            corners[index] = new double[] {
                    (index & 1) == 0 ? box.minX : box.maxX,
                    (index & 2) == 0 ? box.minY : box.maxY,
                    (index & 4) == 0 ? box.minZ : box.maxZ};
        }
        // Corners that differ in exactly one bit share an edge.
        for (int from = 0; from < 8; from++) {
            for (int bit = 1; bit < 8; bit <<= 1) {
                if ((from & bit) == 0) {
                    edge(poses, consumer, corners[from], corners[from | bit], bit, red, green, blue, alpha);
                }
            }
        }
    }

    private static void edge(PoseStack poses, VertexConsumer consumer, double[] from, double[] to, int axis,
                             float red, float green, float blue, float alpha) {
        final PoseStack.Pose pose = poses.last();
        final float normalX = axis == 1 ? 1.0F : 0.0F;
        final float normalY = axis == 2 ? 1.0F : 0.0F;
        final float normalZ = axis == 4 ? 1.0F : 0.0F;
        consumer.addVertex(pose, (float) from[0], (float) from[1], (float) from[2])
                .setColor(red, green, blue, alpha).setNormal(pose, normalX, normalY, normalZ);
        consumer.addVertex(pose, (float) to[0], (float) to[1], (float) to[2])
                .setColor(red, green, blue, alpha).setNormal(pose, normalX, normalY, normalZ);
    }
}
