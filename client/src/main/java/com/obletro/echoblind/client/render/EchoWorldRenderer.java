/*
 * Draws the echo outlines each frame in three layers: remembered block faces from the memory
 * cache, the faces and entities of each active pulse, and occluded entities through walls. render
 * builds a camera-relative pose and fills the depth-tested line buffer, then flushes it before
 * filling and flushing the through-wall buffer. Each face goes through renderCachedFace, which
 * applies distance uncertainty and blends the pulse color toward the material color. renderFace
 * then draws the face outline.
 */
package com.obletro.echoblind.client.render;

import com.obletro.echoblind.client.config.EchoBlindConfig;
import com.obletro.echoblind.client.echo.EchoMaterial;
import com.obletro.echoblind.client.echo.EchoMemoryCache;
import com.obletro.echoblind.client.echo.EchoPulse;
import com.obletro.echoblind.client.echo.EchoPulseCategory;
import com.obletro.echoblind.client.echo.EchoPulseManager;
import com.obletro.echoblind.client.echo.EchoSurface;
import com.obletro.echoblind.client.echo.EntityTrailTracker;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class EchoWorldRenderer {
	/**
	 * Pushes outlines 0.002 blocks off the block so they do not lie exactly on its surface, where
	 * depth testing would make them flicker.
	 */
	private static final double FACE_OFFSET = 0.002D;
	/**
	 * Also used for every remembered memory face.
	 */
	private static final float[] PLAYER_COLOR = {0.78F, 0.94F, 1.0F};
	private static final float[] MICROPHONE_COLOR = {0.72F, 0.58F, 1.0F};
	private static final float[] CREEPER_COLOR = {1.0F, 0.25F, 0.12F};
	private static final float[] HOSTILE_COLOR = {1.0F, 0.55F, 0.28F};
	private static final float[] PASSIVE_COLOR = {0.45F, 0.8F, 0.95F};
	private static final float[] EXPLOSION_COLOR = {1.0F, 0.82F, 0.35F};
	private static final float[] FOOTSTEP_COLOR = {0.45F, 0.65F, 0.72F};

	private final EchoPulseManager pulseManager;
	private final EchoEntityRenderer entityRenderer;

	public EchoWorldRenderer(final EchoPulseManager pulseManager, final EntityTrailTracker trailTracker) {
		this.pulseManager = pulseManager;
		this.entityRenderer = new EchoEntityRenderer(trailTracker);
	}

	public void render(final RenderLevelStageEvent event) {
		final Minecraft minecraft = Minecraft.getInstance();
		// Nothing is drawn without a loaded world, or when there are no active pulses and no
		// memory to show.
		final boolean hasMemory = EchoBlindConfig.ECHO_MEMORY_ENABLED.getAsBoolean() && !pulseManager.memory().surfaces().isEmpty();
		if (minecraft.level == null || (pulseManager.activePulses().isEmpty() && !hasMemory)) {
			return;
		}

		// The stack starts from the event's model-view matrix and is then shifted by minus the
		// camera position, so vertices can be given in world coordinates.
		final PoseStack poses = new PoseStack();
		poses.mulPose(event.getModelViewMatrix());
		final Vec3 camera = event.getCamera().getPosition();
		poses.translate(-camera.x, -camera.y, -camera.z);

		final MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
		final VertexConsumer lines = buffers.getBuffer(EchoRenderTypes.DEPTH_TESTED_LINES);
		final long now = System.nanoTime();

		if (hasMemory) {
			for (final EchoMemoryCache.RememberedSurface remembered : pulseManager.memory().surfaces()) {
				final float alpha = EchoMemoryCache.alpha(remembered, now);
				if (alpha <= 0.01F) {
					continue;
				}

				// For memory faces, distance is measured from the camera over 24 blocks. Example:
				// a block 12 blocks away gives 0.5, and anything past 24 gives 1.
				final double distanceRatio = Math.clamp(camera.distanceTo(Vec3.atCenterOf(remembered.blockPos())) / 24.0D, 0.0D, 1.0D);
				renderCachedFace(
						poses, lines, remembered.blockPos(), remembered.face(), remembered.material(),
						PLAYER_COLOR, alpha, distanceRatio, now, 0.82F);
			}
		}

		for (final EchoPulse pulse : pulseManager.activePulses()) {
			if (pulse.level() != minecraft.level) {
				continue;
			}

			final float[] color = colorFor(pulse.category());
			for (final EchoSurface surface : pulse.surfaces()) {
				// Face alpha is the pulse fade scaled by the material's response.
				final float alpha = pulse.blockAlpha(surface, now) * surface.material().response();
				if (alpha > 0.01F) {
					// Pulse faces use their distance from the pulse as a fraction of its maximum
					// radius, not their distance from the camera.
					renderCachedFace(
							poses,
							lines,
							surface.blockPos(),
							surface.face(),
							surface.material(),
							color,
							alpha,
							surface.distance() / pulse.spec().maximumRadius(),
							now,
							materialMix(pulse.category()));
				}
			}

			// Entity boxes go into the same depth-tested buffer before it is flushed.
			entityRenderer.renderDepthTested(event, poses, lines, pulse, now);
		}

		// Ending this batch first draws the depth-tested lines before the through-wall pass.
		buffers.endBatch(EchoRenderTypes.DEPTH_TESTED_LINES);

		final VertexConsumer throughWallLines = buffers.getBuffer(EchoRenderTypes.THROUGH_WALL_LINES);
		for (final EchoPulse pulse : pulseManager.activePulses()) {
			if (pulse.level() == minecraft.level) {
				entityRenderer.renderThroughWall(event, poses, throughWallLines, pulse, now);
			}
		}

		buffers.endBatch(EchoRenderTypes.THROUGH_WALL_LINES);
	}

	private static void renderCachedFace(
			final PoseStack poses, final VertexConsumer lines,
			final BlockPos pos, final Direction face, final EchoMaterial material,
			final float[] pulseColor, final float alpha, final double distanceRatio,
			final long nowNanos, final float materialMix) {
		// A strength of 0 makes fragmentVisible always true, jitter 0 and clarity 1, which turns
		// uncertainty off.
		final double uncertainty = EchoBlindConfig.DISTANCE_UNCERTAINTY_ENABLED.getAsBoolean()
				? EchoBlindConfig.DISTANCE_UNCERTAINTY_STRENGTH.getAsDouble() : 0.0D;
		// The seed combines the packed block position with the face index in the top byte, so
		// faces of one block get different flicker and jitter.
		final long seed = pos.asLong() ^ ((long) face.ordinal()) << 56;
		if (!EchoVisualMath.fragmentVisible(seed, nowNanos, distanceRatio, uncertainty)) {
			return;
		}

		final float clarity = EchoVisualMath.clarity(distanceRatio, uncertainty);
		// Ores always show their full material color. Other materials move the given fraction from
		// the pulse color toward the material color, e.g. 0.4 moves each channel 40% of the way.
		// When material colors are off, the pulse color is used unchanged.
		final float mix = EchoBlindConfig.MATERIAL_COLORS_ENABLED.getAsBoolean()
				? (material.isOre() ? 1.0F : materialMix) : 0.0F;
		final float red = pulseColor[0] + (material.red() - pulseColor[0]) * mix;
		final float green = pulseColor[1] + (material.green() - pulseColor[1]) * mix;
		final float blue = pulseColor[2] + (material.blue() - pulseColor[2]) * mix;
		final double jitterX = EchoVisualMath.jitter(seed, nowNanos, distanceRatio, uncertainty, 0);
		final double jitterY = EchoVisualMath.jitter(seed, nowNanos, distanceRatio, uncertainty, 1);
		final double jitterZ = EchoVisualMath.jitter(seed, nowNanos, distanceRatio, uncertainty, 2);
		renderFace(poses, lines, pos, face, red, green, blue, alpha * clarity, jitterX, jitterY, jitterZ);
	}

	private static void renderFace(
			final PoseStack poses, final VertexConsumer lines,
			final BlockPos pos, final Direction face,
			final float red, final float green, final float blue, final float alpha,
			final double jitterX, final double jitterY, final double jitterZ) {

		// Jitter moves the whole unit cube. The switch then collapses one axis onto the chosen
		// face and pushes it outward by FACE_OFFSET; e.g. UP at y 64 with no jitter gives minY =
		// maxY = 65.002.
		double minX = pos.getX() + jitterX;
		double minY = pos.getY() + jitterY;
		double minZ = pos.getZ() + jitterZ;
		double maxX = minX + 1.0D;
		double maxY = minY + 1.0D;
		double maxZ = minZ + 1.0D;

		switch (face) {
			case DOWN -> maxY = minY -= FACE_OFFSET;
			case UP -> minY = maxY += FACE_OFFSET;
			case NORTH -> maxZ = minZ -= FACE_OFFSET;
			case SOUTH -> minZ = maxZ += FACE_OFFSET;
			case WEST -> maxX = minX -= FACE_OFFSET;
			case EAST -> minX = maxX += FACE_OFFSET;
		}

		// Draw only the outline of the highlighted face.
		if (minX == maxX) {
			renderRectangle(
					poses, lines,
					minX, minY, minZ,
					minX, maxY, minZ,
					minX, maxY, maxZ,
					minX, minY, maxZ,
					red, green, blue, alpha);
		} else if (minY == maxY) {
			renderRectangle(
					poses, lines,
					minX, minY, minZ,
					maxX, minY, minZ,
					maxX, minY, maxZ,
					minX, minY, maxZ,
					red, green, blue, alpha);
		} else {
			// Only NORTH and SOUTH reach here, where minZ equals maxZ, so the rectangle lies in an
			// XY plane.
			renderRectangle(
					poses, lines,
					minX, minY, minZ,
					maxX, minY, minZ,
					maxX, maxY, minZ,
					minX, maxY, minZ,
					red, green, blue, alpha);
		}
	}

	private static void renderRectangle(
			final PoseStack poses, final VertexConsumer lines,
			final double x0, final double y0, final double z0,
			final double x1, final double y1, final double z1,
			final double x2, final double y2, final double z2,
			final double x3, final double y3, final double z3,
			final float red, final float green, final float blue, final float alpha) {
		renderLine(poses, lines, x0, y0, z0, x1, y1, z1, red, green, blue, alpha);
		renderLine(poses, lines, x1, y1, z1, x2, y2, z2, red, green, blue, alpha);
		renderLine(poses, lines, x2, y2, z2, x3, y3, z3, red, green, blue, alpha);
		renderLine(poses, lines, x3, y3, z3, x0, y0, z0, red, green, blue, alpha);
	}

	/**
	 * The normal on both vertices is the unit direction of the line, which the lines vertex format
	 * carries.
	 */
	private static void renderLine(
			final PoseStack poses, final VertexConsumer lines,
			final double x0, final double y0, final double z0,
			final double x1, final double y1, final double z1,
			final float red, final float green, final float blue, final float alpha) {
		float normalX = (float) (x1 - x0);
		float normalY = (float) (y1 - y0);
		float normalZ = (float) (z1 - z0);
		final float length = (float) Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
		normalX /= length;
		normalY /= length;
		normalZ /= length;

		final PoseStack.Pose pose = poses.last();
		lines.addVertex(pose, (float) x0, (float) y0, (float) z0)
				.setColor(red, green, blue, alpha)
				.setNormal(pose, normalX, normalY, normalZ);
		lines.addVertex(pose, (float) x1, (float) y1, (float) z1)
				.setColor(red, green, blue, alpha)
				.setNormal(pose, normalX, normalY, normalZ);
	}

	/**
	 * Sets how far pulse faces lean toward material color: player and microphone pulses most,
	 * explosions least.
	 */
	private static float materialMix(final EchoPulseCategory category) {
		return switch (category) {
			case PLAYER, MICROPHONE -> 0.68F;
			case EXPLOSION -> 0.24F;
			case CREEPER, HOSTILE, PASSIVE, FOOTSTEP -> 0.4F;
		};
	}

	private static float[] colorFor(final EchoPulseCategory category) {
		return switch (category) {
			case PLAYER -> PLAYER_COLOR;
			case MICROPHONE -> MICROPHONE_COLOR;
			case EXPLOSION -> EXPLOSION_COLOR;
			case CREEPER -> CREEPER_COLOR;
			case HOSTILE -> HOSTILE_COLOR;
			case PASSIVE -> PASSIVE_COLOR;
			case FOOTSTEP -> FOOTSTEP_COLOR;
		};
	}
}
