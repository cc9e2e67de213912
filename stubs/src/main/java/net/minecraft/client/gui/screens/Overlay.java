// Stand-in for the game's loading overlay; the host never shows one.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
