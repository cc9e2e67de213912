/*
 * Holds the state of one echo pulse: where and when it started, its spec and category, an optional
 * focus cone, and the surfaces and entities its ray scan finds. Faces are added at most once,
 * keyed by position and side, and entities at most once, keyed by UUID. Each new face is also
 * handed to the memory cache when one was supplied. Renderers read the unmodifiable lists and ask
 * for an alpha per item. The pulse counts as expired only after its scan job completes and all of
 * its fade windows have passed.
 */
package com.obletro.echoblind.client.echo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class EchoPulse {
    private final ClientLevel level;
    private final Vec3 origin;
    /**
     * Surface distances are measured from origin, while scanOrigin is only stored here and
     * returned through its getter.
     */
    private final Vec3 scanOrigin;
    private final long startNanos;
    private final EchoPulseCategory category;
    private final EchoPulseSpec spec;
    private final int sourceEntityId;
    private final EchoMemoryCache memoryCache;
    private final Vec3 focusDirection;
    /**
     * Set to -1.0 by the shorter constructor, where there is also no focus direction.
     */
    private final double coneCosine;
    private final ArrayList<EchoSurface> surfaces = new ArrayList<>();
    private final List<EchoSurface> surfaceView = Collections.unmodifiableList(this.surfaces);
    private final Set<FaceKey> discoveredFaces = new HashSet<>();
    private final ArrayList<EchoEntity> entities = new ArrayList<>();
    private final List<EchoEntity> entityView = Collections.unmodifiableList(this.entities);
    private final Set<UUID> discoveredEntities = new HashSet<>();
    private final EchoScanner.ScanJob scanJob;
    /**
     * Latest discovery time of any surface, starting at startNanos; a late discovery can push
     * expiry past the nominal end.
     */
    private long latestSurfaceDiscoveryNanos;

    public EchoPulse(
        ClientLevel level,
        Vec3 origin,
        Vec3 scanOrigin,
        long startNanos,
        EchoPulseCategory category,
        EchoPulseSpec spec,
        int sourceEntityId
    ) {
        // Creates an unfocused pulse with no memory cache.
        this(level, origin, scanOrigin, startNanos, category, spec, sourceEntityId,
            null, null, -1.0D);
    }

    public EchoPulse(
        ClientLevel level,
        Vec3 origin,
        Vec3 scanOrigin,
        long startNanos,
        EchoPulseCategory category,
        EchoPulseSpec spec,
        int sourceEntityId,
        EchoMemoryCache memoryCache,
        Vec3 focusDirection,
        double coneCosine
    ) {
        this.level = level;
        this.origin = origin;
        this.scanOrigin = scanOrigin;
        this.startNanos = startNanos;
        this.category = category;
        this.spec = spec;
        this.sourceEntityId = sourceEntityId;
        this.memoryCache = memoryCache;
        // The focus direction is normalized once here; null means the pulse is unfocused.
        this.focusDirection = focusDirection == null ? null : focusDirection.normalize();
        this.coneCosine = coneCosine;
        // The scan job is sized from the spec's ray count; its completion gates expiry and feeds
        // the debug ray counts.
        this.scanJob = new EchoScanner.ScanJob(spec.rayCount());
        this.latestSurfaceDiscoveryNanos = startNanos;
    }

    public boolean addSurface(BlockPos blockPos, Direction face, Vec3 hitLocation, EchoMaterial material, long discoveredAtNanos) {
        FaceKey key = new FaceKey(blockPos.asLong(), face);
        // A repeated position-and-side hit returns false and changes nothing, so each face is
        // stored and passed to the cache only once.
        if (!this.discoveredFaces.add(key)) return false;

        EchoSurface surface = new EchoSurface(
            blockPos.immutable(),
            face,
            hitLocation,
            this.origin.distanceTo(hitLocation),
            material,
            discoveredAtNanos
        );
        this.surfaces.add(surface);
        // Recording happens after the surface is built, so the cache can compute arrival from this
        // pulse's start time and spec.
        if (this.memoryCache != null) this.memoryCache.record(surface, this);
        // Keeps the maximum, so a discovery reported out of order cannot shorten the pulse's
        // lifetime.
        this.latestSurfaceDiscoveryNanos = Math.max(this.latestSurfaceDiscoveryNanos, discoveredAtNanos);
        return true;
    }

    public boolean addSurface(BlockPos blockPos, Direction face, Vec3 hitLocation, long discoveredAtNanos) {
        return addSurface(blockPos, face, hitLocation, EchoMaterial.GENERIC, discoveredAtNanos);
    }

    public float blockAlpha(EchoSurface surface, long nowNanos) {
        // Unlike entityAlpha, this also passes the surface's discovery time to the envelope.
        return PulseEnvelope.alphaAfterDiscovery(nowNanos, this.startNanos, surface.distance(),
            this.spec.expansionBlocksPerSecond(), this.spec.blockFadeNanos(), this.spec.strength(),
            surface.discoveredAtNanos());
    }

    public boolean addEntity(EchoEntity entity) {
        if (!this.discoveredEntities.add(entity.uuid())) return false;
        this.entities.add(entity);
        return true;
    }

    public float entityAlpha(EchoEntity entity, long nowNanos) {
        // Strength is scaled by the entity's visibility factor, so a factor of 0.5 with strength
        // 1.0 fades from half strength.
        return PulseEnvelope.alpha(nowNanos, this.startNanos, entity.distance(),
            this.spec.expansionBlocksPerSecond(), this.spec.entityFadeNanos(),
            this.spec.strength() * entity.visibilityFactor());
    }

    public boolean isExpired(long nowNanos) {
        // A pulse never expires while its scan is unfinished, however much time has passed.
        if (!this.scanJob.complete()) return false;

        // Expiry is the later of two ends: start plus expansion plus the longer fade, or the last
        // discovery plus the block fade. For example, start 0, expansion 1 s and fades of 0.8 s
        // and 0.5 s give 1.8 s, but a face found at 1.5 s with a block fade of 0.8 s pushes expiry
        // to 2.3 s.
        long nominalEnd = this.startNanos + this.spec.expansionDurationNanos()
            + Math.max(this.spec.blockFadeNanos(), this.spec.entityFadeNanos());
        long lastSurfaceEnd = this.latestSurfaceDiscoveryNanos + this.spec.blockFadeNanos();
        return nowNanos >= Math.max(nominalEnd, lastSurfaceEnd);
    }

    public ClientLevel level() {
        return this.level;
    }

    public Vec3 origin() {
        return this.origin;
    }

    public Vec3 scanOrigin() {
        return this.scanOrigin;
    }

    public long startNanos() {
        return this.startNanos;
    }

    public EchoPulseCategory category() {
        return this.category;
    }

    public EchoPulseSpec spec() {
        return this.spec;
    }

    public int sourceEntityId() {
        return this.sourceEntityId;
    }

    public boolean focused() {
        return this.focusDirection != null;
    }

    public Vec3 focusDirection() {
        return this.focusDirection;
    }

    public double coneCosine() {
        return this.coneCosine;
    }

    public List<EchoSurface> surfaces() {
        return this.surfaceView;
    }

    public List<EchoEntity> entities() {
        return this.entityView;
    }

    public int completedRays() {
        return this.scanJob.completedRays();
    }

    public int totalRays() {
        return this.scanJob.totalRays();
    }

    public boolean scanComplete() {
        return this.scanJob.complete();
    }

    public double scanDurationMilliseconds() {
        return this.scanJob.durationNanos() / 1_000_000.0D;
    }

    EchoScanner.ScanJob scanJob() {
        return this.scanJob;
    }

    /**
     * Block position packed into a long, plus the side; used only for this pulse's duplicate
     * check.
     */
    private record FaceKey(long blockPos, Direction face) {
    }
}
