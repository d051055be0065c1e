/*
 * Ice mage skills built around a per-entity chill counter that turns into a timed freeze, which
 * Shatter can then cash in for heavy damage. Most damaging skills route through hit, which strikes
 * and then calls chill; chill sums stacks inside a window that each application refreshes, and
 * once the sum reaches the configured threshold it drops the counter and calls freeze, which
 * records an end tick and builds an ice shell prop. That state lives in three static maps keyed by
 * entity UUID, cleared when the server stops, with the shell also removed when its entity dies.
 * init must run once so the hurt, stop and death listeners are registered. The public skills
 * return a success flag; only glacialPath and shatter can return false.
 */
package dev.torvalia.skill.mage;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.torvalia.data.Element;
import dev.torvalia.skill.Proficiency;
import dev.torvalia.skill.fx.Circles;
import dev.torvalia.skill.fx.Fx;
import dev.torvalia.skill.fx.Palette;
import dev.torvalia.skill.fx.Props;
import dev.torvalia.sound.TorvaliaSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Ice skills. Their power is control: chill stacks convert into a
 * <em>freeze</em>, and Shatter detonates frozen targets.
 */
public final class IceSkills {

    /**
     * Mana costs, one per public skill, passed as the cost argument of MageCore.freeCast.
     */
    public static final int SHARD_COST = 9;
    public static final int NOVA_COST = 22;
    public static final int ARMOR_COST = 16;
    public static final int PATH_COST = 24;
    public static final int BARRAGE_COST = 30;
    public static final int SHATTER_COST = 40;
    public static final int BLIZZARD_COST = 65;
    public static final int ZERO_COST = 95;
    public static final int SOVEREIGN_COST = 90;

    /**
     * Buff key shared by iceArmor, which grants it, and by onHurt and the armor's visual task,
     * which test it; all three must use the same string.
     */
    private static final String ARMOR = "ice_armor";

    /** UUID → chill stacks (+ expiry). */
    private static final Map<UUID, Chill> CHILL = new HashMap<>();
    /** UUID → server tick the freeze ends. */
    private static final Map<UUID, Long> FROZEN = new HashMap<>();
    /** UUID → the ice shell prop drawn around a frozen mob. */
    private static final Map<UUID, Props.Prop> SHELLS = new HashMap<>();

    private static final Palette ICE = Palette.of(Element.ICE);

    private IceSkills() {
    }

    /**
     * Registers the listeners this class depends on; without the LIVING_HURT hook the armor and
     * form retaliation never fire, and without the stop hook the maps would keep UUIDs from a
     * previous server session.
     */
    public static void init() {
        EntityEvent.LIVING_HURT.register(IceSkills::onHurt);
        LifecycleEvent.SERVER_STOPPED.register(server -> {
            CHILL.clear();
            FROZEN.clear();
            SHELLS.clear();
        });
        EntityEvent.LIVING_DEATH.register((entity, source) -> {
            // Removing the shell here keeps a frozen mob that dies early from leaving a floating
            // ice prop behind until its lifespan ends.
            breakShell(entity.getUUID());
            return EventResult.pass();
        });
    }

    /**
     * Entries are never removed when a freeze simply runs out, so this compares against the
     * current server tick; an expired or missing entry counts as not frozen.
     */
    private static boolean frozen(final LivingEntity e) {
        final Long until = FROZEN.get(e.getUUID());
        return until != null && until > e.level().getServer().getTickCount();
    }

