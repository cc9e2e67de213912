// Stand-in for the game's render system: no GPU, so each buffer clear is recorded for the host's frame.
package com.mojang.blaze3d.systems;

import java.util.ArrayList;
import java.util.List;

public final class RenderSystem {
    private static final List<Clear> CLEARS = new ArrayList<>();
    private static float[] clearColor = {0.0F, 0.0F, 0.0F, 0.0F};

    private RenderSystem() {
    }

    public static void clearColor(float red, float green, float blue, float alpha) {
        clearColor = new float[] {red, green, blue, alpha};
    }

    public static void clear(int mask, boolean checkError) {
        CLEARS.add(new Clear(mask, clearColor.clone()));
    }

    /** Host side: the clears since the last call. */
    public static List<Clear> takeClears() {
        final List<Clear> taken = List.copyOf(CLEARS);
        CLEARS.clear();
        return taken;
    }

    public record Clear(int mask, float[] color) {
    }
}
