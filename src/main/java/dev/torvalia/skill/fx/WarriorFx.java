package dev.torvalia.skill.fx;

import dev.torvalia.data.Element;
import dev.torvalia.skill.WarriorSkills;

import java.util.Random;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Warrior fx: slash crescents, ground cracks and debris, war rings, rage/iron
 * auras, the avatar sword drop and blade rings.
 */
public final class WarriorFx {
    private WarriorFx() {}

    private static final Palette P = Palette.of("warrior");
    private static final Random RNG = new Random();

    /** World-yaw aim: `Circles.face` bulges a quad's +Z toward yaw θ at (-sinθ, -cosθ). */
    private static double bulge(Vec3 dir) {
        // Negating both components matches the face convention, so the crescent bulges along dir;
        // e.g. dir (0,0,1) gives atan2(-0, -1) = π.
        return Math.atan2(-dir.x, -dir.z);
    }

    // -- Shared crescent helpers -------------------------------------------

    /** Lying ground decal (crack/stars) at a random spin. */
    private static void decal(ServerLevel level, Vec3 ground, String model, double size, int hold) {
        // The small lift keeps the flat decal off the block surface so it does not z-fight with
        // the ground.
        Anim.pop(level, ground.add(0, 0.07, 0), model,
                Circles.face(Anim.UP, RNG.nextDouble() * Math.PI * 2), size, hold);
    }

    /**
     * Crescent across a centre↔source line, pushed halfway toward the source,
     * with the given tilt.
     */
    private static void slashAcross(ServerLevel level, Vec3 centre, Vec3 from, double tilt, double size, int hold) {
        // The offset is flattened first, so the crescent sits at the centre's height even when the
        // source stands higher or lower.
        Vec3 toward = Anim.flat(from.subtract(centre));
        Anim.pop(level, centre.add(toward.scale(0.5)), "slash",
                Circles.face(toward, tilt), size, hold);
    }

    /**
     * Crescent across a hit target, at a random tilt, plus crit sparks.
     */
    public static void hitSlash(ServerLevel level, LivingEntity target, Vec3 from) {
        Vec3 mid = target.position().add(0, target.getBbHeight() * 0.55, 0);
        // The tilt is uniform in [-1.1, 1.1] radians. The size is never below 2.0, so short mobs
        // still get a readable slash; a 2-block target gets 3.0.
        slashAcross(level, mid, from, (RNG.nextDouble() - 0.5) * 2.2,
                Math.max(2.0, target.getBbHeight() * 1.5), 6);
        Tasks.particles(level, ParticleTypes.CRIT, mid, 8, 0.3, 0.3);
    }

    /** Sprite rubble chunks bursting out and falling away. */
    private static void debris(ServerLevel level, Vec3 centre, double radius, int count) {
        for (int i = 0; i < count; i++) {
            // The slots are spaced evenly with up to 0.6 rad of jitter, so the chunks spread
            // around the full circle instead of bunching.
            double a = Math.PI * 2 * i / count + RNG.nextDouble() * 0.6;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Each chunk lands between half and all of the radius away.
            double far = radius * (0.5 + RNG.nextDouble() * 0.5);
            double size = 0.45 + RNG.nextDouble() * 0.3;
            // The sprite lives 26 ticks, which covers the 18-tick delay plus the 7 ticks of the
            // final shrink.
            Props.Prop chunk = Props.sprite(level, centre.add(0, 0.2, 0), "stone_spike", 26);
            Quaternionf rot = new Quaternionf().rotationXYZ(
                    (float) RNG.nextDouble() * 3f, (float) RNG.nextDouble() * 3f, (float) RNG.nextDouble() * 3f);
            // The chunk spawns tiny and in place with no lerp; the pose one tick later then
            // animates it out of the ground.
            chunk.pose(Vec3.ZERO, rot, size * 0.2, size * 0.2, size * 0.2, 0);
            // The rise goes to 60% of the distance and 1.8–2.8 up, then the next pose at tick 8
            // drops it to its landing spot, giving a short arc.
            Tasks.after(1, s -> chunk.pose(dir.scale(far * 0.6).add(0, 1.8 + RNG.nextDouble(), 0), rot, size, size, size, 6));
            Tasks.after(8, s -> chunk.pose(dir.scale(far).add(0, 0.1, 0), rot, size, size, size, 7));
            Tasks.after(18, s -> {
                // The chunk shrinks to near zero before removal, so it fades rather than popping
                // out.
                chunk.pose(dir.scale(far).add(0, 0.1, 0), rot, 0.02, 0.02, 0.02, 6);
                chunk.removeAfter(7);
            });
        }
    }

