package dev.torvalia.skill.fx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Rogue class effects (palette key {@code rogue}): smoke puffs, slashes,
 * thrown daggers, afterimages and ground circles.
 */
public final class RogueFx {

    /**
     * One generator shared by every rogue effect; the draws only vary rotations, offsets and
     * sizes.
     */
    private static final Random RNG = new Random();

    private RogueFx() {}

    /** Yaw angle of a flat direction. */
    private static double aim(Vec3 dir) {
        // Negated components make the yaw zero when the direction points toward negative Z.
        return Math.atan2(-dir.x, -dir.z);
    }

    /** One smoke puff: appears small, grows, then rises, shrinks and is
     *  removed. */
    public static void puff(ServerLevel layer, Vec3 at, double size, int linger) {
        // Lifetime of linger plus 24 covers the eight-tick grow and the fade that starts at linger
        // and ends with removal after 15 ticks.
        Props.Prop prop = Props.sprite(layer, at, "smoke_puff", linger + 24);
        Quaternionf rot = new Quaternionf().rotationXYZ(
                (float) RNG.nextDouble() * 3, (float) RNG.nextDouble() * 3, (float) RNG.nextDouble() * 3);
        // Appears at a fifth of its final size, then grows one tick later.
        prop.pose(Vec3.ZERO, rot, size * 0.2, size * 0.2, size * 0.2, 0);
        // A puff with linger under 1 starts its fade before this grow runs.
        Tasks.after(1, s -> prop.pose(new Vec3(0, size * 0.15, 0), rot, size, size * 0.8, size, 8));
        Tasks.after(linger, s -> {
            // Rises to 0.4 of its size while shrinking to a tenth over 14 ticks.
            prop.pose(new Vec3(0, size * 0.4, 0), rot, size * 0.1, size * 0.1, size * 0.1, 14);
            prop.removeAfter(15);
        });
    }

    /** A silhouette left where the player stands, facing the body's yaw. */
    public static void afterimage(ServerPlayer owner) {
        ServerLevel layer = Anim.lv(owner);
        Anim.pop(layer, owner.position().add(0, 1.0, 0), "silhouette",
                Anim.yaw(-Math.toRadians(owner.yBodyRot)), 2.1, 2.1, 2.1, 6);
    }

    /** A puff and a ring where a blink comes to rest. */
    public static void arrival(ServerLevel layer, Vec3 at) {
        puff(layer, at.add(0, 0.6, 0), 1.6, 6);
        Circles.ring(layer, "rogue", at, 2.2, 6);
    }

    /** A thin chain beam between two points. */
    public static void thread(ServerLevel layer, Vec3 from, Vec3 to) {
        Anim.beam(layer, "chain", from, to, 0.35, 4);
    }

    /** A single slash on the target, on the side facing the player. */
    public static void cut(ServerLevel layer, ServerPlayer owner, LivingEntity t) {
        Vec3 mid = t.position().add(0, t.getBbHeight() * 0.55, 0);
        // Flattened so the slash stays upright whatever the height difference.
        Vec3 toward = Anim.flat(owner.position().subtract(mid));
        Anim.pop(layer, mid.add(toward.scale(0.45)), "rogue_slash",
                Circles.face(toward, (RNG.nextDouble() - 0.5) * 2.4), Math.max(1.8, t.getBbHeight() * 1.3), 4);
    }

    /** Three slashes from random sides, two ticks apart. */
    public static void flurry(ServerLevel layer, LivingEntity t) {
        Vec3 mid = t.position().add(0, t.getBbHeight() * 0.55, 0);
        for (int i = 0; i < 3; i++) {
            // Slashes start at ticks 0, 2 and 4; each direction is drawn when its task runs.
            Tasks.after(i * 2, s -> {
                Vec3 dir = new Vec3(RNG.nextDouble() - 0.5, 0, RNG.nextDouble() - 0.5);
                Vec3 n = Anim.flat(dir);
                Anim.pop(layer, mid.add(n.scale(0.5)), "rogue_slash", Circles.face(n, (RNG.nextDouble() - 0.5) * 3),
                        Math.max(2.0, t.getBbHeight() * 1.4), 4);
            });
        }
    }

