/*
 * Draws wireframe boxes and fading motion trails around entities recorded in an echo pulse.
 * EchoWorldRenderer calls renderDepthTested for each pulse with the depth-tested line buffer, then
 * renderThroughWall with the no-depth buffer, so visible and occluded entities are drawn in
 * separate passes. Each pass looks up the live entity by id and confirms its UUID. It scales the
 * pulse fade by a per-kind strength and picks a color. Priming creepers get a red color and, when
 * visible, a pulsing alpha and a second outer box.
 */
package com.obletro.echoblind.client.render;

import com.obletro.echoblind.client.config.EchoBlindConfig;
import com.obletro.echoblind.client.echo.EchoEntity;
import com.obletro.echoblind.client.echo.EchoEntityKind;
import com.obletro.echoblind.client.echo.EchoPulse;
import com.obletro.echoblind.client.echo.EntityTrailTracker;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class EchoEntityRenderer {
	/**
	 * RGB channels in 0..1. entityColor hands out these shared arrays, so callers only read them.
	 */
	private static final float[] PLAYER_COLOR = {0.42F, 1.0F, 0.82F};
	private static final float[] URGENT_CREEPER_COLOR = {1.0F, 0.18F, 0.06F};
	private static final float[] CREEPER_COLOR = {0.92F, 0.48F, 0.16F};
	private static final float[] HOSTILE_COLOR = {1.0F, 0.42F, 0.24F};
	private static final float[] PASSIVE_COLOR = {0.42F, 0.78F, 0.92F};

	/**
	 * Timed position samples per entity UUID, read by renderTrail.
	 */
	private final EntityTrailTracker trailTracker;

	public EchoEntityRenderer(final EntityTrailTracker trailTracker) {
		this.trailTracker = trailTracker;
	}

	public void renderDepthTested(
			final RenderLevelStageEvent event,
			final PoseStack poses,
			final VertexConsumer lines,
			final EchoPulse pulse,
			final long nowNanos) {
		final Minecraft minecraft = Minecraft.getInstance();
		// Pulses from another level are skipped, since their entity ids would be looked up in the
		// wrong world.
		if (minecraft.level != pulse.level()) {
			return;
		}

		final float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(true);
		for (final EchoEntity echo : pulse.entities()) {
			// Occluded echoes belong to renderThroughWall; this pass draws only unoccluded ones.
			if (echo.occluded()) {
				continue;
			}

			final Entity entity = minecraft.level.getEntity(echo.entityId());
			// An id can be reused by a different entity after the original leaves, so the UUID
			// captured at echo time must also match.
			if (entity == null || entity.isRemoved() || !entity.getUUID().equals(echo.uuid())) {
				continue;
			}

			// Example: a passive mob at pulse alpha 0.5 gets 0.5 × 0.52 = 0.26. Anything at or
			// below 0.01 is skipped.
			float alpha = pulse.entityAlpha(echo, nowNanos) * kindStrength(echo.kind());
			if (alpha <= 0.01F) {
				continue;
			}

			// A creeper is urgent while swelling (getSwellDir() > 0) or ignited.
			final boolean urgentCreeper = entity instanceof Creeper creeper && (creeper.getSwellDir() > 0 || creeper.isIgnited());
			if (urgentCreeper) {
				// The multiplier swings between 0.44 and 1.0 with a period of about 2π × 70 ms ≈
				// 440 ms. Clamping keeps the result in 0..1.
				final float oscillation = 0.72F + 0.28F * (float) Math.sin(nowNanos / 70_000_000.0D);
				alpha = Math.clamp(alpha * oscillation, 0.0F, 1.0F);
			}

			final AABB box = interpolatedBox(entity, partialTick);
			final float[] color = entityColor(echo.kind(), urgentCreeper);
			LevelRenderer.renderLineBox(
					poses,
					lines,
					box.inflate(0.025D),
					color[0],
					color[1],
					color[2],
					alpha);

			if (EchoBlindConfig.ENTITY_TRAILS_ENABLED.getAsBoolean()) {
				renderTrail(poses, lines, echo, color, alpha, nowNanos);
			}

			// Urgent creepers get a second, wider box at 62% of the entity alpha.
			if (urgentCreeper) {
				LevelRenderer.renderLineBox(
						poses,
						lines,
						box.inflate(0.12D),
						1.0F,
						0.12F,
						0.04F,
						alpha * 0.62F);
			}
		}
	}

	public void renderThroughWall(
			final RenderLevelStageEvent event,
			final PoseStack poses,
			final VertexConsumer lines,
			final EchoPulse pulse,
			final long nowNanos) {
		final Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level != pulse.level()) {
			return;
		}

		final float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(true);
		for (final EchoEntity echo : pulse.entities()) {
			// Only occluded echoes tied to the pulse's source show through walls; other hidden
			// entities stay invisible.
			if (!echo.occluded() || !echo.associatedSource()) {
				continue;
			}

			final Entity entity = minecraft.level.getEntity(echo.entityId());
			if (entity == null || entity.isRemoved() || !entity.getUUID().equals(echo.uuid())) {
				continue;
			}

			// The alpha does not oscillate here, and the box is inflated to 0.06, wider than the
			// 0.025 used in the depth-tested pass.
			final float alpha = pulse.entityAlpha(echo, nowNanos) * kindStrength(echo.kind());
			if (alpha <= 0.01F) {
				continue;
			}

			final boolean urgentCreeper = entity instanceof Creeper creeper && (creeper.getSwellDir() > 0 || creeper.isIgnited());
			final float[] color = entityColor(echo.kind(), urgentCreeper);
			LevelRenderer.renderLineBox(
					poses,
					lines,
					interpolatedBox(entity, partialTick).inflate(0.06D),
					color[0],
					color[1],
					color[2],
					alpha);
		}
	}

	/**
	 * Shifts the current bounding box by the gap between the interpolated and current position.
	 * Example: old x 10, current x 11 and partialTick 0.25 give x 10.25, so the box moves by
	 * −0.75.
	 */
	private static AABB interpolatedBox(final Entity entity, final float partialTick) {
		final double x = Mth.lerp(partialTick, entity.xOld, entity.getX());
		final double y = Mth.lerp(partialTick, entity.yOld, entity.getY());
		final double z = Mth.lerp(partialTick, entity.zOld, entity.getZ());
		return entity.getBoundingBox().move(x - entity.getX(), y - entity.getY(), z - entity.getZ());
	}

	/**
	 * Draws a segment between each consecutive pair of points, in the order points() returns them.
	 * A segment's age is taken from the newer of its two timestamps. Ages outside 0..duration are
	 * dropped, and others fade linearly. Example: with a 1000 ms duration, a segment 250 ms old
	 * draws at 0.75 × 0.72 of the entity alpha.
	 */
	private void renderTrail(
			final PoseStack poses,
			final VertexConsumer lines,
			final EchoEntity echo,
			final float[] color,
			final float entityAlpha,
			final long nowNanos) {
		// Milliseconds become nanoseconds in long arithmetic to match System.nanoTime values.
		final long durationNanos = EchoBlindConfig.ENTITY_TRAIL_DURATION_MS.getAsInt() * 1_000_000L;
		Vec3 previous = null;
		long previousAt = 0L;

		for (final EntityTrailTracker.TrailPoint point : trailTracker.points(echo.uuid())) {
			if (previous != null) {
				final long age = nowNanos - Math.max(previousAt, point.atNanos());
				if (age >= 0L && age < durationNanos) {
					final float fade = 1.0F - (float) age / (float) durationNanos;
					renderLine(poses, lines, previous, point.position(), color[0], color[1], color[2], entityAlpha * fade * 0.72F);
				}
			}

			previous = point.position();
			previousAt = point.atNanos();
		}
	}

	private static void renderLine(
			final PoseStack poses,
			final VertexConsumer lines,
			final Vec3 start,
			final Vec3 end,
			final float red,
			final float green,
			final float blue,
			final float alpha) {
		final Vec3 delta = end.subtract(start);
		// Near-zero segments are skipped because normalizing them would divide by zero. The normal
		// stores the segment direction for the line vertex format.
		if (delta.lengthSqr() < 1.0E-8D) {
			return;
		}
		final Vec3 normal = delta.normalize();
		final PoseStack.Pose pose = poses.last();
		lines.addVertex(pose, (float) start.x, (float) start.y, (float) start.z)
				.setColor(red, green, blue, alpha)
				.setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
		lines.addVertex(pose, (float) end.x, (float) end.y, (float) end.z)
				.setColor(red, green, blue, alpha)
				.setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
	}

	/**
	 * Players and creepers fade at full strength, hostiles slightly less, and passive mobs at
	 * about half.
	 */
	private static float kindStrength(final EchoEntityKind kind) {
		return switch (kind) {
			case PLAYER -> 1.0F;
			case CREEPER -> 1.0F;
			case HOSTILE -> 0.92F;
			case PASSIVE -> 0.52F;
		};
	}

	/**
	 * Urgency overrides the color for the entity's kind.
	 */
	private static float[] entityColor(final EchoEntityKind kind, final boolean urgentCreeper) {
		if (urgentCreeper) {
			return URGENT_CREEPER_COLOR;
		}

		return switch (kind) {
			case PLAYER -> PLAYER_COLOR;
			case CREEPER -> CREEPER_COLOR;
			case HOSTILE -> HOSTILE_COLOR;
			case PASSIVE -> PASSIVE_COLOR;
		};
	}
}
