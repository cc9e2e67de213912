// Stand-in for NeoForge's payload sender: writes each payload through its registered codec onto the
// player's connection.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        player.connection.send(payload.type().id(), PayloadRegistrar.registration(payload.type().id()).encode(payload));
        for (CustomPacketPayload more : payloads) {
            player.connection.send(more.type().id(), PayloadRegistrar.registration(more.type().id()).encode(more));
        }
    }
}