    /** Shadow step - an afterimage, a puff and a ground circle, silhouettes
     *  trailing the player while it lasts, and an arrival puff at the end. */
    public static void shadowStep(ServerPlayer owner) {
        ServerLevel layer = Anim.lv(owner);
        afterimage(owner);
        puff(layer, owner.position().add(0, 0.6, 0), 1.8, 8);
        Circles.ground(layer, "rogue", owner.position(), 2.8, 12);
        // Runs eight ticks at a step of two; the age check skips the first call because afterimage
        // already placed a silhouette there.
        Anim.during(owner, 8, 2, (o, lv, age) -> {
            if (age > 0) Anim.pop(lv, o.position().add(0, 1.0, 0), "silhouette",
                    Anim.yaw(-Math.toRadians(o.yBodyRot)), 2.1, 2.1, 2.1, 3);
        }, () -> {
            // The arrival puff is skipped if the player died during the step.
            if (owner.isAlive()) arrival(Anim.lv(owner), owner.position());
        });
    }

    /** A dagger thrown at each target, slashing it on arrival. */
    public static void knives(ServerPlayer owner, List<LivingEntity> targets) {
        ServerLevel layer = Anim.lv(owner);
        Vec3 from = owner.getEyePosition().add(0, -0.3, 0);
        for (LivingEntity e : targets) {
            Vec3 to = e.position().add(0, e.getBbHeight() * 0.55, 0);
            Vec3 dir = Anim.flat(to.subtract(from));
            // The cut runs on arrival, so it uses the player's position at that moment.
            Anim.fly(layer, "dagger", from, to, 1.2, 2.0, 0.0,
                    Circles.face(Anim.UP, aim(dir)), () -> cut(layer, owner, e));
        }
    }

    /** Vanish - three puffs around the player, an afterimage, a ground circle
     *  and a ring. */
    public static void vanish(ServerPlayer owner) {
        ServerLevel layer = Anim.lv(owner);
        Vec3 at = owner.position();
        for (int i = 0; i < 3; i++) {
            // Three puffs a third of a turn apart on a 0.6-block circle.
            double a = i * Math.PI * 2 / 3;
            puff(layer, at.add(Math.cos(a) * 0.6, 0.5, Math.sin(a) * 0.6), 1.8, 12);
        }
        afterimage(owner);
        Circles.ground(layer, "rogue", at, 3.4, 16);
        Circles.ring(layer, "rogue", at, 3.0, 8);
    }

    /** A reticle following a marked enemy above its head. */
    public static void mark(LivingEntity target, int ticks) {
        Circles.followModel(target, "reticle", 1.5, ticks, target.getBbHeight() + 0.9);
    }

    /** Meld has no visual. */
    public static void meld(ServerPlayer owner) {
    }

    /** Venom stance on: a venom field underfoot and a low ring. */
    public static void venomStart(ServerPlayer owner) {
        Circles.ground(Anim.lv(owner), "venom", owner.position(), 2.6, 18);
        Circles.ring(Anim.lv(owner), "venom", owner.position(), 2.4, 6);
    }

    /** Last venom effect tick per victim, used to throttle {@link #venomHit}. */
    private static final Map<UUID, Long> LAST_VENOM = new HashMap<>();

    /** A venom ground circle under the victim, at most once per 15 ticks per
     *  victim; old entries are pruned once the map grows past 200. */
    public static void venomHit(ServerLevel layer, LivingEntity victim) {
        long now = layer.getServer().getTickCount();
        Long last = LAST_VENOM.get(victim.getUUID());
        // Within 15 ticks of the last recorded hit on this victim nothing is drawn and the time is
        // not updated.
        if (last != null && now - last < 15) return;
        LAST_VENOM.put(victim.getUUID(), now);
        // Pruning runs only after the map passes 200 entries and drops entries older than 100
        // ticks; if all are recent the map keeps growing.
        if (LAST_VENOM.size() > 200) LAST_VENOM.values().removeIf(t -> now - t > 100);
        Circles.ground(layer, "venom", victim.position(), 2.4, 14);
    }

    /** Backstab - two crossing slashes sized to the body, a puff and crits. */
    public static void backstab(LivingEntity t, ServerPlayer owner) {
        ServerLevel layer = Anim.lv(t);
        Vec3 mid = t.position().add(0, t.getBbHeight() * 0.55, 0);
        Vec3 toward = Anim.flat(owner.position().subtract(mid));
        // Slash size follows body height with a floor of 2.6, e.g. 3.42 for a 1.8-tall body.
        double size = Math.max(2.6, t.getBbHeight() * 1.9);
        Anim.pop(layer, mid.add(toward.scale(0.5)), "rogue_slash", Circles.face(toward, 0.8), size, 6);
        // The second slash is tilted the other way and lands a tick later, forming the cross.
        Tasks.after(1, s -> Anim.pop(layer, mid.add(toward.scale(0.55)), "rogue_slash", Circles.face(toward, -0.8), size, 6));
        puff(layer, t.position().add(toward.scale(0.8)).add(0, 0.8, 0), 1.6, 6);
        Tasks.particles(layer, ParticleTypes.CRIT, mid, 10, 0.3, 0.3);
    }

