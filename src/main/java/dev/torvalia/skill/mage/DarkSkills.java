package dev.torvalia.skill.mage;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.torvalia.compat.Compat;
import dev.torvalia.data.Element;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.skill.ManaState;
import dev.torvalia.skill.Proficiency;
import dev.torvalia.skill.SkillHandler;
import dev.torvalia.skill.SkillTargeting;
import dev.torvalia.skill.fx.CastFx;
import dev.torvalia.skill.fx.FormFx;
import dev.torvalia.skill.fx.Props;
import dev.torvalia.skill.fx.SpellFx;
import dev.torvalia.sound.TorvaliaSounds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Dark (void) mage skills: bolt, grasp, hex, siphon, dread, harvest,
 * black hole, eclipse, Void Lord.
 */
public final class DarkSkills {
    public static final int BOLT_COST = 10, GRASP_COST = 20, HEX_COST = 14,
            SIPHON_COST = 28, DREAD_COST = 30, HARVEST_COST = 42,
            HOLE_COST = 70, ECLIPSE_COST = 95, VOID_COST = 90;

    /** Buff id: while active, hits heal the caster for a share of the damage. */
    private static final String ECLIPSE = "eclipse";
    /** Curse duration in ticks. */
    private static final int CURSE_TICKS = 300;
    /** Cursed mob → who marked it, so a death pays the cursing caster. */
    private static final Map<UUID, Curse> CURSED = new HashMap<>();

    private DarkSkills() {}

    /** Wires the global mechanics — call once at mod init. */
    public static void init() {
        EntityEvent.LIVING_HURT.register(DarkSkills::onHurt);
        EntityEvent.LIVING_DEATH.register((entity, source) -> {
            onDeath(entity);
            return EventResult.pass();
        });
        // CURSED is static and holds server tick counts, which restart with a new server. It is
        // cleared here so that old expiries cannot carry over into the next world.
        LifecycleEvent.SERVER_STOPPED.register(server -> CURSED.clear());
    }

    /** Whether {@code e} carries a live curse marked by {@code p}. */
    private static boolean cursedBy(ServerPlayer p, LivingEntity e) {
        Curse c = CURSED.get(e.getUUID());
        // The expiry is compared with the server tick count. A mark from another caster counts as
        // no curse, even while it is live.
        return c != null && c.by().equals(p.getUUID()) && c.until() > e.level().getServer().getTickCount();
    }

    /** Marks {@code e} cursed by {@code p} and paints it. */
    private static void curse(ServerPlayer p, ServerLevel level, LivingEntity e) {
        // A fresh curse overwrites any curse already on the mob, including another caster's, so
        // the last caster to curse it takes the death payout.
        CURSED.put(e.getUUID(), new Curse(p.getUUID(), level.getServer().getTickCount() + CURSE_TICKS));
        SpellFx.curse(e, CURSE_TICKS);
    }

    /**
     * Blight a foe: damage (cursed foes take 20% more) and, optionally, a fresh curse.
     */
    private static void blight(ServerPlayer p, ServerLevel level, LivingEntity target,
                               float amount, boolean applyCurse) {
        // Cursed foes take 20% more, but only when the live curse is this caster's own; 5 damage
        // against such a foe becomes 6. The check runs before any new curse is applied, so a first
        // hit never gets the bonus.
        MageCore.strike(p, level, target, cursedBy(p, target) ? amount * 1.2F : amount);
        if (applyCurse) curse(p, level, target);
    }

    private static void drain(ServerPlayer p, double fractionOfMax) {
        // The refund is a fraction of the caster's max mana, not of the spell's cost. For example,
        // 0.08 of a 200 max gives 16 mana.
        ManaState.add(p, ManaState.max(PlayerDataStore.of(p)) * fractionOfMax);
        SkillHandler.sendMana(p, true);
    }

    private static EventResult onHurt(LivingEntity victim, DamageSource source, float amount) {
        // The applying() guard skips damage dealt by MageCore itself, so the eclipse or Lord heal
        // and the Lord's curses fire only on the player's own hits. Players are never healed from
        // or cursed here.
        if (MageCore.applying() || amount <= 0 || victim instanceof ServerPlayer) return EventResult.pass();
        if (!(victim.level() instanceof ServerLevel level)
                || !(source.getEntity() instanceof ServerPlayer p)) return EventResult.pass();
        boolean lord = MageCore.inForm(p, Element.DARK);
        if (lord || MageCore.buffed(p, ECLIPSE)) {
            // The Lord form heals a quarter of the damage and Eclipse a fifth, and they do not
            // stack: a 10-damage hit heals 2.5 while the form is up and 2 under Eclipse alone.
            p.heal(amount * (lord ? 0.25F : 0.2F));
        }
        if (lord) {
            curse(p, level, victim);
            // the Lord's curses bite wider than anyone else's
            for (LivingEntity e : MageCore.foesAt(p, level, victim.position(), 4.0)) curse(p, level, e);
        }
        return EventResult.pass();
    }