    // -- Skills -------------------------------------------------------------

    /** Slam / heavy slam - crack + shockwave (a second one for heavy) + debris. */
    public static void slam(ServerPlayer p, ServerLevel level, double radius, boolean heavy) {
        Vec3 at = p.position();
        decal(level, at, "crack", radius * 2.4, heavy ? 44 : 30);
        Fx.shockwave(level, P, at, radius * 1.2, 8);
        // The heavy slam's second, wider wave starts 3 ticks later, so it reads as a follow-up
        // rather than one thicker ring.
        if (heavy) Tasks.after(3, s -> Fx.shockwave(level, P, at, radius * 1.6, 9));
        debris(level, at, radius, heavy ? 6 : 4);
        Fx.sphere(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, at.add(0, 0.3, 0), 14, 0.12);
        Tasks.flash(level, at.x, at.y + 0.5, at.z);
    }

    /** Earthbreak start — fault zone stamped under the feet. */
    public static void earthbreakStart(ServerPlayer p) {
        ServerLevel level = Anim.lv(p);
        Circles.ground(level, "warrior", p.position(), 5.0, 22);
        Fx.shockwave(level, P, p.position(), 4.0, 6);
    }

    /**
     * One staggered wave — a crack tearing open, a ring of spikes shooting
     * out of the ground at offset angles (wave rotates the pattern).
     */
    public static void earthbreakWave(ServerPlayer p, ServerLevel level, double radius, int wave) {
        Vec3 at = p.position();
        decal(level, at, "crack", radius * 2.3, 40);
        Fx.shockwave(level, P, at, radius, 7);
        // The wave number shifts each spike by half a slot, so odd and even waves interleave
        // instead of stacking.
        int spikes = 4;
        for (int i = 0; i < spikes; i++) {
            // e.g. with wave 1 the spikes sit near 45°, 135°, 225° and 315° plus up to 0.4 rad of
            // jitter.
            double a = Math.PI * 2 * (i + wave * 0.5) / spikes + RNG.nextDouble() * 0.4;
            Vec3 base = at.add(Math.cos(a) * radius * 0.85, 0, Math.sin(a) * radius * 0.85);
            double h = 3.2 + RNG.nextDouble() * 1.4;
            Props.Prop spike = Props.sprite(level, base, "stone_spike", 40);
            Quaternionf rot = Anim.yaw(RNG.nextDouble() * 3);
            // The spike starts as a flat stub; the next pose stretches it to height h, with its
            // centre raised by about h/2 so the base stays near ground level.
            spike.pose(Vec3.ZERO, rot, 1.2, 0.1, 1.2, 0);
            // Each lambda captures its own spike, rot and h, because they are declared inside the
            // loop body.
            Tasks.after(1, s -> spike.pose(new Vec3(0, h * 0.5 - 0.3, 0), rot, 1.5, h, 1.5, 4));
            // The retract starts at tick 26 and its removal ends within the 40-tick sprite life.
            Tasks.after(26, s -> {
                spike.pose(new Vec3(0, -0.2, 0), rot, 1.3, 0.1, 1.3, 8);
                spike.removeAfter(9);
            });
        }
        Fx.sphere(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, at.add(0, 0.3, 0), 16, 0.15);
    }

