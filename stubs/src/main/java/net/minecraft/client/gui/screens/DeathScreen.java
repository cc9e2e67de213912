// Stand-in for the game's death screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        // Both arguments are ignored, while the game gives a hardcore death its own title and
        // shows the cause.
        super(Component.literal("You Died!"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