    /**
     * A foe dying under a live curse refunds 8% of the caster's max mana and heals them.
     */
    private static void onDeath(LivingEntity entity) {
        // The entry is removed before anything else is checked, so the map loses each dead mob
        // even when the curse has expired or the caster is offline.
        Curse c = CURSED.remove(entity.getUUID());
        if (c == null || !(entity.level() instanceof ServerLevel level)) return;
        ServerPlayer p = MageCore.playerOf(level.getServer(), c.by());
        // The expiry is checked on death and not on a timer, so stale entries stay in the map
        // until the mob dies or the server stops.
        if (p == null || c.until() <= level.getServer().getTickCount()) return;
        drain(p, 0.08);
        p.heal(2.0F);
        level.sendParticles(ParticleTypes.SOUL, entity.getX(), entity.getY() + 0.8, entity.getZ(),
                10, 0.3, 0.4, 0.3, 0.05);
        MageCore.line(level, ParticleTypes.SOUL, entity.position().add(0, 0.8, 0), p.position().add(0, 1, 0));
    }

    /** Shadow Bolt — a void orb fired along the look direction; curses what it hits. */
    public static boolean shadowBolt(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.DARK, BOLT_COST);
        MageCore.sound(level, p.position(), TorvaliaSounds.of(SoundEvents.WITHER_SHOOT), 0.5f, 1.8f);
        Props.Prop[] orb = {null};
        MageCore.bolt(p, level,
                p.getEyePosition().add(p.getLookAngle().scale(0.5)),
                p.getLookAngle(), 1.5, 36, 0.6,
                (l, from, to, t) -> {
                    // orb is a one-slot array so the travel and impact lambdas can share and
                    // replace the same prop; the impact callback stops it.
                    SpellFx.ride(orb, l, "void_sphere", from, to, t, 1.5, 1.5, 1.5, false);
                    MageCore.particles(l, ParticleTypes.PORTAL, from, 2, 0.15, 0.2);
                },
                (l, at, target) -> {
                    SpellFx.stop(orb);
                    if (target != null) {
                        SpellFx.tendrils(l, target);
                        blight(p, l, target, MageCore.dmg(data, 5), true);
                    }
                });
        return true;
    }

    /** Void Grasp — clawed tendrils rake every foe in close and yank them to you. */
    public static boolean voidGrasp(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.DARK, GRASP_COST);
        for (LivingEntity e : MageCore.foes(p, level, 9)) {
            blight(p, level, e, MageCore.dmg(data, 3), true);
            Vec3 pull = p.position().subtract(e.position());
            Vec3 flat = new Vec3(pull.x, 0, pull.z);
            // A foe standing almost on the caster has no usable direction; normalizing a near-zero
            // vector would give NaN, so it is given no horizontal pull instead.
            flat = flat.lengthSqr() < 1.0e-4 ? Vec3.ZERO : flat.normalize().scale(0.8);
            e.setDeltaMovement(flat.x, 0.1, flat.z);
            e.needsSync = true;
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 10));
            SpellFx.tendrils(level, e);
        }
        SpellFx.voidPulse(p, 9);
        MageCore.sound(level, p.position(), TorvaliaSounds.of(SoundEvents.WARDEN_SONIC_CHARGE), 0.6f, 1.4f);
        return true;
    }

    /** Hex — curses the foe in sight for 30 s, weakening it and making it glow. */
    public static boolean hex(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.DARK, HEX_COST);
        // The ray returns foes in hit order and only the first is hexed. An empty result ends the
        // cast as failed after the mana is already taken.
        List<LivingEntity> hit = SkillTargeting.ray(p, level, 26, 1, ParticleTypes.PORTAL);
        if (hit.isEmpty()) return false;
        LivingEntity t = hit.get(0);
        blight(p, level, t, MageCore.dmg(data, 3), true);
        t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 2));
        t.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0));
        // This overwrites the 300-tick curse that blight just set with a 600-tick one, which is
        // the 30 s that Hex advertises. It must come after blight, or the shorter curse would win.
        CURSED.put(t.getUUID(), new Curse(p.getUUID(), level.getServer().getTickCount() + 600L));
        SpellFx.tendrils(level, t);
        SpellFx.thread(level, p.getEyePosition().add(0, -0.3, 0), t.position().add(0, t.getBbHeight() * 0.6, 0), 0.6, 8);
        MageCore.sound(level, t.position(), TorvaliaSounds.of(SoundEvents.EVOKER_CAST_SPELL), 1.0f, 0.6f);
        return true;
    }

    /** Life Siphon — twelve pulses over three seconds, each draining the foe in sight and healing the caster. */
    public static boolean lifeSiphon(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.DARK, SIPHON_COST);
        for (int i = 0; i < 12; i++) {
            // There are 12 pulses, 5 ticks apart, from tick 0 to tick 55. Each pulse looks the
            // player up again by UUID, so a caster who has left the server is skipped instead of
            // being acted on.
            MageCore.after(i * 5, server -> {
                ServerPlayer o = MageCore.playerOf(server, p.getUUID());
                if (o == null) return;
                // Each pulse casts a fresh ray, so the drained foe follows wherever the caster is
                // looking; a pulse that finds no foe is simply wasted.
                List<LivingEntity> hit = SkillTargeting.ray(o, level, 14, 1, null);
                if (hit.isEmpty()) return;
                LivingEntity t = hit.get(0);
                blight(o, level, t, MageCore.dmg(data, 2.5), true);
                o.heal(1.2f);
                SpellFx.thread(level, t.position().add(0, t.getBbHeight() * 0.6, 0),
                        o.getEyePosition().add(0, -0.3, 0), 0.5, 5);
                MageCore.sound(level, t.position(), TorvaliaSounds.of(SoundEvents.SOUL_ESCAPE.value()), 0.5f, 1.2f);
            });
        }
        return true;
    }

    /**
     * Dread — curses nearby foes and makes them flee you for four seconds, their heads full of smoke.
     */
    public static boolean dread(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.DARK, DREAD_COST);
        List<LivingEntity> foes = MageCore.foes(p, level, 11);
        for (LivingEntity e : foes) curse(p, level, e);
        // The flee loop runs at ticks 0, 4 and so on up to 76, which is 20 nudges over 4 s. The
        // foe list is fixed at cast time, so foes that come close later are not affected.
        for (int t = 0; t < 80; t += 4) {
            MageCore.after(t, server -> {
                for (LivingEntity foe : foes) {
                    if (!foe.isAlive()) continue;
                    if (foe instanceof Mob mob) mob.setTarget(null);
                    Vec3 away = foe.position().subtract(p.position());
                    Vec3 flat = new Vec3(away.x, 0, away.z);
                    // A foe standing on the caster gets a fixed push along +x at full length 1,
                    // which is stronger than the usual 0.35.
                    flat = flat.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : flat.normalize().scale(0.35);
                    // Vertical speed is kept so that fleeing foes still fall and jump normally.
                    foe.setDeltaMovement(flat.x, foe.getDeltaMovement().y, flat.z);
                    foe.needsSync = true;
                    level.sendParticles(ParticleTypes.SMOKE, foe.getX(),
                            foe.getY() + foe.getBbHeight() + 0.2, foe.getZ(), 2, 0.2, 0.1, 0.2, 0.01);
                }
            });
        }
        SpellFx.voidPulse(p, 11);
        MageCore.sound(level, p.position(), TorvaliaSounds.of(SoundEvents.WARDEN_ROAR), 0.8f, 1.2f);
        return true;
    }

    /**
     * Soul Harvest — pays out on curses the caster applied: every foe carrying
     * one is struck through a wire drawn to you. Fails if no foe is cursed.
     */
    public static boolean soulHarvest(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.DARK, HARVEST_COST);
        int reaped = 0;
        List<LivingEntity> foes = MageCore.foes(p, level, 18);
        for (LivingEntity e : foes) {
            // Only foes with this caster's live curse are reaped. No new curse is applied, but
            // since they are already cursed they still take the 20% bonus.
            if (!cursedBy(p, e)) continue;
            reaped++;
            Vec3 at = e.position().add(0, e.getBbHeight() * 0.5, 0);
            SpellFx.thread(level, at, p.position().add(0, 1, 0), 0.7, 8);
            SpellFx.tendrils(level, e);
            blight(p, level, e, MageCore.dmg(data, 10), false);
        }
        if (reaped > 0) {
            MageCore.sound(level, p.position(), TorvaliaSounds.of(SoundEvents.SOUL_ESCAPE.value()), 1.2f, 0.7f);
        }
        // Mana is taken even when nothing is reaped; the false result only tells the caller the
        // cast did not land.
        return reaped > 0;
    }

    /** Black Hole — a collapsing singularity: 6 s pull into 16 converging damage. */
    public static boolean blackHole(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.DARK, HOLE_COST);
        MageCore.sacrifice(p, 4);
        Vec3 spot = MageCore.aimSpot(p, level, 25).add(0, 1.2, 0);
        SpellFx.blackHole(level, spot, 120);
        MageCore.zone(p, level, spot, 11, null, 120, 2,
                inside -> {
                    for (LivingEntity e : inside) {
                        // The pull aims at the body centre of each foe. It sets velocity outright
                        // rather than adding to it, so foes cannot escape by moving while inside.
                        Vec3 pull = spot.subtract(e.position().add(0, e.getBbHeight() * 0.5, 0))
                                .normalize().scale(0.5);
                        e.setDeltaMovement(pull);
                        e.needsSync = true;
                    }
                },
                leaving -> {});
        // The collapse lands 2 ticks after the 120-tick zone and effects end. If the caster is
        // offline by then, the visuals still play but no damage is dealt.
        MageCore.after(122, server -> {
            ServerPlayer o = MageCore.playerOf(server, p.getUUID());
            SpellFx.collapse(level, spot);
            MageCore.sound(level, spot, TorvaliaSounds.of(SoundEvents.GENERIC_EXPLODE.value()), 1.5f, 0.5f);
            if (o != null) for (LivingEntity e : MageCore.foesAt(o, level, spot, 5)) blight(o, level, e, MageCore.dmg(data, 16), true);
        });
        MageCore.sound(level, spot, TorvaliaSounds.of(SoundEvents.END_PORTAL_SPAWN), 1.0f, 0.5f);
        return true;
    }

    /**
     * Eclipse — blinds and blights every foe nearby, and for 12 s the caster
     * heals from the damage they deal.
     */
    public static boolean eclipse(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.DARK, ECLIPSE_COST);
        MageCore.sacrifice(p, 4);
        for (LivingEntity e : MageCore.foes(p, level, 24)) {
            e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 160, 0));
            blight(p, level, e, MageCore.dmg(data, 5), true);
        }
        MageCore.buff(p, ECLIPSE, 240);
        p.addEffect(new MobEffectInstance(MobEffects.SPEED, 240, 1));
        p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 240, 0));
        SpellFx.eclipse(p, 240);
        MageCore.sound(level, p.position(), TorvaliaSounds.of(SoundEvents.WARDEN_SONIC_BOOM), 1.0f, 0.5f);
        Compat.overlay(p, Component.literal("The light dies. For 12 s you drain what you strike."));
        return true;
    }

    /** Void Lord — a form that blights nearby foes each pulse, heals you, and makes you strike harder. */
    public static boolean voidLord(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.sacrifice(p, 6);
        // The form length is scaled by proficiency. It sets only the Strength duration here; how
        // long the form itself lasts is up to MageCore.form.
        int ticks = Proficiency.duration(p, MageConfig.formSeconds * 20);
        p.addEffect(new MobEffectInstance(MobEffects.STRENGTH, ticks, 1));
        MageCore.form(p, Element.DARK, 10, owner -> {
            ServerLevel l = owner.level();
            // Player data is read fresh on each pulse, so damage follows the caster's current
            // stats rather than the stats at cast time.
            PlayerData d = PlayerDataStore.of(owner);
            for (LivingEntity e : MageCore.foes(owner, l, 6)) {
                blight(owner, l, e, MageCore.dmg(d, 2.5), true);
                // The heal is 0.6 for each foe hit, so it grows with the number of foes in range
                // and is zero when none are near.
                owner.heal(0.6f);
            }
        });
        CastFx.transform(p, Element.DARK);
        FormFx.start(p, Element.DARK);
        MageCore.sound(level, p.position(), TorvaliaSounds.of(SoundEvents.WARDEN_EMERGE), 1.0f, 0.7f);
        Compat.overlay(p, Component.literal("You become the Void Lord."));
        return true;
    }

    /** A caster's mark: until expiry, a death repays 8% mana and 2 HP. */
    private record Curse(UUID by, long until) {}
}
