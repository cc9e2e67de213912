// Stand-in for the game's vertex sink, as the mod's line drawing calls it.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setColor(float red, float green, float blue, float alpha);

    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);
}
