/*
 * Maps a SoundSnapshot to an echo preset by testing an ordered list of rules. Each rule's
 * predicate looks at the sound path or source, and a rule that needs an entity must also find a
 * matching living entity within 6 blocks. The first rule that passes both gates yields a
 * Classification carrying its category, an EchoPulseSpec scaled by the sound's volume, its source
 * cooldown for SoundDeduplicator, and the nearest associated entity, if any. Order matters because
 * one path can satisfy several predicates.
 */
package com.obletro.echoblind.client.sound;

import com.obletro.echoblind.client.echo.EchoPulseCategory;
import com.obletro.echoblind.client.echo.EchoPulseSpec;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Matches bounded sound snapshots to local creature/environment echo presets.
 */
public final class SoundEchoClassifier {
    /**
     * Suffixes that mark creature vocalisations; isVocal also requires the path to start with
     * "entity.".
     */
    private static final List<String> VOCAL_SUFFIXES = List.of(
            ".ambient", ".hurt", ".death", ".angry", ".growl", ".roar", ".scream",
            ".warn", ".whine", ".pant", ".howl", ".idle");

    /**
     * Creeper priming is listed before the generic explosion rule, and vocals before footsteps, so
     * the earlier rule wins. The numeric columns are radius, expansion seconds, block fade
     * seconds, entity fade seconds, strength, and source cooldown in nanoseconds.
     */
    private final List<SoundRule> rules = List.of(
            new SoundRule("creeper_prime", sound -> sound.id().getPath().equals("entity.creeper.primed")
                    || sound.id().getPath().equals("entity.creeper.hiss"),
                    EchoPulseCategory.CREEPER, 18.0, 0.80, 1.35, 2.00, 1.00f,
                    250_000_000L, Association.CREEPER, true),
            new SoundRule("explosion", sound -> sound.id().getPath().equals("entity.generic.explode")
                    || sound.id().getPath().endsWith(".explode")
                    || sound.id().getPath().contains("explosion"),
                    EchoPulseCategory.EXPLOSION, 24.0, 1.00, 1.20, 1.25, 1.00f,
                    350_000_000L, Association.NONE, false),
            new SoundRule("hostile_vocal", sound -> sound.source() == SoundSource.HOSTILE
                    && isVocal(sound.id().getPath()),
                    EchoPulseCategory.HOSTILE, 11.0, 0.75, 1.15, 1.50, 0.90f,
                    1_000_000_000L, Association.HOSTILE, true),
            new SoundRule("passive_vocal", sound -> sound.source() == SoundSource.NEUTRAL
                    && isVocal(sound.id().getPath()),
                    EchoPulseCategory.PASSIVE, 8.0, 0.70, 0.90, 1.50, 0.58f,
                    1_500_000_000L, Association.PASSIVE, true),
            new SoundRule("footstep", sound -> sound.id().getPath().startsWith("entity.")
                    && (sound.id().getPath().endsWith(".step") || sound.id().getPath().endsWith(".gallop")),
                    EchoPulseCategory.FOOTSTEP, 6.0, 0.55, 0.65, 0.75, 0.35f,
                    350_000_000L, Association.ANY_LIVING, true));

    /**
     * Returns the first matching preset, in rule order, whose entity association
     * requirement is met.
     */
    public Optional<Classification> classify(ClientLevel level, SoundSnapshot sound) {
        for (SoundRule rule : rules) {
            if (!rule.matcher().test(sound)) {
                continue;
            }
            // The entity search runs only for rules whose predicate matched; with association NONE
            // it returns null without querying the level.
            LivingEntity associated = findAssociated(level, sound.position(), rule.association(), 6.0);
            // A rule that needs an entity and finds none falls through to the next rule instead of
            // rejecting the whole sound.
            if (rule.requiresAssociation() && associated == null) {
                continue;
            }

            // Strength scales with the square root of volume, clamped to 0.55..1.0: volume 0.25
            // gives 0.5, raised to 0.55, so hostile strength 0.90 becomes 0.495; volume 2.0 gives
            // about 1.41, capped at 1.0.
            float volumeScale = Mth.clamp((float) Math.sqrt(Math.max(0.0f, sound.volume())), 0.55f, 1.0f);
            EchoPulseSpec spec = EchoPulseSpec.sound(
                    rule.radius(),
                    rule.expansionSeconds(),
                    seconds(rule.blockFadeSeconds()),
                    seconds(rule.entityFadeSeconds()),
                    rule.strength() * volumeScale);
            return Optional.of(new Classification(
                    rule.name(),
                    rule.category(),
                    spec,
                    rule.sourceCooldownNanos(),
                    associated));
        }
        return Optional.empty();
    }

    private static boolean isVocal(String path) {
        // Only paths starting with "entity." qualify, so other sounds that happen to end in a
        // listed suffix are not treated as vocal.
        if (!path.startsWith("entity.")) {
            return false;
        }
        for (String suffix : VOCAL_SUFFIXES) {
            if (path.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static LivingEntity findAssociated(ClientLevel level, Vec3 position, Association association, double radius) {
        if (association == Association.NONE) {
            return null;
        }
        // Cube centred on the sound, 12 blocks wide at radius 6; its corners reach about 10.4
        // blocks, farther than the radius itself.
        AABB area = new AABB(position.x - radius, position.y - radius, position.z - radius,
                position.x + radius, position.y + radius, position.z + radius);
        // NONE cannot reach here because of the early return; the case keeps the switch
        // exhaustive.
        Predicate<LivingEntity> filter = switch (association) {
            case NONE -> entity -> false;
            case CREEPER -> entity -> entity instanceof Creeper;
            case HOSTILE -> entity -> entity instanceof Enemy;
            case PASSIVE -> entity -> entity instanceof Animal;
            case ANY_LIVING -> entity -> true;
        };
        LivingEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        // Keeps the closest match by squared distance; on equal distances the first entity
        // returned wins because the comparison is strict.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area, filter)) {
            double distance = entity.distanceToSqr(position);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = entity;
            }
        }
        return nearest;
    }

    private static long seconds(double seconds) {
        // Truncates toward zero; for example, 0.75 s gives 750_000_000 ns.
        return (long) (seconds * 1_000_000_000.0);
    }

    private enum Association { NONE, CREEPER, HOSTILE, PASSIVE, ANY_LIVING }

    private record SoundRule(String name, Predicate<SoundSnapshot> matcher,
            EchoPulseCategory category, double radius, double expansionSeconds,
            double blockFadeSeconds, double entityFadeSeconds, float strength,
            long sourceCooldownNanos, Association association, boolean requiresAssociation) {
    }

    /**
     * The listener uses the category for the config check and dedup, the cooldown for the source
     * key, and the entity's id for the exact key.
     */
    public record Classification(String ruleName, EchoPulseCategory category, EchoPulseSpec spec,
            long sourceCooldownNanos, @Nullable LivingEntity associatedEntity) {
        @Nullable
        public LivingEntity associatedEntity() {
            return associatedEntity;
        }
    }
}
