/*
 * Runs a looping, element-specific attack pattern around a player for as long as they stay in that
 * element's mage form. start() registers the player in ACTIVE and hands Anim.during a predicate,
 * an emitter and an end callback; each loop step calls emit with a tick counter. emit picks the
 * nearest foes and, on fixed tick intervals, launches props or beams toward them. Damage is
 * applied either at once or from the impact callbacks that Anim.fly is given, and it always goes
 * through hit or splash, which scale it by HIT_SCALE.
 */
package dev.torvalia.skill.fx;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.torvalia.data.Element;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.skill.mage.MageCore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Signature attacks for each element while a player is in mage form, built from {@link Anim}
 * primitives and looped through {@link Anim#during}. Projectiles are visual props; the server deals
 * scaled-down damage when they connect, plus periodic area pulses around the player.
 */
public final class FormFx {

    /**
     * UUIDs of players whose form loop is running; this set is what keeps start from launching a
     * second loop for the same player.
     */
    private static final Set<UUID> ACTIVE = new HashSet<>();
    /**
     * Shared source for the random lightning crackle and the spike sizes and spins.
     */
    private static final Random RNG = new Random();

    private FormFx() {
    }

    public static void init() {
        // Emptying the set when the server stops keeps a later server run in the same process from
        // finding stale UUIDs that would make start ignore those players.
        LifecycleEvent.SERVER_STOPPED.register(server -> ACTIVE.clear());
    }

    /** Horizontal facing from the body yaw; zero vertical. */
    private static Vec3 facing(ServerPlayer player) {
        // Yaw is in degrees; with this mapping yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0).
        double yaw = Math.toRadians(player.yBodyRot);
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /** Torso-left, horizontal. */
    private static Vec3 left(Vec3 front) {
        // Rotates the facing a quarter turn in the horizontal plane, so a front of (0,0,1) gives
        // (1,0,0).
        return new Vec3(front.z, 0, -front.x);
    }

    /** Arms the player's signature form. Idempotent — a re-activation while running is ignored. */
    public static void start(ServerPlayer player, Element element) {
        // Set.add returns false when the UUID is already present, which is how a second start call
        // is detected; the end callback below removes the UUID so the form can be started again.
        if (!ACTIVE.add(player.getUUID())) {
            return;
        }
        // Generous cap: the loop actually ends as soon as the player leaves the form.
        Anim.during(player, 1_000_000, 2,
                who -> MageCore.inForm(who, element),
                (who, level, tick) -> emit(who, level, element, tick),
                () -> ACTIVE.remove(player.getUUID()));
    }

    /**
     * Copies the foe list before sorting so the collection MageCore returns is left as it was,
     * orders it by squared distance, and keeps the first max; with five foes and max 3, the three
     * closest are returned.
     */
    private static List<LivingEntity> nearest(ServerPlayer player, ServerLevel level, double range, int max) {
        List<LivingEntity> foes = new ArrayList<>(MageCore.foes(player, level, range));
        foes.sort(Comparator.comparingDouble(foe -> foe.distanceToSqr(player)));
        return foes.size() > max ? foes.subList(0, max) : foes;
    }

    private static Vec3 mid(LivingEntity foe) {
        // Aims at 55% of the bounding-box height, about 0.99 blocks above the feet for a 1.8-tall
        // mob.
        return foe.position().add(0, foe.getBbHeight() * 0.55, 0);
    }

    /**
     * side 1 places the point on the left and -1 on the right: 0.5 blocks forward, 0.45 sideways
     * and 1.1 up from the feet.
     */
    private static Vec3 hand(ServerPlayer player, int side) {
        Vec3 front = facing(player);
        return player.position().add(front.scale(0.5)).add(left(front).scale(0.45 * side)).add(0, 1.1, 0);
    }

    private static Vec3 shoulder(ServerPlayer player, int side) {
        // Same side convention as hand, but 0.55 to the side, 1.85 up and with no forward offset.
        return player.position().add(left(facing(player)).scale(0.55 * side)).add(0, 1.85, 0);
    }

    /** Damage scale applied to every form hit. */
    private static final float HIT_SCALE = 0.6f;

    private static void hit(ServerPlayer player, ServerLevel level, LivingEntity foe, double base) {
        // Impact callbacks fire after a flight, so the foe may already be dead; dead foes are
        // skipped.
        if (foe.isAlive()) {
            // The final damage is the player's scaled damage for base times 0.6.
            MageCore.strike(player, level, foe, MageCore.dmg(PlayerDataStore.of(player), base) * HIT_SCALE);
        }
    }

    private static void splash(ServerPlayer player, ServerLevel level, Vec3 at, double radius, double base, double knockback) {
        for (LivingEntity foe : MageCore.foesAt(player, level, at, radius)) {
            hit(player, level, foe, base);
            // A zero knockback skips the push entirely, which lets callers such as the earth
            // spikes apply their own knock instead.
            if (knockback > 0) {
                MageCore.knock(foe, at, knockback, 0.25);
            }
        }
    }

    private static void emit(ServerPlayer player, ServerLevel level, Element element, int tick) {
        // The palette key drives every ring drawn below; p.hit() supplies the lightning strike
        // sound.
        Palette p = Palette.of(element);
        String key = p.key();
        switch (element) {
            case FIRE -> { // fireballs thrown from alternating hands
                if (tick % 12 == 0) {
                    int hand = 1;
                    for (LivingEntity foe : nearest(player, level, 14, 2)) {
                        Vec3 target = mid(foe);
                        Anim.fly(level, "fireball", hand(player, hand), target, 1.1, 1.2, 0,
                                Anim.yaw(0), () -> {
                            Circles.ring(level, key, target, 1.8, 5);
                            // The splash is centred on the aim point captured at launch, not on
                            // where the foe is when the fireball lands.
                            splash(player, level, target, 2.2, 5, 0.3);
                            // Sets 80 ticks of fire on the targeted foe itself, whether or not the
                            // splash radius still reaches it.
                            foe.setRemainingFireTicks(80);
                        });
                        hand = -hand;
                    }
                }
            }
            case ICE -> { // shard barrage + frost pulse
                if (tick % 14 == 0) {
                    int i = 0;
                    for (LivingEntity foe : nearest(player, level, 14, 3)) {
                        Vec3 target = mid(foe);
                        // Shards alternate shoulders by index: the first and third foes get the
                        // left shoulder, the second gets the right.
                        Vec3 from = shoulder(player, i % 2 == 0 ? 1 : -1);
                        Anim.fly(level, "ice_shard", from, target, 0.9, 1.6, 0,
                                Circles.face(target.subtract(from), 0), () -> {
                            Circles.ring(level, key, target, 1.6, 5);
                            hit(player, level, foe, 3);
                        });
                        i++;
                    }
                }
                if (tick % 40 == 20) {
                    Circles.ring(level, key, player.position(), 7, 9);
                    splash(player, level, player.position(), 7, 3, 0.2);
                }
            }
            // Lightning damage is applied at once with the beam, not through a flight callback.
            case LIGHTNING -> { // chain bolts + strikes from above
                if (tick % 6 == 0) {
                    Vec3 from = player.position().add(0, 1.3, 0);
                    for (LivingEntity foe : nearest(player, level, 14, 3)) {
                        Vec3 to = mid(foe);
                        Anim.beam(level, "bolt", from, to, 1.1, 2);
                        Circles.ring(level, key, to, 1.6, 5);
                        hit(player, level, foe, 3);
                        // Each bolt starts where the previous one ended, so with foes A, B and C
                        // in distance order the chain runs player→A→B→C.
                        from = to;
                    }
                }
                if (tick % 24 == 0) {
                    for (LivingEntity foe : nearest(player, level, 16, 3)) {
                        // Each strike is a vertical bolt from 14 blocks above the foe down to 0.2
                        // above its feet.
                        Anim.beam(level, "bolt", foe.position().add(0, 14, 0), foe.position().add(0, 0.2, 0), 1.8, 4);
                        Circles.ground(level, Element.LIGHTNING, foe.position(), 3.2, 10);
                        Tasks.flash(level, foe.getX(), foe.getY() + 1, foe.getZ());
                        Tasks.sound(level, foe.position(), p.hit(), 0.7f, 1.3f);
                        splash(player, level, foe.position(), 3, 9, 0.2);
                    }
                }
                // crackle around the player
                if (tick % 4 == 0) {
                    Vec3 c = player.position().add(0, 1.0, 0);
                    for (int i = 0; i < 2; i++) {
                        // The endpoints fall in a box 1.8 wide on each horizontal axis and 0 to
                        // 1.2 above the centre point, which is 1 block above the feet.
                        Vec3 a = c.add((RNG.nextDouble() - 0.5) * 1.8, RNG.nextDouble() * 1.2, (RNG.nextDouble() - 0.5) * 1.8);
                        Vec3 b = c.add((RNG.nextDouble() - 0.5) * 1.8, RNG.nextDouble() * 1.2, (RNG.nextDouble() - 0.5) * 1.8);
                        Anim.beam(level, "bolt", a, b, 0.5, 2);
                    }
                }
            }
            case WIND -> { // wind blades
                if (tick % 6 == 0) {
                    int hand = 1;
                    for (LivingEntity foe : nearest(player, level, 14, 3)) {
                        Vec3 target = mid(foe);
                        Vec3 from = hand(player, hand);
                        // Flattening the direction keeps the blade's yaw independent of any height
                        // difference to the target.
                        Vec3 dir = Anim.flat(target.subtract(from));
                        Anim.fly(level, "wind_blade", from, target, 2.6, 1.6, 0,
                                Circles.face(Anim.UP, Math.atan2(-dir.x, -dir.z)), () -> {
                            Circles.ring(level, key, target, 1.8, 5);
                            hit(player, level, foe, 3);
                            // Knockback pushes away from the blade's launch point rather than from
                            // the player's feet.
                            MageCore.knock(foe, from, 0.4, 0.15);
                        });
                        hand = -hand;
                    }
                }
                if (tick % 20 == 0) {
                    Circles.ring(level, key, player.position(), 7, 9);
                    for (int i = 0; i < 6; i++) { // six blades in a ring
                        // The six blades are spaced 60° apart, and adding tick*0.1 turns the whole
                        // ring from one pulse to the next.
                        double a = i * Math.PI / 3 + tick * 0.1;
                        Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
                        Vec3 from = player.position().add(0, 1.0, 0).add(dir.scale(0.6));
                        // These blades get a null callback, so they do no damage; the damage for
                        // this pulse comes from the splash below.
                        Anim.fly(level, "wind_blade", from, from.add(dir.scale(8)), 2.8, 1.3, 0,
                                Circles.face(Anim.UP, Math.atan2(-dir.x, -dir.z)), null);
                    }
                    splash(player, level, player.position(), 8, 4, 0.9);
                }
            }
            case EARTH -> { // boulders + ground spikes
                if (tick % 14 == 0) {
                    for (LivingEntity foe : nearest(player, level, 14, 3)) {
                        Vec3 target = mid(foe);
                        // Boulders start 2.3 above the feet and 0.3 blocks behind the player.
                        Vec3 from = player.position().add(0, 2.3, 0).add(facing(player).scale(-0.3));
                        Anim.fly(level, "boulder", from, target, 1.3, 0.9, 2.8,
                                new Quaternionf().rotationXYZ(0.6f, 0.4f, 0.2f), () -> {
                            // Unlike fire and ice, the impact effects use foe.position() when the
                            // boulder lands, so they follow a foe that moved during the flight.
                            Circles.ground(level, Element.EARTH, foe.position(), 3, 14);
                            Circles.ring(level, key, foe.position(), 2.4, 6);
                            splash(player, level, foe.position(), 3, 6, 0.5);
                        });
                    }
                }
                if (tick % 16 == 0) { // spikes erupt under what's standing there
                    for (LivingEntity foe : nearest(player, level, 14, 4)) {
                        Vec3 at = foe.position();
                        // Spike height is random, from 2.6 up to 4.0.
                        spike(level, at, 2.6 + RNG.nextDouble() * 1.4);
                        // The splash gets zero knockback so that the only push is the upward knock
                        // on the next line.
                        splash(player, level, at, 1.8, 4, 0.0);
                        MageCore.knock(foe, at.add(0, -1, 0), 0.0, 0.7); // knocked UP
                    }
                }
                if (tick % 30 == 10) {
                    Circles.ring(level, key, player.position(), 6, 8);
                    splash(player, level, player.position(), 6, 3, 0.7);
                }
            }
            case LIGHT -> { // light beams from alternating hands
                if (tick % 12 == 0) {
                    int hand = 1;
                    for (LivingEntity foe : nearest(player, level, 12, 2)) {
                        Vec3 target = mid(foe);
                        Anim.beam(level, "light_beam", hand(player, hand), target, 1.0, 3);
                        Circles.ring(level, key, target, 1.6, 5);
                        hit(player, level, foe, 3);
                        hand = -hand;
                    }
                }
            }
            case DARK -> { // void spheres + tendrils
                if (tick % 14 == 0) {
                    int hand = 1;
                    for (LivingEntity foe : nearest(player, level, 14, 2)) {
                        Vec3 target = mid(foe);
                        Anim.fly(level, "void_sphere", hand(player, hand), target, 1.0, 1.0, 0,
                                Circles.face(Anim.UP, 0), () -> {
                            Circles.ring(level, key, target, 1.8, 5);
                            splash(player, level, target, 2, 4, 0.0);
                            // The heal happens on every impact, even if the splash hits nothing.
                            player.heal(0.5f); // a trickle of lifesteal
                        });
                        hand = -hand;
                    }
                }
                if (tick % 20 == 10) {
                    // Only the single nearest foe within 12 blocks is tendrilled, and the damage
                    // is instant.
                    for (LivingEntity foe : nearest(player, level, 12, 1)) {
                        Anim.beam(level, "tendril", player.position().add(0, 1.3, 0).add(facing(player).scale(-0.3)), mid(foe), 0.9, 5);
                        hit(player, level, foe, 4);
                    }
                }
            }
        }
    }

    /** A ground spike erupting under a foe: a scripted rise, then a drop away. */
    private static void spike(ServerLevel level, Vec3 at, double height) {
        // The prop is a sprite created with a value of 40 alongside it; the scheduled poses below
        // remove it after 27 ticks.
        Props.Prop prop = Props.sprite(level, at, "stone_spike", 40);
        // One random yaw is shared by all three poses, so the spike does not turn while it rises
        // and sinks.
        var spin = Anim.yaw(RNG.nextDouble() * 3);
        prop.pose(Vec3.ZERO, spin, 1.2, 0.1, 1.2, 0);
        // One tick after spawning the spike grows from its flat 0.1 start to full height; for a
        // height of 3 the offset is 3*0.5-0.3 = 1.2.
        Tasks.after(1, v -> prop.pose(new Vec3(0, height * 0.5 - 0.3, 0), spin, 1.6, height, 1.6, 3));
        Tasks.after(20, v -> {
            // At 20 ticks it collapses back to 0.1 tall, and seven ticks later it is removed.
            prop.pose(new Vec3(0, -0.2, 0), spin, 1.4, 0.1, 1.4, 6);
            prop.removeAfter(7);
        });
        Circles.ground(level, Element.EARTH, at, 2.8, 14);
    }
}
