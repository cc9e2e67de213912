/*
 * On each client tick, records recent positions of the entities in active echo pulses on the
 * current level, and keeps a short trail for each entity UUID that callers read through points.
 * onClientTick collects the candidates from the pulse manager. sample appends a point when enough
 * time has passed or the entity has moved far enough. The tick then drops points older than the
 * configured lifetime. Turning trails off, leaving the world or changing level wipes all state
 * through clear.
 */
package com.obletro.echoblind.client.echo;

import com.obletro.echoblind.client.config.EchoBlindConfig;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class EntityTrailTracker {
  private static final int MAX_POINTS_PER_ENTITY = 18;
  /**
   * 75 ms in nanoseconds. A new point is skipped only when less than this has passed and the
   * movement is also below the distance threshold.
   */
  private static final long MIN_SAMPLE_NANOS = 75_000_000L;
  /**
   * A squared distance, so the smallest step that counts is 0.035 blocks.
   */
  private static final double MIN_MOVEMENT_SQUARED = 0.035D * 0.035D;

  private final EchoPulseManager pulseManager;
  private final Map<UUID, TrailData> trails = new HashMap<>();
  /**
   * UUIDs sampled during the current tick. It lets a UUID be sampled once per tick even when
   * several pulses contain it, and it keeps the trails of entities that are still inside a pulse.
   */
  private final Set<UUID> trackedThisTick = new HashSet<>();
  private ClientLevel trackedLevel;

  public EntityTrailTracker(EchoPulseManager pulseManager) {
    this.pulseManager = pulseManager;
  }

  @SubscribeEvent
  public void onClientTick(ClientTickEvent.Post event) {
    Minecraft minecraft = Minecraft.getInstance();
    if (!EchoBlindConfig.ENTITY_TRAILS_ENABLED.getAsBoolean()
        || minecraft.level == null
        || minecraft.player == null) {
      clear();
      return;
    }
    // A new level object means the old trails belong to another world, so they are dropped before
    // sampling.
    if (minecraft.level != trackedLevel) {
      clear();
      trackedLevel = minecraft.level;
    }
    long now = System.nanoTime();
    // Converts config milliseconds to nanoseconds, so 1500 ms becomes 1_500_000_000.
    long lifetime = EchoBlindConfig.ENTITY_TRAIL_DURATION_MS.getAsInt() * 1_000_000L;
    trackedThisTick.clear();
    for (EchoPulse pulse : pulseManager.activePulses()) {
      if (pulse.level() != minecraft.level) continue;
      for (EchoEntity echo : pulse.entities()) {
        if (!trackedThisTick.add(echo.uuid())) continue;
        Entity entity = minecraft.level.getEntity(echo.entityId());
        // The UUID check confirms that the numeric id still belongs to the entity the echo
        // recorded, since an id can point to a different entity.
        if (entity == null || entity.isRemoved() || !entity.getUUID().equals(echo.uuid())) continue;
        sample(echo.uuid(), entity.getBoundingBox().getCenter(), now);
      }
    }
    // Expired points are removed first. A trail is then removed when it is empty, or when its
    // entity was not sampled this tick and was last seen more than one lifetime ago.
    trails.entrySet().removeIf(entry -> {
      TrailData trail = entry.getValue();
      trail.points.removeIf(point -> now - point.atNanos() > lifetime);
      return trail.points.isEmpty()
          || (!trackedThisTick.contains(entry.getKey()) && now - trail.lastSeenNanos > lifetime);
    });
  }

  private void sample(UUID uuid, Vec3 position, long nowNanos) {
    TrailData trail = trails.computeIfAbsent(uuid, ignored -> new TrailData());
    trail.lastSeenNanos = nowNanos;
    // A point 50 ms after the last one, with a move of 0.02 blocks, is skipped. The same move 80
    // ms after the last point is recorded.
    if (trail.lastPosition != null
        && nowNanos - trail.lastSampleNanos < MIN_SAMPLE_NANOS
        && trail.lastPosition.distanceToSqr(position) < MIN_MOVEMENT_SQUARED) {
      return;
    }
    // The deque holds the oldest point first, and after each append the oldest points are trimmed
    // so that at most 18 remain.
    trail.points.addLast(new TrailPoint(position, nowNanos));
    trail.lastPosition = position;
    trail.lastSampleNanos = nowNanos;
    while (trail.points.size() > MAX_POINTS_PER_ENTITY) trail.points.removeFirst();
  }

  public Iterable<TrailPoint> points(UUID uuid) {
    TrailData trail = trails.get(uuid);
    // Returns the live deque, so callers see later changes and should only iterate it.
    return trail == null ? List.of() : trail.points;
  }

  public void clear() {
    trails.clear();
    trackedThisTick.clear();
    trackedLevel = null;
  }

  public record TrailPoint(Vec3 position, long atNanos) {}

  private static final class TrailData {
    private final ArrayDeque<TrailPoint> points = new ArrayDeque<>();
    private Vec3 lastPosition;
    private long lastSampleNanos;
    private long lastSeenNanos;
  }
}
