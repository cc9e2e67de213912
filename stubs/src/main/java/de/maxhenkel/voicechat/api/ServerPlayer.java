// Stand-in for Simple Voice Chat's API: voice chat's wrapper around a player on the server.
package de.maxhenkel.voicechat.api;

public interface ServerPlayer {

    // Returns the game's own player object, left untyped because the API does not depend on the game.
    Object getPlayer();
}
