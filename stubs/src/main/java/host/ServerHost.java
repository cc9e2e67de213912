// The dedicated-server side of the stand-in host: players joining and leaving, their voice chat
// microphone packets, and the payloads that the mod sends them.
package host;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

final class ServerHost extends Host {
    private final MinecraftServer server = new MinecraftServer();
    private final ServerLevel level = new ServerLevel(server);
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    // Each connected player's voice is one Opus stream, from its first `speak` line until it disconnects.
    private final Map<String, OpusFrames> voices = new HashMap<>();

    @Override
    void load() throws Exception {
        construct("com.obletro.echoblind.EchoBlind", Dist.DEDICATED_SERVER);
        construct("com.obletro.echoblind.server.EchoBlindServer", Dist.DEDICATED_SERVER);
        modBus.post(new RegisterPayloadHandlersEvent());
        printRegistrations();
        loadPlugin("com.obletro.echoblind.server.voicechat.EchoBlindServerVoicechatPlugin");
    }

    @Override
    void run(String[] words, String line) throws Exception {
        switch (words[0]) {
            case "config" -> {
                expect(words, 3, "config PATH VALUE");
                setConfig(ModConfig.Type.SERVER, words[1], String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
            }
            case "player" -> {
                expect(words, 5, "player NAME X Y Z [nochannel]");
                join(words[1], vec(words, 2), !(words.length > 5 && words[5].equals("nochannel")));
            }
            case "speak" -> {
                expect(words, 4, "speak NAME RMS MS");
                speak(words[1], Double.parseDouble(words[2]), Integer.parseInt(words[3]));
            }
            case "disconnect" -> {
                expect(words, 2, "disconnect NAME");
                final ServerPlayer player = player(words[1]);
                voiceChat.post(new PlayerDisconnectedEvent(player.getUUID()));
                server.getPlayerList().getPlayers().remove(player);
                players.remove(words[1]);
                voices.remove(words[1]);
                player.discard();
            }
            case "stop" -> {
                voiceChat.post(new VoicechatServerStoppedEvent());
                System.out.println("voice chat stopped: " + voiceChat.openDecoders() + " decoders open");
            }
            case "tick" -> ticks(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            default -> throw new IllegalArgumentException("unknown line: " + words[0]);
        }
    }

    /**
     * The tick only runs queued server tasks and prints the payloads each player's connection has
     * collected, in join order; unlike a game server's tick, nothing else in the world advances
     * here.
     */
    @Override
    void tick() {
        server.runQueuedTasks();
        for (Map.Entry<String, ServerPlayer> recipient : players.entrySet()) {
            for (ServerGamePacketListenerImpl.Sent sent : recipient.getValue().connection.takeSent()) {
                print(recipient.getKey(), PayloadRegistrar.registration(sent.payloadId()), sent.bytes());
            }
        }
    }

    private void join(String name, Vec3 feet, boolean withChannel) {
        ServerPlayer player = players.get(name);
        // A name that has already joined is only moved to the new position: the channel flag is
        // then ignored, and the player keeps the connection it first joined with.
        if (player == null) {
            player = new ServerPlayer(uuidOf(name), level, new ServerGamePacketListenerImpl(withChannel));
            players.put(name, player);
            server.getPlayerList().getPlayers().add(player);
        }
        player.setPos(feet.x, feet.y, feet.z);
    }

    private ServerPlayer player(String name) {
        final ServerPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    private void speak(String name, double rms, int millis) throws InterruptedException {
        final ServerPlayer speaker = player(name);
        final de.maxhenkel.voicechat.api.ServerPlayer voicePlayer = () -> speaker;
        final VoicechatConnection connection = () -> voicePlayer;
        final byte[][] frames = voices.computeIfAbsent(name, key -> new OpusFrames()).encodeTone(rms, millis);
        final long start = System.nanoTime();
        for (int frame = 0; frame < frames.length; frame++) {
            voiceChat.post(new MicrophonePacketEvent(connection, new MicrophonePacket(frames[frame])));
            sleepFrame(start, frame);
        }
    }

    /** Reads a sent payload back through its codec and prints it. */
    private void print(String recipient, PayloadRegistrar.Registration<?> registration, byte[] bytes) {
        final CustomPacketPayload payload = registration.decode(bytes);
        final UUID speakerId = (UUID) component(payload, "speakerId");
        final String speaker = players.entrySet().stream().filter(entry -> entry.getValue().getUUID().equals(speakerId))
                .map(Map.Entry::getKey).findFirst().orElse(speakerId.toString());
        System.out.println(String.format(Locale.ROOT, "payload to %s: speaker=%s at %.2f,%.2f,%.2f radius=%.2f loudness=%.2f",
                recipient, speaker, component(payload, "x"), component(payload, "y"), component(payload, "z"),
                component(payload, "radius"), component(payload, "loudness")));
    }

    private static Object component(Object record, String name) {
        try {
            return record.getClass().getMethod(name).invoke(record);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("payload has no " + name, exception);
        }
    }
}
