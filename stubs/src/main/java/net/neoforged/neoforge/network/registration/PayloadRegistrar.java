// Stand-in for NeoForge's payload registrar: keeps each payload type's codec and handler by its id.
package net.neoforged.neoforge.network.registration;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class PayloadRegistrar {
    private static final Map<ResourceLocation, Registration<?>> REGISTERED = new ConcurrentHashMap<>();

    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
        REGISTERED.put(type.id(), new Registration<>(type, codec, handler, version, optional));
        return this;
    }

    /** Host side: every payload registered so far. */
    public static Collection<Registration<?>> registrations() {
        return List.copyOf(REGISTERED.values());
    }

    /** Host side: what was registered for a payload id, or null. */
    public static Registration<?> registration(ResourceLocation id) {
        return REGISTERED.get(id);
    }

    public record Registration<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler,
            String version,
            boolean optional) {
        /** Writes a payload through its codec, as the network would. */
        @SuppressWarnings("unchecked")
        public byte[] encode(CustomPacketPayload payload) {
            final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
            codec.encode(buffer, (T) payload);
            return buffer.toByteArray();
        }

        /** Reads the bytes back and hands the payload to the registered handler. */
        public T decode(byte[] bytes) {
            return codec.decode(RegistryFriendlyByteBuf.wrap(bytes));
        }

        public void handle(T payload) {
            handler.handle(payload, new IPayloadContext() {
            });
        }
    }
}
