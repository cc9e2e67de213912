// Stand-in for the game's vertex format: a name and the primitive modes that the mod names.
package com.mojang.blaze3d.vertex;

public record VertexFormat(String name) {
    public enum Mode {
        LINES
    }
}