    /** Warrior streak — slash flash trailing behind the movement, plus a few clouds. */
    public static void streak(ServerPlayer p) {
        ServerLevel level = Anim.lv(p);
        // Movement is flattened, so vertical speed does not tilt the trail. The slash is placed
        // behind the player and bulges backward.
        Vec3 dir = Anim.flat(p.getDeltaMovement());
        Anim.pop(level, p.position().add(0, 0.9, 0).subtract(dir.scale(0.6)), "slash",
                Circles.face(Anim.UP, bulge(dir.scale(-1))), 2.6, 3);
        Tasks.particles(level, ParticleTypes.CLOUD, p.position().add(0, 0.15, 0), 3, 0.3, 0.02);
    }

    /** Warbound Leap start: shockwave, crack and cloud burst at take-off. */
    public static void leapStart(ServerPlayer p) {
        ServerLevel level = Anim.lv(p);
        Fx.shockwave(level, P, p.position(), 2.6, 6);
        decal(level, p.position(), "crack", 3.2, 14);
        Fx.sphere(level, ParticleTypes.CLOUD, p.position().add(0, 0.2, 0), 14, 0.1);
    }

    /** War's Call: expanding war-ring successions + sword overhead. */
    public static void warCry(ServerPlayer p) {
        ServerLevel level = Anim.lv(p);
        Vec3 at = p.position();
        Circles.ground(level, "warrior", at, 7.0, 32);
        for (int i = 0; i < 3; i++) {
            // The radii are 5, 8.5 and 12, each 4 ticks apart, so the rings read as one expanding
            // ripple.
            final double r = 5 + i * 3.5;
            Tasks.after(i * 4, s -> Circles.ring(level, "warrior", at, r, 9));
        }
        Anim.pop(level, at.add(0, 3.6, 0), "sword", Anim.yaw(0), 2.6, 3.4, 2.6, 24);
        Fx.pillar(level, P, at, 6.0, 1.2, 14);
        Tasks.flash(level, at.x, at.y + 1.8, at.z);
    }

    /** Iron Skin - warrior circle + crit sparks for the duration. */
    public static void ironSkin(ServerPlayer p, int ticks) {
        FxState.set(p, "iron_skin", ticks);
        // The circle is capped at 50 ticks even when the skin lasts longer, while the sparks run
        // for the full duration.
        FxState.set(p, "circle:warrior:2.6", Math.min(ticks, 50));
        Anim.during(p, ticks, 10, (owner, lv, age) -> {
            Tasks.particles(lv, ParticleTypes.CRIT, owner.position().add(0, 1.0, 0), 3, 0.5, 0.1);
        }, null);
    }

    /** Warrior cleanse: light circle, ring, pillar and spiral. */
    public static void secondWind(ServerPlayer p) {
        ServerLevel level = Anim.lv(p);
        Palette light = Palette.of(Element.LIGHT);
        FxState.set(p, "circle:light:3.4", 36);

        Circles.ring(level, "light", p.position(), 3.6, 9);
        Fx.pillar(level, light, p.position(), 3.2, 0.8, 14);
        Fx.spiral(level, ParticleTypes.HAPPY_VILLAGER, p.position(), 0.8, 2.2, 2.0, 16);
    }

    /** Rage - flames and smoke + warrior rings. */
    public static void rage(ServerPlayer p, int ticks) {
        ServerLevel level = Anim.lv(p);
        Circles.ground(level, "warrior", p.position(), 6.0, 26);
        Circles.ring(level, "warrior", p.position(), 6.0, 8);
        // The outer ring is positioned from where the player stands 4 ticks later, not at the cast
        // point.
        Tasks.after(4, s -> Circles.ring(level, "warrior", p.position(), 9.0, 9));
        Fx.pillar(level, P, p.position(), 5.0, 1.0, 12);
        FxState.set(p, "circle:warrior:2.8", ticks);
        Anim.during(p, ticks, 4, (owner, lv, age) -> {
            Tasks.particles(lv, ParticleTypes.FLAME, owner.position().add(0, 1.2, 0), 2, 0.4, 0.01);
            Tasks.particles(lv, ParticleTypes.CAMPFIRE_COSY_SMOKE, owner.position().add(0, 2.0, 0), 1, 0.2, 0.01);
        }, null);
    }

