// Stand-in for the game's 2D drawing: records each string and filled rectangle for the host's frame.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final int width;
    private final int height;
    private final List<String> texts = new ArrayList<>();
    private final List<String> fills = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiHeight() {
        return height;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        // The rectangle is only recorded as text and nothing is drawn, where the game renders it.
        fills.add(String.format("%d,%d,%d,%d #%08X", x0, y0, x1, y1, color));
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        // Colour and shadow are ignored and the text is only recorded, where the game draws it.
        texts.add(text);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawCenteredString(font, text.text(), x, y, color);
    }

    /** Host side: the strings drawn so far, in order. */
    public List<String> texts() {
        return texts;
    }

    /** Host side: the rectangles filled so far, in order, as "X0,Y0,X1,Y1 #AARRGGBB". */
    public List<String> fills() {
        return fills;
    }
}