    private static void chill(final ServerLevel level, final LivingEntity target, final int stacks) {
        final long now = level.getServer().getTickCount();
        final Chill c = CHILL.computeIfAbsent(target.getUUID(), k -> new Chill());
        // A window that has already lapsed restarts the count at zero, so stacks only accumulate
        // from hits landing within chillTicks of each other.
        if (c.until <= now) {
            c.stacks = 0;
        }
        // Each application extends the window to a full chillTicks from now, so steady hits keep
        // the stacks alive indefinitely.
        c.stacks += stacks;
        c.until = now + MageConfig.chillTicks;
        // The amplifier is capped at 3; with 1 stack this is Slowness II (amplifier 1) and from 3
        // stacks up it stays at Slowness IV.
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, MageConfig.chillTicks, Math.min(3, c.stacks)));
        MageCore.particles(level, ParticleTypes.SNOWFLAKE,
                target.position().add(0, target.getBbHeight() * 0.5, 0), 6, 0.4, 0.02);
        // Reaching the threshold removes the counter before freezing, so the next chill after a
        // freeze starts a fresh count; for example with a threshold of 5, hits of 2, 2 and 2
        // stacks freeze on the third hit.
        if (c.stacks >= MageConfig.chillToFreeze) {
            CHILL.remove(target.getUUID());
            freeze(level, target, MageConfig.freezeTicks);
        }
    }

    private static void freeze(final ServerLevel level, final LivingEntity target, final int ticks) {
        // put overwrites any earlier end tick, so refreezing sets the end to now plus ticks rather
        // than adding to what remained.
        FROZEN.put(target.getUUID(), (long) level.getServer().getTickCount() + ticks);
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, 10));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 3));
        // Pushes the vanilla frozen counter past the amount needed for a full freeze, with ticks
        // of headroom, so the game's own freezing state applies on top of the effects above.
        target.setTicksFrozen(target.getTicksRequiredToFreeze() + ticks);
        // A layered freeze burst — the target cast into ice.
        final Vec3 mid = target.position().add(0, target.getBbHeight() * 0.5, 0);
        MageCore.particles(level, ParticleTypes.SNOWFLAKE, mid, 30, 0.5, 0.05);
        Fx.sphere(level, ICE.accent(), mid, 14, 0.2);
        Fx.ring(level, Fx.dust(ICE.rgb1(), 1.1F), target.position().add(0, 0.1, 0),
                target.getBbWidth() + 0.4, 18);
        MageCore.sound(level, target.position(), TorvaliaSounds.of(SoundEvents.GLASS_BREAK), 0.7F, 1.8F);

        // A shell of ice drawn around the frozen mob — the trap made visible.
        final Props.Prop old = SHELLS.remove(target.getUUID());
        // Removing any previous shell first means a mob frozen twice in a row never carries two
        // props, and SHELLS keeps at most one entry per UUID.
        if (old != null) {
            old.remove();
        }
        // The shell is padded to enclose the mob: a 0.6 wide, 1.8 tall mob gets a 1.1 by 2.1
        // shell.
        final double w = target.getBbWidth() + 0.5;
        final double h = target.getBbHeight() + 0.3;
        final Props.Prop shell = Props.block(level, target.position().add(0, -0.1, 0),
                "minecraft:ice", 0.1, 0.1, 0.1, ticks + 5);
        shell.to(Vec3.ZERO, w, h, w, 0.0, 4);
        SHELLS.put(target.getUUID(), shell);
    }

    private static void breakShell(final UUID id) {
        final Props.Prop shell = SHELLS.remove(id);
        if (shell != null) {
            shell.remove();
        }
    }

    private static void hit(final ServerPlayer p, final ServerLevel level, final LivingEntity target,
            final float damage, final int stacks) {
        // Damage is applied before chilling, so a hit that kills still runs chill on the dead
        // target.
        MageCore.strike(p, level, target, damage);
        chill(level, target, stacks);
    }

    private static EventResult onHurt(final LivingEntity victim, final DamageSource source, final float amount) {
        // The listener always returns pass, so it never cancels or changes the damage; it only
        // adds chill as a side effect.
        if (MageCore.applying() || amount <= 0 || !(victim.level() instanceof ServerLevel level)) {
            return EventResult.pass();
        }
        // Player victims always leave through this branch, so this listener never chills or
        // freezes a player; only a non-player attacker of an armored or ice-form player gets 1
        // stack.
        if (victim instanceof ServerPlayer p) {
            if ((MageCore.buffed(p, ARMOR) || MageCore.inForm(p, Element.ICE))
                    && source.getEntity() instanceof LivingEntity attacker
                    && !(attacker instanceof ServerPlayer)) {
                chill(level, attacker, 1);
            }
            return EventResult.pass();
        }
        // An ice-form player's damage adds the full threshold in one go, so every such hit on a
        // non-player freezes it at once.
        if (source.getEntity() instanceof ServerPlayer p && MageCore.inForm(p, Element.ICE)) {
            chill(level, victim, MageConfig.chillToFreeze);
        }
        return EventResult.pass();
    }

    // ---- skills ----------------------------------------------------------

    public static boolean frostShard(final ServerPlayer p, final ServerLevel level,
            final dev.torvalia.data.PlayerData data) {
        MageCore.freeCast(p, Element.ICE, SHARD_COST);
        MageCore.sound(level, p.position(), TorvaliaSounds.of(SoundEvents.GLASS_BREAK), 0.8F, 1.6F);
        // One-element array so both bolt callbacks share the prop: the first tick callback creates
        // it at the bolt's start, later ticks move it, and the impact callback removes it.
        final Props.Prop[] shard = new Props.Prop[1];
        // The look direction is captured at cast time and used to orient the shard for its whole
        // flight, even if the player turns.
        final Vec3 aim = p.getLookAngle();
        MageCore.bolt(p, level, p.getEyePosition().add(p.getLookAngle().scale(0.5)),
                p.getLookAngle(), 1.7, 36.0, 0.6,
                (lv, a, b, tick) -> {
                    if (shard[0] == null) {
                        shard[0] = Props.sprite(lv, a, "ice_shard", 80);
                    }
                    shard[0].pose(b.subtract(shard[0].origin()),
                            Circles.face(aim, tick * 0.5), 0.55, 1.1, 0.55, 1);
                    Fx.trail(lv, ICE, a, b, tick);
                    lv.sendParticles(ICE.accent(), b.x, b.y, b.z, 2, 0.12, 0.12, 0.12, 0.02);
                },
                (lv, at, target) -> {
                    if (shard[0] != null) {
                        shard[0].remove();
                    }
                    // A null target means the bolt ended without hitting an entity; the impact
                    // visuals still play, but no damage or chill is applied.
                    if (target != null) {
                        Circles.onTarget(lv, Element.ICE, p.position(), target, 2.4, 14);
                    }
                    Fx.impact(lv, ICE, at, 1.4);
                    Fx.sphere(lv, ICE.accent(), at, 16, 0.3);
                    if (target != null) {
                        hit(p, lv, target, MageCore.dmg(data, 4.5), 1);
                    }
                });
        return true;
    }

    public static boolean frostNova(final ServerPlayer p, final ServerLevel level,
            final dev.torvalia.data.PlayerData data) {
        MageCore.freeCast(p, Element.ICE, NOVA_COST);
        // Every foe within 5.5 blocks takes damage and 2 chill stacks, so two novas in a row reach
        // any threshold up to 4.
        for (final LivingEntity e : MageCore.foes(p, level, 5.5)) {
            hit(p, level, e, MageCore.dmg(data, 3.0), 2);
        }
        Fx.shockwave(level, ICE, p.position(), 5.5, 8);
        Circles.ground(level, Element.ICE, p.position(), 11.5, 24);
        Fx.sphere(level, ParticleTypes.SNOWFLAKE, p.position().add(0, 1.0, 0), 50, 0.5);
        // Growing spikes ringing the caster — staggered over a few ticks.
        final int spikes = 10;
        for (int i = 0; i < spikes; i++) {
            // Ten spikes spaced 36 degrees apart on a 4.2 block circle; the delay 2 + i % 3 cycles
            // 2, 3, 4 ticks so they rise in a ripple, each 1.6 to 2.6 blocks tall.
            final double a = (2 * Math.PI * i) / spikes;
            final Vec3 at = p.position().add(Math.cos(a) * 4.2, 0, Math.sin(a) * 4.2);
            MageCore.after(2 + i % 3, sv -> spike(level, at, 1.6 + level.getRandom().nextDouble(), 30));
        }
        MageCore.sound(level, p.position(), TorvaliaSounds.of(SoundEvents.GLASS_BREAK), 0.8F, 0.6F);
        MageCore.sound(level, p.position(), TorvaliaSounds.of(SoundEvents.PLAYER_HURT_FREEZE), 1.0F, 0.8F);
        return true;
    }

    /** An ice spike that shoots up from the ground, holds, then sinks back. */
    private static void spike(final ServerLevel level, final Vec3 base, final double height, final int life) {
        // The prop lives 12 ticks past life so the sink pose started at tick life has time to
        // finish before the prop expires.
        final Props.Prop p = Props.sprite(level, base, "ice_spike", life + 12);
        final org.joml.Quaternionf up = Circles.face(new Vec3(0, 1, 0), level.getRandom().nextDouble() * 3);
        // Starts as a squat 0.1 tall stub at the ground, then one tick later the next pose
        // stretches it to full height, half that wide, with its centre raised by half the height.
        p.pose(new Vec3(0, 0.05, 0), up, 0.3, 0.1, 0.3, 0);
        MageCore.after(1, sv -> p.pose(new Vec3(0, height * 0.5, 0), up,
                height * 0.5, height, height * 0.5, 3));
        Fx.ring(level, ICE.accent(), base.add(0, 0.1, 0), 0.5, 8);
        MageCore.after(life, sv -> p.pose(new Vec3(0, 0.05, 0), up, 0.3, 0.1, 0.3, 6));
        level.sendParticles(ICE.main(), base.x, base.y + height, base.z, 8, 0.2, 0.2, 0.2, 0.05);
    }

    public static boolean iceArmor(final ServerPlayer p, final ServerLevel level,
            final dev.torvalia.data.PlayerData data) {
        MageCore.freeCast(p, Element.ICE, ARMOR_COST);
        final int ticks = Proficiency.duration(p, MageConfig.buffSeconds * 20);
        MageCore.buff(p, ARMOR, ticks);
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, ticks, 0));
        Fx.spiral(level, ICE.main(), p.position(), 0.9, 2.2, 3.0, 14);
        Fx.sphere(level, ICE.accent(), p.position().add(0, 1.0, 0), 24, 0.25);
        // The repeating task returns true to stop itself once the buff lapses or the player dies
        // or is removed, and only draws on even ticks to halve the particle load.
        MageCore.run((sv, now) -> {
            if (!MageCore.buffed(p, ARMOR) || !p.isAlive() || p.isRemoved()) {
                return true;
            }
            if (now % 2 == 0) {
                Fx.swirl(p.level(), ICE.accent(), p.position(), 1.0, 2.0, now, 3);
                Fx.swirl(p.level(), Fx.dust(ICE.rgb1(), 0.8F), p.position(), 0.8, 1.8, now + 6, 2);
            }
            return false;
        });
        MageCore.sound(level, p.position(), TorvaliaSounds.of(SoundEvents.AMETHYST_BLOCK_CHIME), 1.0F, 0.6F);
        dev.torvalia.compat.Compat.overlay(p, net.minecraft.network.chat.Component.literal("Frost armours you."));
        return true;
    }

    public static boolean glacialPath(final ServerPlayer p, final ServerLevel level,
            final dev.torvalia.data.PlayerData data) {
        MageCore.freeCast(p, Element.ICE, PATH_COST);
        final Vec3 flat = MageCore.flatLook(p);
        // Rotates the flat look vector 90 degrees in the horizontal plane to get the sideways axis
        // for the road's width.
        final Vec3 side = new Vec3(-flat.z, 0, flat.x);
        // The road is laid one block below the block the player stands in, replacing the floor
        // rather than adding a raised layer.
        final int y = (int) Math.floor(p.getY()) - 1;
        int placed = 0;
        // A three-wide glacial road, frosting as it's laid.
        for (int step = 1; step <= 14; step++) {
            for (int w = -1; w <= 1; w++) {
                final Vec3 q = p.position().add(flat.scale(step)).add(side.scale(w));
                final BlockPos pos = new BlockPos((int) Math.floor(q.x), y, (int) Math.floor(q.z));
                if (MageCore.tempBlock(level, pos, Blocks.PACKED_ICE.defaultBlockState(),
                        Proficiency.duration(p, MageConfig.pathSeconds * 20))) {
                    placed++;
                    final int stepIndex = step;
                    // Effects for each block are delayed by its step number, so the frost sweeps
                    // outward one step per tick, with a sound only on every third step.
                    MageCore.after(stepIndex, sv -> {
                        level.sendParticles(ParticleTypes.SNOWFLAKE, pos.getX() + 0.5,
                                pos.getY() + 1.1, pos.getZ() + 0.5, 4, 0.3, 0.2, 0.3, 0.02);
                        level.sendParticles(ICE.accent(), pos.getX() + 0.5, pos.getY() + 1.0,
                                pos.getZ() + 0.5, 3, 0.3, 0.1, 0.3, 0.05);
                        if (stepIndex % 3 == 0) {
                            MageCore.sound(level, new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5),
                                    TorvaliaSounds.of(SoundEvents.GLASS_PLACE), 0.4F, 1.3F);
                        }
                    });
                }
            }
        }
        Fx.shockwave(level, ICE, p.position(), 3.0, 5);
        MageCore.sound(level, p.position(), TorvaliaSounds.of(SoundEvents.GLASS_PLACE), 1.0F, 0.7F);
        return placed > 0;
    }

    public static boolean icicleBarrage(final ServerPlayer p, final ServerLevel level,
            final dev.torvalia.data.PlayerData data) {
        MageCore.freeCast(p, Element.ICE, BARRAGE_COST);
        // Seven icicles fire every 2 ticks, at delays of 0 to 12 ticks.
        for (int i = 0; i < 7; i++) {
            final int index = i;
            MageCore.after(i * 2, sv -> {
                // The player is looked up again at each shot and the shot is skipped if they can
                // no longer be found, so later icicles follow the player's current aim rather than
                // the cast-time aim.
                final ServerPlayer o = MageCore.playerOf(sv, p.getUUID());
                if (o == null) {
                    return;
                }
                final Vec3 look = o.getLookAngle();
                final Vec3 side = new Vec3(-look.z, 0, look.x).normalize();
                // index - 3 runs from -3 to 3, fanning the seven shots symmetrically 0.06 per step
                // to each side, with a random vertical jitter of up to 0.025 each way.
                final Vec3 dir = look.add(side.scale((index - 3) * 0.06))
                        .add(0, (o.getRandom().nextDouble() - 0.5) * 0.05, 0).normalize();
                MageCore.sound(level, o.position(), TorvaliaSounds.of(SoundEvents.GLASS_BREAK), 0.5F, 1.8F);
                Fx.put(level, ICE.accent(), o.getEyePosition().add(look.scale(0.5)));
                final Props.Prop[] icicle = new Props.Prop[1];
                MageCore.bolt(o, level, o.getEyePosition().add(look.scale(0.5)), dir, 1.8, 32.0, 0.5,
                        (lv, a, b, tick) -> {
                            if (icicle[0] == null) {
                                icicle[0] = Props.sprite(lv, a, "ice_shard", 60);
                            }
                            icicle[0].pose(b.subtract(icicle[0].origin()),
                                    Circles.face(dir, tick * 0.6), 0.4, 0.9, 0.4, 1);
                            Fx.trail(lv, ICE, a, b, tick);
                        },
                        (lv, at, target) -> {
                            if (icicle[0] != null) {
                                icicle[0].remove();
                            }
                            Fx.sphere(lv, ICE.accent(), at, 8, 0.2);
                            MageCore.particles(lv, ICE.main(), at, 10, 0.3, 0.05);
                            if (target != null) {
                                hit(o, lv, target, MageCore.dmg(data, 2.8), 1);
                            }
                        });
            });
        }
        return true;
    }

    public static boolean shatter(final ServerPlayer p, final ServerLevel level,
            final dev.torvalia.data.PlayerData data) {
        MageCore.freeCast(p, Element.ICE, SHATTER_COST);
        int count = 0;
        // Only foes that are currently frozen count; each one has its freeze, shell, slowness,
        // weakness and vanilla frozen counter cleared before it takes 14 base damage.
        for (final LivingEntity e : MageCore.foes(p, level, 18.0)) {
            if (!frozen(e)) {
                continue;
            }
            count++;
            FROZEN.remove(e.getUUID());
            breakShell(e.getUUID());
            e.removeEffect(MobEffects.SLOWNESS);
            e.removeEffect(MobEffects.WEAKNESS);
            e.setTicksFrozen(0);
            // A layered shatter burst on the frozen target.
            final Vec3 at = e.position().add(0, e.getBbHeight() * 0.5, 0);
            Fx.sphere(level, ICE.accent(), at, 60, 0.55);
            Fx.sphere(level, ParticleTypes.SNOWFLAKE, at, 40, 0.4);
            Fx.sphere(level, ParticleTypes.ITEM_SNOWBALL, at, 20, 0.3);
            Fx.shockwave(level, ICE, e.position(), 3.5, 5);
            Circles.onTarget(level, Element.ICE, p.position(), e, 2.6, 14);
            MageCore.flash(level, at.x, at.y, at.z);
            MageCore.sound(level, at, TorvaliaSounds.of(SoundEvents.GLASS_BREAK), 1.2F, 0.5F);
            MageCore.sound(level, at, TorvaliaSounds.of(SoundEvents.GLASS_BREAK), 1.0F, 1.2F);
            MageCore.strike(p, level, e, MageCore.dmg(data, 14.0));
            // Splash of 3 base damage hits every other foe within 3 blocks of the shattered
            // target; a frozen neighbour hit this way stays frozen and can still be shattered
            // later in the same loop.
            for (final LivingEntity n : MageCore.foesAt(p, level, e.position(), 3.0)) {
                if (n != e) {
                    MageCore.strike(p, level, n, MageCore.dmg(data, 3.0));
                }
            }
        }
        // Returns false when no frozen foe was in range.
        return count > 0;
    }

    public static boolean blizzard(final ServerPlayer p, final ServerLevel level,
            final dev.torvalia.data.PlayerData data) {
        MageCore.freeCast(p, Element.ICE, BLIZZARD_COST);
        final Vec3 spot = MageCore.aimSpot(p, level, 30.0);
        MageCore.zone(p, level, spot, 8.0, null, 200, 10, in -> {
            for (final LivingEntity e : in) {
                // Every entity the zone reports inside takes 1.8 base damage and 1 chill stack
                // each time this callback runs.
                hit(p, level, e, MageCore.dmg(data, 1.8), 1);
            }
        }, lv -> {
            final long t = lv.getServer().getTickCount();
            for (int i = 0; i < 14; i++) {
                final double a = lv.getRandom().nextDouble() * Math.PI * 2;
                // Taking the square root of the random value spreads snowflakes evenly over the
                // area of the 8 block disc instead of bunching them at the centre.
                final double r = Math.sqrt(lv.getRandom().nextDouble()) * 8.0;
                lv.sendParticles(ParticleTypes.SNOWFLAKE, spot.x + Math.cos(a) * r,
                        spot.y + 1.0 + lv.getRandom().nextDouble() * 5.0, spot.z + Math.sin(a) * r,
                        1, 0.1, 0.1, 0.1, 0.02);
            }
            Fx.swirl(lv, ICE.main(), spot, 7.0, 6.0, t, 6);
            Fx.swirl(lv, Fx.dust(ICE.rgb2(), 1.3F), spot, 4.5, 5.0, t + 9, 4);
            lv.sendParticles(ICE.alt(), spot.x, spot.y + 4.0, spot.z, 6, 5.0, 1.0, 5.0, 0.01);
        });
        Circles.ground(level, Element.ICE, spot, 17.0, 200);
        Fx.shockwave(level, ICE, spot, 8.5, 10);
        Fx.pillar(level, ICE, spot, 7.0, 2.0, 10);
        MageCore.sound(level, spot, TorvaliaSounds.of(SoundEvents.PLAYER_HURT_FREEZE), 1.5F, 0.6F);
        MageCore.sound(level, spot, TorvaliaSounds.of(SoundEvents.GLASS_BREAK), 1.0F, 0.5F);
        return true;
    }

    public static boolean absoluteZero(final ServerPlayer p, final ServerLevel level,
            final dev.torvalia.data.PlayerData data) {
        MageCore.freeCast(p, Element.ICE, ZERO_COST);
        final java.util.List<LivingEntity> foes = MageCore.foes(p, level, 20.0);
        // Every foe within 20 blocks is struck first and then frozen for freezeTicks plus 40
        // ticks, bypassing chill stacks entirely.
        for (final LivingEntity e : foes) {
            MageCore.strike(p, level, e, MageCore.dmg(data, 6.0));
            freeze(level, e, MageConfig.freezeTicks + 40);
        }
        Circles.ground(level, Element.ICE, p.position(), 26.0, 40);
        Fx.shockwave(level, ICE, p.position(), 20.0, 16);
        Fx.sphere(level, ParticleTypes.SNOWFLAKE, p.position().add(0, 1.0, 0), 120, 0.9);
        // A spike springs up under each frozen foe, staggered by distance.
        for (final LivingEntity e : foes) {
            final Vec3 at = e.position();
            // Spikes are staggered by distance: a foe 10 blocks away gets 4 + 6 = 10 ticks of
            // delay, so the spikes ripple outward from the caster.
            MageCore.after(4 + (int) (at.distanceTo(p.position()) * 0.6), sv -> spike(level, at, 2.0, 50));
            Fx.arc(level, ICE.main(), p.getEyePosition().add(0, -0.3, 0), at.add(0, 1.0, 0), 0.6);
            // Target markers are drawn only for foes within 20 blocks (400 is 20 squared) and
            // among the first ten in the list, which caps that effect at ten foes.
            if (e.distanceToSqr(p) < 400.0 && foes.indexOf(e) < 10) {
                Circles.onTarget(level, Element.ICE, p.position(), e, 2.4, 20);
            }
        }
        MageCore.sound(level, p.position(), TorvaliaSounds.of(SoundEvents.PLAYER_HURT_FREEZE), 2.0F, 0.5F);
        MageCore.sound(level, p.position(), TorvaliaSounds.of(SoundEvents.GLASS_BREAK), 1.5F, 0.5F);
        return true;
    }

    public static boolean frostSovereign(final ServerPlayer p, final ServerLevel level,
            final dev.torvalia.data.PlayerData data) {
        // Resistance II for the form's length, with the configured seconds converted to ticks
        // before Proficiency.duration adjusts them.
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE,
                Proficiency.duration(p, MageConfig.formSeconds * 20), 1));
        // Each time MageCore runs the form callback, every foe within 4.5 blocks of the player
        // gains 1 chill stack.
        MageCore.form(p, Element.ICE, 10, o -> {
            final ServerLevel lv = o.level();
            for (final LivingEntity e : MageCore.foes(o, lv, 4.5)) {
                chill(lv, e, 1);
            }
        });
        // The transformation effects.
        dev.torvalia.skill.fx.CastFx.transform(p, Element.ICE);
        dev.torvalia.skill.fx.FormFx.start(p, Element.ICE);
        MageCore.sound(level, p.position(), TorvaliaSounds.of(SoundEvents.PLAYER_HURT_FREEZE), 1.5F, 0.7F);
        dev.torvalia.compat.Compat.overlay(p, net.minecraft.network.chat.Component.literal("You become the Frost Sovereign."));
        return true;
    }

    /**
     * Mutable per-entity counter: stacks is the running total and until is the server tick after
     * which chill treats the total as lapsed.
     */
    private static final class Chill {
        int stacks;
        long until;
    }
}
