// Stand-in for the game's buffer source: records the lines of each render type, which count as drawn
// once their batch ends.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    final class BufferSource implements MultiBufferSource {
        private final Map<RenderType, LineRecorder> pending = new LinkedHashMap<>();
        private final List<Line> drawn = new ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return pending.computeIfAbsent(renderType, LineRecorder::new);
        }

        public void endBatch(RenderType renderType) {
            final LineRecorder recorder = pending.remove(renderType);
            if (recorder != null) {
                // The lines are moved to the drawn list instead of being rendered as the game
                // does.
                drawn.addAll(recorder.lines);
            }
        }

        /** Host side: the lines drawn since the last call. */
        public List<Line> takeDrawn() {
            final List<Line> taken = List.copyOf(drawn);
            drawn.clear();
            pending.clear();
            return taken;
        }
    }

    record Line(RenderType renderType, float red, float green, float blue) {
    }

    /** Pairs each two vertices into a line with the first vertex's colour. */
    final class LineRecorder implements VertexConsumer {
        private final RenderType renderType;
        private final List<Line> lines = new ArrayList<>();
        private int vertices;
        private Line pending;

        LineRecorder(RenderType renderType) {
            this.renderType = renderType;
        }

        @Override
        public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
            // The vertex is only counted and its position is dropped, so recorded lines have no
            // coordinates.
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(float red, float green, float blue, float alpha) {
            if (vertices % 2 == 1) {
                // Alpha is dropped, and each line keeps only its first vertex's colour.
                pending = new Line(renderType, red, green, blue);
            } else {
                lines.add(pending);
            }
            return this;
        }

        @Override
        public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
            return this;
        }
    }
}
