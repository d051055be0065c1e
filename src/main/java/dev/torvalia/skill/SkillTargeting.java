/*
 * Finds living non-player targets for skills, either along the look ray or within a radius. The
 * ray is cut at the first solid block. A box along the ray gathers candidates, and each
 * candidate's slightly padded hitbox is then tested against the segment, sorted by distance and
 * capped. The radius helpers pass the shared targetable filter and trim box results down to a true
 * sphere.
 */
package dev.torvalia.skill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Finds entities along the player's look ray, with a particle beam for feedback. */
public final class SkillTargeting {
    private SkillTargeting() {}

    /** Up to {@code max} living entities within {@code range} along the player's look ray. */
    public static List<LivingEntity> ray(ServerPlayer player, ServerLevel level,
                                         double range, int max, ParticleOptions trail) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(range));

        // Stop the beam at the first solid block.
        BlockHitResult block = level.clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Shortening the end here also keeps entities behind a wall out of the result, since the
        // hitbox clip below uses this end.
        if (block.getType() != HitResult.Type.MISS) {
            end = block.getLocation();
        }

        // This broad box only gathers candidates. The exact ray test comes afterwards.
        AABB search = player.getBoundingBox()
                .expandTowards(end.subtract(eye))
                .inflate(1.0);
        List<Entity> candidates = level.getEntities(player, search, SkillTargeting::targetable);

        List<LivingEntity> hits = new ArrayList<>();
        for (Entity entity : candidates) {
            // Padding each hitbox by 0.3 lets a ray that passes just beside a target still count
            // as a hit.
            Optional<Vec3> hitPoint = entity.getBoundingBox().inflate(0.3).clip(eye, end);
            if (hitPoint.isPresent()) {
                hits.add((LivingEntity) entity);
            }
        }
        // Nearest first, so that the cap keeps the closest targets.
        hits.sort(Comparator.comparingDouble(target -> target.distanceToSqr(eye)));
        if (hits.size() > max) {
            hits = new ArrayList<>(hits.subList(0, max));
        }

        // Particle trail along the beam.
        if (trail != null) {
            Vec3 line = end.subtract(eye);
            // Two particles per block of beam, with at least 2. A 10-block beam gives 20 points.
            int points = (int) Math.max(2, line.length() * 2);
            for (int i = 1; i <= points; i++) {
                // Starting at i = 1 leaves the first point one step away from the eye instead of
                // on it.
                Vec3 point = eye.add(line.scale((double) i / points));
                level.sendParticles(trail, point.x, point.y - 0.15, point.z, 1, 0, 0, 0, 0);
            }
        }
        return hits;
    }

    /** Living, and neither a player nor an armor stand. */
    public static boolean targetable(Entity entity) {
        // Dead entities, players and armor stands are excluded.
        return entity instanceof LivingEntity living && living.isAlive()
                && !(entity instanceof Player) && !(entity instanceof ArmorStand);
    }

    /** Hostile mobs (Enemy marker) within a radius. */
    public static List<LivingEntity> enemiesAround(ServerPlayer player, ServerLevel level, double radius) {
        return around(player, level, radius, e -> e instanceof Enemy
                && targetable(e));
    }

    /** Every targetable living creature within a radius. */
    public static List<LivingEntity> creaturesAround(ServerPlayer player, ServerLevel level, double radius) {
        return around(player, level, radius, SkillTargeting::targetable);
    }

    private static List<LivingEntity> around(ServerPlayer player, ServerLevel level,
                                              double radius, Predicate<Entity> filter) {
        // The box also takes in its corners. The squared-distance check below cuts the result down
        // to a sphere, so radius 4 keeps only entities within 16 squared distance.
        AABB box = player.getBoundingBox().inflate(radius);
        List<LivingEntity> result = new ArrayList<>();
        for (Entity entity : level.getEntities(player, box, filter)) {
            if (entity.distanceToSqr(player) <= radius * radius) {
                result.add((LivingEntity) entity);
            }
        }
        return result;
    }
}
