// Stand-in for Simple Voice Chat's API: a player's voice chat connection to the server.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {

    ServerPlayer getPlayer();
}
