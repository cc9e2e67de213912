// Stand-in for the game's render state pieces: named markers, of which the host reads only depth testing.
package net.minecraft.client.renderer;

public class RenderStateShard {
    public static final RenderStateShard RENDERTYPE_LINES_SHADER = new RenderStateShard("rendertype_lines");
    public static final RenderStateShard TRANSLUCENT_TRANSPARENCY = new RenderStateShard("translucent_transparency");
    public static final RenderStateShard LEQUAL_DEPTH_TEST = new RenderStateShard("depth_test_lequal");
    public static final RenderStateShard NO_DEPTH_TEST = new RenderStateShard("depth_test_always");
    public static final RenderStateShard NO_CULL = new RenderStateShard("no_cull");
    public static final RenderStateShard MAIN_TARGET = new RenderStateShard("main_target");
    public static final RenderStateShard COLOR_WRITE = new RenderStateShard("color_write");
    public static final RenderStateShard DEFAULT_LINE = new RenderStateShard("line_width_default");

    protected final String name;

    /**
     * Takes only a name here, whereas the game's shards also take setup and clear actions that
     * apply render state.
     */
    protected RenderStateShard(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
