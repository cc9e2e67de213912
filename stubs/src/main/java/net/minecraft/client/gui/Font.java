// Stand-in for the game's font: every character is 6 pixels wide.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHARACTER_WIDTH = 6;

    public int width(String text) {
        // Every character counts as 6 pixels here, while the game's font measures each glyph's own
        // width.
        return text.length() * CHARACTER_WIDTH;
    }

    public String plainSubstrByWidth(String text, int maximumWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maximumWidth / CHARACTER_WIDTH)));
    }

    /** Wraps at spaces; a word longer than a line is cut. */
    public List<FormattedCharSequence> split(Component text, int maximumWidth) {
        final List<FormattedCharSequence> lines = new ArrayList<>();
        final StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ")) {
            if (!line.isEmpty() && width(line + " " + word) > maximumWidth) {
                lines.add(new FormattedCharSequence(line.toString()));
                line.setLength(0);
            }
            line.append(line.isEmpty() ? "" : " ").append(plainSubstrByWidth(word, maximumWidth));
        }
        lines.add(new FormattedCharSequence(line.toString()));
        return lines;
    }
}
