// The stand-in host launcher: loads the mod as the game and Simple Voice Chat would, then reads one
// command a line from standard input and posts the events that the game would post for it.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import de.maxhenkel.voicechat.api.VoicechatPlugin;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public abstract class Host {
    static final String MOD_ID = "echoblind";
    static final long TICK_NANOS = 50_000_000L;

    protected final IEventBus modBus = BusBuilder.builder().build();
    protected final ModContainer container = new ModContainer(MOD_ID);
    protected final VoiceChatHost voiceChat = new VoiceChatHost(48.0D);

    public static void main(String[] args) throws Exception {
        // The real bus logs through log4j's API; its plain logger stands in for the game's log4j setup.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        if (args.length == 0 || !(args[0].equals("client") || args[0].equals("server"))) {
            System.err.println("usage: host client [--microphone FILE.wav] | host server");
            System.exit(2);
        }
        final int microphone = Arrays.asList(args).indexOf("--microphone");
        if (microphone > 0 && microphone + 1 < args.length) {
            System.setProperty(WavMicrophoneProvider.PROPERTY, args[microphone + 1]);
        }
        final Host host = args[0].equals("client") ? new ClientHost() : new ServerHost();
        host.load();
        System.out.println("loaded " + args[0]);
        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                host.run(line.split("\\s+"), line);
            } catch (Exception exception) {
                System.out.println("error: " + (exception.getMessage() == null ? exception : exception.getMessage()));
            }
        }
        System.out.flush();
        // The mod's microphone thread and the bus's threads must not keep the host alive.
        System.exit(0);
    }

    abstract void load() throws Exception;

    abstract void run(String[] words, String line) throws Exception;

    abstract void tick();

    /** Creates a mod entry point by name, as the loader does, if its @Mod marker names this side. */
    protected void construct(String className, Dist side) throws Exception {
        final Class<?> type = Class.forName(className);
        final Mod mod = type.getAnnotation(Mod.class);
        if (mod == null || !mod.value().equals(MOD_ID)) {
            throw new IllegalStateException(className + " is not an entry point of " + MOD_ID);
        }
        if (mod.dist().length > 0 && !Arrays.asList(mod.dist()).contains(side)) {
            throw new IllegalStateException(className + " does not load on " + side);
        }
        final Constructor<?> constructor = type.getConstructor(IEventBus.class, ModContainer.class);
        constructor.newInstance(modBus, container);
    }

    /** Creates a voice chat plugin by name and hands it the API, as Simple Voice Chat does. */
    protected void loadPlugin(String className) throws Exception {
        final VoicechatPlugin plugin = (VoicechatPlugin) Class.forName(className).getConstructor().newInstance();
        plugin.initialize(voiceChat);
        plugin.registerEvents(voiceChat);
        System.out.println("voice chat plugin: " + plugin.getPluginId());
    }

    protected void printRegistrations() {
        for (PayloadRegistrar.Registration<?> registration : PayloadRegistrar.registrations()) {
            System.out.println("payload: " + registration.type().id() + " to client, version " + registration.version()
                    + (registration.optional() ? ", optional" : ""));
        }
        for (ModConfig config : container.getConfigs()) {
            System.out.println("config: " + config.getFileName() + " (" + config.getType().name().toLowerCase() + ")");
        }
    }

    protected void setConfig(ModConfig.Type type, String path, String value) {
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() == type) {
                config.getSpec().setFromText(path, value);
                return;
            }
        }
        throw new IllegalStateException("no " + type + " config");
    }

    /** Runs ticks of 50 ms each, sleeping out the rest of each. */
    protected void ticks(int count) throws InterruptedException {
        for (int index = 0; index < count; index++) {
            final long start = System.nanoTime();
            tick();
            sleepUntil(start + TICK_NANOS);
        }
    }

    /** Paces audio frames at one every 20 ms of real time. */
    protected static void sleepFrame(long startNanos, int frame) throws InterruptedException {
        sleepUntil(startNanos + (frame + 1) * 20_000_000L);
    }

    private static void sleepUntil(long deadlineNanos) throws InterruptedException {
        final long left = deadlineNanos - System.nanoTime();
        if (left > 0) {
            Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
        }
    }

    static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("player:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static Vec3 vec(String[] words, int from) {
        return new Vec3(Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]));
    }

    static void expect(String[] words, int count, String usage) {
        if (words.length < count) {
            throw new IllegalArgumentException("usage: " + usage);
        }
    }
}
