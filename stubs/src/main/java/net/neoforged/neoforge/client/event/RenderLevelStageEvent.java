// Stand-in for NeoForge's level render event, posted once for each stage of a frame in order.
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    /**
     * Carries only stage, model-view matrix, camera and partial tick; NeoForge's event also gives
     * the projection matrix, level renderer and frustum.
     */
    private final Stage stage;
    private final Matrix4f modelViewMatrix;
    private final Camera camera;
    private final DeltaTracker partialTick;

    public RenderLevelStageEvent(Stage stage, Matrix4f modelViewMatrix, Camera camera, DeltaTracker partialTick) {
        this.stage = stage;
        this.modelViewMatrix = modelViewMatrix;
        this.camera = camera;
        this.partialTick = partialTick;
    }

    public Stage getStage() {
        return stage;
    }

    public Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public Camera getCamera() {
        return camera;
    }

    public DeltaTracker getPartialTick() {
        return partialTick;
    }

    public record Stage(String name) {
        public static final Stage AFTER_SKY = new Stage("after_sky");
        public static final Stage AFTER_SOLID_BLOCKS = new Stage("after_solid_blocks");
        public static final Stage AFTER_ENTITIES = new Stage("after_entities");
        public static final Stage AFTER_TRANSLUCENT_BLOCKS = new Stage("after_translucent_blocks");
        public static final Stage AFTER_PARTICLES = new Stage("after_particles");
        public static final Stage AFTER_WEATHER = new Stage("after_weather");
        public static final Stage AFTER_LEVEL = new Stage("after_level");

        /** Host side: every stage, in the order a frame passes them. */
        public static final List<Stage> IN_ORDER = List.of(AFTER_SKY, AFTER_SOLID_BLOCKS, AFTER_ENTITIES,
                AFTER_TRANSLUCENT_BLOCKS, AFTER_PARTICLES, AFTER_WEATHER, AFTER_LEVEL);
    }
}
