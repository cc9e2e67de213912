// Stand-in for the game's client game mode, present while the player is in a level.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
}
