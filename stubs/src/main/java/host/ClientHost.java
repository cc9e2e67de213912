// The client side of the stand-in host: the game client's part, from the level and the local player to
// input, sounds, screens, voice chat frames and the printed frame.
package host;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.Event;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientPauseChangeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.joml.Matrix4f;

final class ClientHost extends Host {
    private static final int GLFW_RELEASE = 0;
    private static final int GLFW_PRESS = 1;
    private static final int GL_COLOR_BUFFER_BIT = 0x4000;
    private static final double REACH = 4.5D;

    private final Minecraft minecraft = Minecraft.getInstance();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<String, KeyMapping> keyMappings = new HashMap<>();
    private final Map<String, Entity> entities = new HashMap<>();
    private final Map<String, UUID> voiceChannels = new HashMap<>();

    @Override
    void load() throws Exception {
        construct("com.obletro.echoblind.EchoBlind", Dist.CLIENT);
        construct("com.obletro.echoblind.client.EchoBlindClient", Dist.CLIENT);
        final RegisterKeyMappingsEvent keys = modBus.post(new RegisterKeyMappingsEvent());
        for (KeyMapping mapping : keys.registered()) {
            keyMappings.put(mapping.getName(), mapping);
            System.out.println("key mapping: " + mapping.getName() + " (key " + mapping.getKey().value() + ")");
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));
        printRegistrations();
        if (container.getCustomExtension(IConfigScreenFactory.class).isPresent()) {
            System.out.println("config screen: registered");
        }
        loadPlugin("com.obletro.echoblind.client.voicechat.EchoBlindVoicechatPlugin");
    }

    @Override
    void run(String[] words, String line) throws Exception {
        switch (words[0]) {
            case "config" -> {
                expect(words, 3, "config PATH VALUE");
                setConfig(ModConfig.Type.CLIENT, words[1], String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
            }
            case "block" -> {
                expect(words, 5, "block X Y Z ID STEP | block X Y Z air");
                setBlocks(words, 1, 1, 4);
            }
            case "fill" -> {
                expect(words, 8, "fill X1 Y1 Z1 X2 Y2 Z2 ID STEP | ... air");
                setBlocks(words, 1, 4, 7);
            }
            case "player" -> {
                expect(words, 6, "player X Y Z YAW PITCH");
                placePlayer(vec(words, 1), Float.parseFloat(words[4]), Float.parseFloat(words[5]));
            }
            case "entity" -> {
                expect(words, 6, "entity NAME KIND X Y Z");
                placeEntity(words[1], words[2], vec(words, 3));
            }
            case "ignite" -> {
                expect(words, 2, "ignite NAME");
                if (!(entity(words[1]) instanceof Creeper creeper)) {
                    throw new IllegalArgumentException(words[1] + " is not a creeper");
                }
                creeper.setSwellDir(1);
            }
            case "attack" -> {
                expect(words, 2, "attack press|release");
                attack(words[1]);
            }
            case "key" -> {
                expect(words, 3, "key NAME press|release|click");
                key(words[1], words[2]);
            }
            case "sound" -> {
                expect(words, 7, "sound ID SOURCE X Y Z VOLUME");
                NeoForge.EVENT_BUS.post(new PlaySoundSourceEvent(new HostSound(ResourceLocation.parse(words[1]),
                        SoundSource.valueOf(words[2].toUpperCase(Locale.ROOT)), vec(words, 3), Float.parseFloat(words[6]))));
            }
            case "command" -> {
                expect(words, 2, "command TEXT");
                try {
                    dispatcher.execute(line.substring(line.indexOf(' ') + 1), new CommandSourceStack());
                } catch (CommandSyntaxException exception) {
                    System.out.println("chat: " + exception.getMessage());
                }
            }
            case "press" -> {
                expect(words, 2, "press LABEL");
                press(line.substring(line.indexOf(' ') + 1).strip());
            }
            case "escape" -> escape();
            case "pause" -> {
                minecraft.setScreen(new PauseScreen(true));
                NeoForge.EVENT_BUS.post(new ClientPauseChangeEvent.Post(true));
            }
            case "die" -> {
                requirePlayer().setHealth(0.0F);
                minecraft.setScreen(new DeathScreen(Component.literal("died"), false));
            }
            case "respawn" -> respawn();
            case "logout" -> {
                NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
                minecraft.level = null;
                minecraft.player = null;
                minecraft.gameMode = null;
                minecraft.hitResult = null;
                entities.clear();
            }
            case "unload" -> {
                if (minecraft.level != null) {
                    NeoForge.EVENT_BUS.post(new LevelEvent.Unload(minecraft.level));
                }
                minecraft.level = null;
            }
            case "voice" -> voice(words);
            case "payload" -> {
                expect(words, 4, "payload NAME RADIUS LOUDNESS");
                payload(entity(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3]));
            }
            case "render" -> render();
            case "tick" -> ticks(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            default -> throw new IllegalArgumentException("unknown line: " + words[0]);
        }
    }

    @Override
    void tick() {
        final LocalPlayer player = minecraft.player;
        if (player != null) {
            // The move since the last tick is the player's motion, and a block right under the feet
            // is ground.
            player.setDeltaMovement(player.position().subtract(new Vec3(player.xOld, player.yOld, player.zOld)));
            if (minecraft.level != null) {
                // The game decides ground contact from collisions while moving; here it only
                // checks whether the one block 0.01 below the feet's centre is not air, so
                // standing half over an edge reads as airborne.
                player.setOnGround(!minecraft.level.getBlockState(
                        BlockPos.containing(player.getX(), player.getY() - 0.01D, player.getZ())).isAir());
            }
        }
        for (Entity entity : entities.values()) {
            entity.setOldPos();
        }
        updateHitResult();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (minecraft.screen == null && minecraft.player != null) {
            // A queued click triggers the attack once; otherwise a held button triggers it each tick.
            if (minecraft.options.keyAttack.consumeClick() || minecraft.options.keyAttack.isDown()) {
                final InputEvent.InteractionKeyMappingTriggered event =
                        NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(true));
                if (!event.isCanceled() && minecraft.hitResult instanceof BlockHitResult hit
                        && hit.getType() == HitResult.Type.BLOCK) {
                    // Where the game would start or continue breaking the target through its game
                    // mode, this host only prints the hit block's position, and the level keeps
                    // the block.
                    final BlockPos pos = hit.getBlockPos();
                    System.out.println("mining " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
                }
            }
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private void setBlocks(String[] words, int fromIndex, int toIndex, int idIndex) {
        if (minecraft.level == null) {
            minecraft.level = new ClientLevel();
        }
        final ClientLevel level = minecraft.level;
        final BlockState state = blockState(words, idIndex);
        final int x1 = Integer.parseInt(words[fromIndex]);
        final int y1 = Integer.parseInt(words[fromIndex + 1]);
        final int z1 = Integer.parseInt(words[fromIndex + 2]);
        final int x2 = Integer.parseInt(words[toIndex]);
        final int y2 = Integer.parseInt(words[toIndex + 1]);
        final int z2 = Integer.parseInt(words[toIndex + 2]);
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                    level.setBlock(new BlockPos(x, y, z), state);
                }
            }
        }
        updateHitResult();
    }

    private static BlockState blockState(String[] words, int idIndex) {
        final ResourceLocation id = ResourceLocation.parse(words[idIndex]);
        Block block = BuiltInRegistries.BLOCK.get(id);
        if (block == null) {
            if (words.length <= idIndex + 1) {
                throw new IllegalArgumentException("a new block needs its step sound");
            }
            block = BuiltInRegistries.BLOCK.register(id, new Block(new SoundType(
                    SoundEvent.createVariableRangeEvent(ResourceLocation.parse(words[idIndex + 1])))));
        }
        return block.defaultBlockState();
    }

    private ClientLevel requireLevel() {
        if (minecraft.level == null) {
            throw new IllegalStateException("no level: place the player first");
        }
        return minecraft.level;
    }

    private LocalPlayer requirePlayer() {
        if (minecraft.player == null) {
            throw new IllegalStateException("no player");
        }
        return minecraft.player;
    }

    private void placePlayer(Vec3 feet, float yaw, float pitch) {
        if (minecraft.level == null) {
            minecraft.level = new ClientLevel();
        }
        if (minecraft.player == null) {
            minecraft.player = new LocalPlayer(uuidOf("me"));
            minecraft.level.addEntity(minecraft.player);
            minecraft.gameMode = new MultiPlayerGameMode();
            entities.put("me", minecraft.player);
        }
        minecraft.player.setPos(feet.x, feet.y, feet.z);
        minecraft.player.setRot(yaw, pitch);
        updateHitResult();
    }

    private void placeEntity(String name, String kind, Vec3 feet) {
        Entity entity = entities.get(name);
        if (entity == null) {
            final UUID uuid = uuidOf(name);
            entity = switch (kind) {
                case "player" -> new Player(uuid);
                case "creeper" -> new Creeper(uuid);
                case "hostile" -> new Monster(uuid);
                case "passive" -> new Animal(uuid);
                default -> throw new IllegalArgumentException("unknown kind " + kind);
            };
            requireLevel().addEntity(entity);
            entities.put(name, entity);
        }
        entity.setPos(feet.x, feet.y, feet.z);
    }

    private Entity entity(String name) {
        final Entity entity = entities.get(name);
        if (entity == null) {
            throw new IllegalArgumentException("no entity " + name);
        }
        return entity;
    }

    private void updateHitResult() {
        if (minecraft.level == null || minecraft.player == null) {
            minecraft.hitResult = null;
            return;
        }
        final Vec3 eyes = minecraft.player.getEyePosition();
        // The game's pick also looks for entities and takes block reach from the player's
        // attributes; this host clips blocks only, out to the fixed REACH of 4.5, so an entity
        // never becomes the hit result.
        minecraft.hitResult = minecraft.level.clip(new ClipContext(eyes,
                eyes.add(minecraft.player.getLookAngle().scale(REACH)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, minecraft.player));
    }

    private void attack(String action) {
        final KeyMapping attack = minecraft.options.keyAttack;
        switch (action) {
            case "press" -> {
                // With a screen open the click goes to the screen, so the binding is neither held nor clicked.
                if (minecraft.screen == null) {
                    attack.setDown(true);
                    attack.click();
                }
                NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(attack.getKey().value(), GLFW_PRESS));
            }
            case "release" -> {
                attack.setDown(false);
                NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(attack.getKey().value(), GLFW_RELEASE));
            }
            default -> throw new IllegalArgumentException("attack press|release");
        }
    }

    private void key(String name, String action) {
        final KeyMapping mapping = keyMappings.get(name);
        if (mapping == null) {
            throw new IllegalArgumentException("no key mapping " + name);
        }
        switch (action) {
            case "press" -> {
                mapping.setDown(true);
                mapping.click();
            }
            case "release" -> mapping.setDown(false);
            case "click" -> mapping.click();
            default -> throw new IllegalArgumentException("key NAME press|release|click");
        }
    }

    private void press(String label) {
        if (minecraft.screen == null) {
            throw new IllegalStateException("no screen is open");
        }
        for (Button button : minecraft.screen.children()) {
            if (button.getMessage().getString().equals(label)) {
                button.onPress();
                return;
            }
        }
        throw new IllegalArgumentException("no button " + label);
    }

    private void escape() {
        if (minecraft.screen == null) {
            return;
        }
        final boolean paused = minecraft.screen.isPauseScreen();
        minecraft.screen.onClose();
        if (paused) {
            NeoForge.EVENT_BUS.post(new ClientPauseChangeEvent.Post(false));
        }
    }

    private void respawn() {
        final LocalPlayer old = requirePlayer();
        final LocalPlayer respawned = new LocalPlayer(old.getUUID());
        // The game puts the new player where the server sends it; this host keeps the old
        // position, so a respawn never moves the player.
        respawned.setPos(old.getX(), old.getY(), old.getZ());
        final ClientLevel level = requireLevel();
        level.removeEntity(old);
        level.addEntity(respawned);
        minecraft.player = respawned;
        entities.put("me", respawned);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone());
        minecraft.setScreen(null);
    }

    private void voice(String[] words) throws InterruptedException {
        expect(words, 2, "voice connect|disconnect|local RMS MS|remote NAME RMS MS");
        switch (words[1]) {
            case "connect" -> voiceChat.post(new ClientVoicechatConnectionEvent(true));
            case "disconnect" -> voiceChat.post(new ClientVoicechatConnectionEvent(false));
            case "local" -> {
                expect(words, 4, "voice local RMS MS");
                postTone(words[2], words[3], ClientSoundEvent::new);
            }
            case "remote" -> {
                expect(words, 5, "voice remote NAME RMS MS");
                final UUID speaker = entities.containsKey(words[2]) ? entities.get(words[2]).getUUID() : uuidOf(words[2]);
                final UUID channel = voiceChannels.computeIfAbsent(words[2], ignored -> UUID.randomUUID());
                postTone(words[3], words[4], audio -> new ClientReceiveSoundEvent.EntitySound(channel, speaker, audio));
            }
            default -> throw new IllegalArgumentException("voice connect|disconnect|local|remote");
        }
    }

    /** Posts 20 ms frames of a tone at that RMS, one every 20 ms of real time. */
    private void postTone(String rms, String millis, Function<short[], Event> event) throws InterruptedException {
        final int frames = Integer.parseInt(millis) / 20;
        final long start = System.nanoTime();
        for (int frame = 0; frame < frames; frame++) {
            voiceChat.post(event.apply(OpusFrames.tone(Double.parseDouble(rms), 960, frame * 960)));
            sleepFrame(start, frame);
        }
    }

    /** Writes the server's payload through its codec, reads it back and hands it to its handler. */
    private void payload(Entity speaker, float radius, float loudness) throws Exception {
        final Vec3 eyes = speaker.getEyePosition();
        final CustomPacketPayload payload = (CustomPacketPayload) Class.forName("com.obletro.echoblind.network.SharedVoicePulsePayload")
                .getConstructor(UUID.class, double.class, double.class, double.class, float.class, float.class)
                .newInstance(speaker.getUUID(), eyes.x, eyes.y, eyes.z, radius, loudness);
        // The game sends this payload over the connection; here it goes through the registered
        // codec to bytes and straight back in process, so encoding, decoding and the constructor's
        // checks all run inside this call.
        final PayloadRegistrar.Registration<?> registration = PayloadRegistrar.registration(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("no handler for " + payload.type().id());
        }
        deliver(registration, registration.encode(payload));
    }

    private static <T extends CustomPacketPayload> void deliver(PayloadRegistrar.Registration<T> registration, byte[] bytes) {
        registration.handle(registration.decode(bytes));
    }

    private void render() {
        RenderSystem.takeClears();
        final MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        buffers.takeDrawn();
        final GuiGraphics graphics = new GuiGraphics(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        if (minecraft.level != null && minecraft.player != null) {
            final Camera camera = new Camera(minecraft.player.getEyePosition());
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.IN_ORDER) {
                // The game passes its real projection and the frame's partial tick; here the
                // matrix is an identity and the partial tick is always 1.0.
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new Matrix4f(), camera, runsNormally -> 1.0F));
            }
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        if (minecraft.screen != null) {
            minecraft.screen.render(graphics, 0, 0, 1.0F);
        }
        // With no pixels to read, black is judged from the recorded clears: any colour-buffer
        // clear with zero red, green and blue counts, whatever its alpha.
        final boolean black = RenderSystem.takeClears().stream().anyMatch(clear -> (clear.mask() & GL_COLOR_BUFFER_BIT) != 0
                && clear.color()[0] == 0.0F && clear.color()[1] == 0.0F && clear.color()[2] == 0.0F);
        System.out.println("frame: world " + (black ? "black" : "shown"));
        final List<MultiBufferSource.Line> lines = buffers.takeDrawn();
        final long depthTested = lines.stream().filter(drawn -> drawn.renderType().depthTested()).count();
        System.out.println("lines: " + depthTested + " depth-tested, " + (lines.size() - depthTested) + " through walls");
        final Map<String, Integer> colours = new LinkedHashMap<>();
        for (MultiBufferSource.Line drawn : lines) {
            colours.merge(String.format(Locale.ROOT, "%.2f,%.2f,%.2f", drawn.red(), drawn.green(), drawn.blue()), 1, Integer::sum);
        }
        colours.forEach((colour, count) -> System.out.println("colour " + colour + ": " + count));
        graphics.texts().forEach(text -> System.out.println("text: " + text));
        graphics.fills().forEach(fill -> System.out.println("fill: " + fill));
    }

    private record HostSound(ResourceLocation location, SoundSource source, Vec3 position, float volume) implements SoundInstance {
        @Override
        public ResourceLocation getLocation() {
            return location;
        }

        @Override
        public SoundSource getSource() {
            return source;
        }

        @Override
        public double getX() {
            return position.x;
        }

        @Override
        public double getY() {
            return position.y;
        }

        @Override
        public double getZ() {
            return position.z;
        }

        @Override
        public float getVolume() {
            return volume;
        }

        @Override
        public boolean isRelative() {
            return false;
        }
    }
}
