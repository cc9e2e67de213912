// Stand-in for the game's formatted text run: plain text here.
package net.minecraft.util;

public record FormattedCharSequence(String text) {
}
