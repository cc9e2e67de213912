// Stand-in for a player's connection: whether its client runs the mod (and so has every channel that the
// server registered), and what was sent on it.
package net.minecraft.server.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ServerGamePacketListenerImpl {
    private final boolean moddedClient;
    private final List<Sent> sent = new CopyOnWriteArrayList<>();

    public ServerGamePacketListenerImpl(boolean moddedClient) {
        this.moddedClient = moddedClient;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return moddedClient && PayloadRegistrar.registration(type.id()) != null;
    }

    public void send(ResourceLocation payloadId, byte[] encodedPayload) {
        sent.add(new Sent(payloadId, encodedPayload));
    }

    /** Host side: the payloads sent since the last call. */
    public List<Sent> takeSent() {
        final List<Sent> taken = List.copyOf(sent);
        sent.removeAll(taken);
        return taken;
    }

    public record Sent(ResourceLocation payloadId, byte[] bytes) {
    }
}