    /** Smoke bomb - a wide ground circle, a ring and a shell of large puffs. */
    public static void smokeBomb(ServerPlayer owner) {
        ServerLevel layer = Anim.lv(owner);
        Vec3 at = owner.position();
        Circles.ground(layer, "rogue", at, 12, 60);
        Circles.ring(layer, "rogue", at, 6, 9);
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3 + RNG.nextDouble() * 0.4;
            // The first puff sits at the centre; the other five ring it at 3 to 4.2 blocks.
            double r = i == 0 ? 0 : 3 + RNG.nextDouble() * 1.2;
            puff(layer, at.add(Math.cos(a) * r, 0.9 + RNG.nextDouble() * 0.6, Math.sin(a) * r),
                    4.4 + RNG.nextDouble() * 1.4, 56);
        }
    }

    /** Dagger fan - ten daggers flying outward in all directions. */
    public static void fan(ServerPlayer owner) {
        ServerLevel layer = Anim.lv(owner);
        Vec3 from = owner.position().add(0, 1.0, 0);
        Circles.ground(layer, "rogue", owner.position(), 5.5, 14);
        int n = 10;
        for (int i = 0; i < n; i++) {
            // Ten evenly spaced headings, 36 degrees apart.
            double a = i * Math.PI * 2 / n;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            Anim.fly(layer, "dagger", from.add(dir.scale(0.5)), from.add(dir.scale(6.5)), 1.2, 1.8, 0,
                    Circles.face(Anim.UP, aim(dir)), null);
        }
    }

    /** Execution - a reticle under the target, cross slashes and a puff. */
    public static void execute(ServerPlayer owner, LivingEntity t) {
        ServerLevel layer = Anim.lv(t);
        Vec3 mid = t.position().add(0, t.getBbHeight() * 0.55, 0);
        Vec3 toward = Anim.flat(owner.position().subtract(mid));
        Anim.pop(layer, t.position().add(0, 0.1, 0), "reticle", Circles.face(Anim.UP, 0), 3.4, 10);
        // Two large slashes crossing over the body.
        double size = Math.max(5.0, t.getBbHeight() * 3.0);
        Anim.pop(layer, mid.add(toward.scale(0.5)), "rogue_slash", Circles.face(toward, 0.75), size, 8);
        Tasks.after(2, s -> Anim.pop(layer, mid.add(toward.scale(0.55)), "rogue_slash", Circles.face(toward, -0.75), size, 8));
        puff(layer, mid, 2.4, 8);
    }

    /** Dance has no visual. */
    public static void dance(ServerPlayer owner, int ticks) {
    }

    /** Severing cuts opens: a wide ground circle and a ring. */
    public static void cutsStart(ServerPlayer owner) {
        ServerLevel layer = Anim.lv(owner);
        Circles.ground(layer, "rogue", owner.position(), 10, 44);
        Circles.ring(layer, "rogue", owner.position(), 8, 10);
    }

    /** Possession - the form state, a ground circle, a ring, a pillar and a
     *  flash. */
    public static void possession(ServerPlayer owner, int ticks) {
        ServerLevel layer = Anim.lv(owner);
        FxState.set(owner, "form:rogue", ticks);
        Circles.ground(layer, "rogue", owner.position(), 9, 40);
        Circles.ring(layer, "rogue", owner.position(), 9, 10);
        Fx.pillar(layer, Palette.of("rogue"), owner.position(), 7, 1.4, 14);
        Tasks.flash(layer,owner.getX(), owner.getY() + 1, owner.getZ());
    }

    /** A ring following the bound mob and a puff on it. */
    public static void bindMark(LivingEntity mob, int ticks) {
        // Ring radius follows body width with a floor of 2.2.
        Circles.follow(mob, "rogue", Math.max(2.2, mob.getBbWidth() * 2.4), ticks, 0.06);
        puff(Anim.lv(mob), mob.position().add(0, 0.5, 0), 1.4, 8);
    }

    /** A chain beam from the player to the held mob's waist. */
    public static void chain(ServerLevel layer, ServerPlayer owner, LivingEntity mob) {
        Anim.beam(layer, "chain", owner.position().add(0, 1.2, 0),
                mob.position().add(0, mob.getBbHeight() * 0.5, 0), 0.55, 12);
    }

    /** A tendril beam from the player to the target, plus a slash on it. */
    public static void arm(ServerLevel layer, ServerPlayer owner, LivingEntity target) {
        Vec3 from = owner.position().add(0, 1.4, 0);
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0);
        Anim.beam(layer, "tendril", from, to, 0.8, 4);
        cut(layer, owner, target);
    }
}