    /** Cleave — sprite crescent flick in front. */
    public static void cleave(ServerPlayer p) {
        ServerLevel level = Anim.lv(p);
        Vec3 look = Anim.flat(p.getLookAngle());
        Vec3 at = p.position().add(look.scale(1.9)).add(0, 1.0, 0);
        double face = bulge(look);
        Props.Prop slash = Props.sprite(level, at, "slash", 24);
        // The crescent sweeps from 1.2 rad on one side of the look direction to 1.2 rad on the
        // other, over ticks 1–3, then flattens to 0.05 height and is removed.
        slash.pose(Vec3.ZERO, Circles.face(Anim.UP, face - 1.2), 2.0, 2.0, 2.0, 0);
        Tasks.after(1, s -> slash.pose(Vec3.ZERO, Circles.face(Anim.UP, face - 0.2), 5.6, 5.6, 5.6, 2));
        Tasks.after(3, s -> slash.pose(Vec3.ZERO, Circles.face(Anim.UP, face + 1.2), 5.6, 5.6, 5.6, 3));
        Tasks.after(7, s -> {
            slash.pose(Vec3.ZERO, Circles.face(Anim.UP, face + 1.4), 6.0, 0.05, 6.0, 5);
            slash.removeAfter(6);
        });
    }

    /** Whirlwind - spinning storm ring. */
    public static void whirlwind(ServerPlayer p) {
        FxState.set(p, "whirlwind", 22);
        Anim.during(p, 22, 4, (owner, lv, age) -> {
            Fx.spiral(lv, ParticleTypes.CLOUD, owner.position(), 2.2, 1.8, 1.0, 6);
        }, null);
    }

    /**
     * Rending Strike — three blade slashes shear across the target in sequence;
     * a circle follows the target for the bleed.
     */
    public static void rending(ServerPlayer p, LivingEntity target, int bleedTicks) {
        ServerLevel level = Anim.lv(p);
        Vec3 mid = target.position().add(0, target.getBbHeight() * 0.55, 0);
        double size = Math.max(2.2, target.getBbHeight() * 1.6);
        for (int i = 0; i < 3; i++) {
            // k is copied because a lambda may only capture effectively final locals, and i
            // changes.
            final int k = i;
            Tasks.after(i, s -> {
                // three parallel scars: offset across the swing's line
                Vec3 side = Anim.flat(p.position().subtract(mid));
                // (k-1) gives offsets of -0.55, 0 and 0.55 along the perpendicular, which makes
                // three parallel scars centred on the target.
                Vec3 across = new Vec3(-side.z, 0, side.x).scale((k - 1) * 0.55);
                slashAcross(level, mid.add(across), p.position(), 0.7, size, 7);
            });
        }
        Circles.follow(target, "warrior", Math.max(1.8, target.getBbWidth() * 2.2), bleedTicks, 0.06);
    }

    /** Bleed tick particles on the target. */
    public static void bleedTick(ServerLevel level, LivingEntity target) {
        Tasks.particles(level, Fx.dust(0xB01818, 1f),
                target.position().add(0, target.getBbHeight() * 0.6, 0), 6, 0.25, 0);
    }

    /** Crushing Blow — twin slashes + heavy-slam impact at the mark. */
    public static void crushing(ServerPlayer p, LivingEntity target) {
        ServerLevel level = Anim.lv(p);
        Vec3 mid = target.position().add(0, target.getBbHeight() * 0.55, 0);
        slashAcross(level, mid, p.position(), 0.6, Math.max(5.5, target.getBbHeight() * 3.0), 8);
        Tasks.after(2, s -> slashAcross(level, mid, p.position(), -0.5, Math.max(4.5, target.getBbHeight() * 2.4), 7));
        decal(level, target.position(), "crack", 6.5, 40);
        Fx.shockwave(level, P, target.position(), 4.5, 8);
        debris(level, target.position(), 3.5, 4);
        Tasks.flash(level, mid.x, mid.y, mid.z);
    }

