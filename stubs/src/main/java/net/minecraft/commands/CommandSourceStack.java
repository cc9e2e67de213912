// Stand-in for the game's command source: on the client, replies go to the local player's chat.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        System.out.println("chat: " + message.get().getString());
    }
}
