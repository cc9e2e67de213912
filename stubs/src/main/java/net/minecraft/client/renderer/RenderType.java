// Stand-in for the game's render type: a name and the state it draws with.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

public class RenderType extends RenderStateShard {
    private final CompositeState state;

    private RenderType(String name, CompositeState state) {
        super(name);
        this.state = state;
    }

    /**
     * Format, mode and buffer size are ignored here, while the game's render type keeps them to
     * build its buffers.
     */
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, CompositeState state) {
        return new RenderType(name, state);
    }

    /** Host side: whether terrain hides what this type draws. */
    public boolean depthTested() {
        return state.depthTest != NO_DEPTH_TEST;
    }

    public static final class CompositeState {
        private final RenderStateShard depthTest;

        private CompositeState(RenderStateShard depthTest) {
            this.depthTest = depthTest;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static final class CompositeStateBuilder {
            private RenderStateShard depthTest = LEQUAL_DEPTH_TEST;

            /**
             * Every setter but the depth test one drops its argument in this stub, while the
             * game's builder stores each state.
             */
            public CompositeStateBuilder setShaderState(RenderStateShard shard) {
                return this;
            }

            public CompositeStateBuilder setTransparencyState(RenderStateShard shard) {
                return this;
            }

            public CompositeStateBuilder setDepthTestState(RenderStateShard shard) {
                depthTest = shard;
                return this;
            }

            public CompositeStateBuilder setCullState(RenderStateShard shard) {
                return this;
            }

            public CompositeStateBuilder setOutputState(RenderStateShard shard) {
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(RenderStateShard shard) {
                return this;
            }

            public CompositeStateBuilder setLineState(RenderStateShard shard) {
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(depthTest);
            }
        }
    }
}