    /** Bulwark — ground circle under the caster. */
    public static void bulwark(ServerPlayer p, int ticks) {
        FxState.set(p, "bulwark", ticks);
        Circles.ground(Anim.lv(p), "warrior", p.position(), 3.0, 16);
    }

    /** Bulwark reflect — ring around the caster + slash across the attacker. */
    public static void bulwarkReflect(ServerLevel level, ServerPlayer p, LivingEntity attacker) {
        Circles.ring(level, "warrior", p.position(), 3.2, 6);
        hitSlash(level, attacker, p.position());
    }

    /**
     * Blade Avatar start — a sword drops from the sky beside the caster;
     * while the form lasts, slashes fly out at nearby foes.
     */
    public static void avatarStart(ServerPlayer p, int ticks) {
        ServerLevel level = Anim.lv(p);
        Vec3 at = p.position();
        Vec3 side = Anim.flat(p.getLookAngle());
        // The perpendicular of the look direction places the sword 2.2 blocks to the caster's
        // side.
        Vec3 stab = at.add(new Vec3(-side.z, 0, side.x).scale(2.2));
        Circles.ground(level, "warrior", at, 9.0, 40);
        Circles.ring(level, "warrior", at, 9.0, 10);
        Fx.pillar(level, P, at, 8.0, 1.6, 16);
        // the sword falls from the sky and embeds point-down at the flanking spot
        Props.Prop sword = Props.sprite(level, stab.add(0, 6, 0), "sword", ticks + 24);
        // A half turn about Z makes the sword point down.
        Quaternionf down = new Quaternionf().rotationZ((float) Math.PI);
        sword.pose(Vec3.ZERO, down, 1.0, 1.0, 1.0, 0);
        // The sword drops 3.6 of its 6-block height and grows over 6 ticks, so it lands embedded.
        Tasks.after(1, s -> sword.pose(new Vec3(0, -3.6, 0), down, 4.0, 5.6, 4.0, 6));
        Tasks.after(ticks + 4, s -> {
            sword.pose(new Vec3(0, -3.6, 0), down, 0.02, 0.02, 0.02, 12);
            sword.removeAfter(13);
        });
        FxState.set(p, "form:warrior", ticks);
        // periodically fly a visible blade at nearby foes; the hit lands when it arrives
        Anim.during(p, ticks, 4, (owner, lv, age) -> {
            Tasks.particles(lv, ParticleTypes.FLAME, owner.position().add(0, 1.0, 0), 2, 0.4, 0.01);
            // The callback runs every 4 ticks, but blades fly only when age is a multiple of 12,
            // assuming age advances in steps of 4 from zero.
            if (age % 12 == 0) {
                // At most three foes within 14 blocks are targeted per volley.
                for (LivingEntity e : WarriorSkills.nearestFoes(owner, lv, 14.0, 3)) {
                    Vec3 from = owner.position().add(0, 1.2, 0);
                    Vec3 to = e.position().add(0, e.getBbHeight() * 0.55, 0);
                    Vec3 dir = Anim.flat(to.subtract(from));
                    Anim.fly(lv, "slash", from, to, 3.4, 1.6, 0, Circles.face(Anim.UP, bulge(dir)), () -> {
                        // Damage is applied in the arrival callback, so the hit lines up with the
                        // visible blade and not with the launch.
                        hitSlash(lv, e, owner.position());
                        WarriorSkills.formHit(owner, e, 3.0);
                    });
                }
            }
        }, null);
    }

    /** Blade Avatar pulse — blade ring, warrior ring and crit sparks at the given radius. */
    public static void avatarPulse(ServerPlayer p, double radius) {
        ServerLevel level = Anim.lv(p);
        Vec3 at = p.position().add(0, 0.9, 0);
        Anim.pop(level, at, "blade_ring", Circles.face(Anim.UP, RNG.nextDouble() * 6), radius * 1.6, 0.3, radius * 1.6, 5);
        Circles.ring(level, "warrior", p.position(), radius, 8);
        Tasks.particles(level, ParticleTypes.CRIT, p.position().add(0, 0.3, 0), 18, radius * 0.6, 0.3);
    }
}
