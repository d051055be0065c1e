/*
 * Implements the Warrior class's skills and passives on the server, with static per-player timers
 * keyed by player UUID and a queue of delayed tasks. Skill methods apply instant effects and
 * record timed state in the maps, then the post-tick handler runs due tasks and advances charges,
 * leaps and Avatar pulses from that state. A hurt hook adds Bulwark reflection, a delayed melee
 * bonus and Rage/Avatar lifesteal, with the applying flag keeping its own follow-up hits from
 * re-entering it. Death, quit and respawn drop a player's timers, and server stop clears every map
 * and the task queue.
 */
package dev.torvalia.skill;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.torvalia.combat.CombatHandler;
import dev.torvalia.combat.PlayerCombat;
import dev.torvalia.compat.Compat;
import dev.torvalia.data.TorvaliaClass;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.data.Stat;
import dev.torvalia.echo.EchoManager;
import dev.torvalia.item.KnifeItems;
import dev.torvalia.skill.fx.FxState;
import dev.torvalia.skill.fx.Tasks;
import dev.torvalia.skill.fx.WarriorFx;
import dev.torvalia.sound.TorvaliaSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * The Warrior's skills plus the runtime state they share, driven from the
 * server tick.
 */
public final class WarriorSkills {
    // ── mana costs ──
    public static final int SHOCKWAVE_COST = 12;
    /**
     * Mana prices per skill; only Rending Strike's and Crushing Blow's are read in this class,
     * where a miss refunds half of them.
     */
    public static final int CHARGE_COST = 10;
    public static final int WAR_CRY_COST = 20;
    public static final int CLEAVE_COST = 14;
    public static final int IRON_SKIN_COST = 16;
    public static final int LEAP_COST = 18;
    public static final int RENDING_COST = 16;
    public static final int BULWARK_COST = 18;
    public static final int WHIRLWIND_COST = 24;
    public static final int SECOND_WIND_COST = 30;
    public static final int CRUSHING_COST = 35;
    public static final int RAGE_COST = 45;
    public static final int EARTHBREAKER_COST = 60;
    public static final int AVATAR_COST = 80;

    /**
     * A delayed job: at is the absolute server tick from which tick() will run it, once, with the
     * server.
     */
    private record Task(long at, Consumer<MinecraftServer> run) {
    }

    /** An active charge's hit bookkeeping. */
    private static final class Charge {
        /**
         * Absolute tick at which the charge ends; tickCharges drops the entry once the clock
         * reaches it.
         */
        final long until;
        /**
         * UUIDs already struck by this charge, so each foe is hit only once however many ticks it
         * stays in reach.
         */
        final Set<UUID> hit = new HashSet<>();

        Charge(long until) {
            this.until = until;
        }
    }

    /** A leap in flight; {@code earth} turns the landing into an earthbreak. */
    private record Leap(long start, boolean earth) {
    }

    /** Avatar of War's end time and next damage pulse. */
    private static final class Avatar {
        final long until;
        /**
         * Mutable, unlike until: tickAvatars moves it 20 ticks ahead after each pulse.
         */
        long nextPulse;

        Avatar(long until, long nextPulse) {
            this.until = until;
            this.nextPulse = nextPulse;
        }
    }

    /**
     * Per-player state keyed by UUID; values are absolute end ticks or small state objects read by
     * the tick loop and the hurt hook.
     */
    private static final Map<UUID, Charge> CHARGE = new HashMap<>();
    private static final Map<UUID, Leap> LEAP = new HashMap<>();
    /**
     * End tick of Berserker Rage; expired entries can sit here up to 20 ticks, which is harmless
     * because enraged compares against now.
     */
    private static final Map<UUID, Long> RAGE = new HashMap<>();
    private static final Map<UUID, Avatar> AVATAR = new HashMap<>();
    /**
     * End tick of Bulwark; read by onHurt with the same strict greater-than test, and pruned every
     * 20 ticks by tick().
     */
    private static final Map<UUID, Long> BULWARK = new HashMap<>();
    /**
     * Pending delayed jobs, unordered; tick() scans the whole list each tick.
     */
    private static final List<Task> TASKS = new ArrayList<>();

    /** True while the mod deals its own follow-up damage, so the hurt hook skips it. */
    private static boolean applying;

    /** Skills that need a melee weapon when {@code requireWeapon} is on. */
    private static final Set<String> WEAPON_SKILLS = Set.of(
            "shockwave", "charge", "cleave", "leap_slam", "rending_strike",
            "whirlwind", "crushing_blow", "earthbreaker");

    /** Armor pieces that count as heavy for the melee passive. */
    private static final Set<Item> HEAVY = Set.of(
            Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS,
            Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS,
            Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS);

    private WarriorSkills() {
    }

    public static void init() {
        // Post-tick so timers and scheduled jobs advance after the server's own tick work.
        TickEvent.SERVER_POST.register(WarriorSkills::tick);
        EntityEvent.LIVING_HURT.register(WarriorSkills::onHurt);
        // Only player deaths reset state; other victims pass through untouched.
        EntityEvent.LIVING_DEATH.register((victim, source) -> {
            if (victim instanceof ServerPlayer player) {
                clearPlayer(player.getUUID());
            }
            return EventResult.pass();
        });
        PlayerEvent.PLAYER_QUIT.register(player -> clearPlayer(player.getUUID()));
        PlayerEvent.PLAYER_RESPAWN.register((player, endConquered, reason) -> clearPlayer(player.getUUID()));
        // Server stop clears all state including queued tasks, which clearPlayer leaves alone, so
        // no job survives into a later server.
        LifecycleEvent.SERVER_STOPPED.register(server -> {
            CHARGE.clear();
            LEAP.clear();
            RAGE.clear();
            AVATAR.clear();
            BULWARK.clear();
            TASKS.clear();
        });
    }

    /** Drop a player's in-flight states. */
    private static void clearPlayer(UUID id) {
        // Pending tasks for the player are not removed here; the whirlwind and earthbreak jobs
        // guard themselves with an isAlive check instead.
        CHARGE.remove(id);
        LEAP.remove(id);
        RAGE.remove(id);
        AVATAR.remove(id);
        BULWARK.remove(id);
    }

    // ── shared helpers ──

    /** True while Berserker Rage or Avatar of War is active. */
    private static boolean enraged(ServerPlayer p, long now) {
        // An Avatar entry counts regardless of its end tick, since tickAvatars removes it exactly
        // when it expires.
        return RAGE.getOrDefault(p.getUUID(), 0L) > now || AVATAR.containsKey(p.getUUID());
    }

    /**
     * Strength adds flat damage and level multiplies the total: with damagePerStrength 0.1,
     * Strength 20, damagePerLevel 0.01 and level 50, base 4 gives (4 + 2) × 1.5 = 9.
     */
    private static float dmg(PlayerData data, double base) {
        return (float) ((base + WarriorConfig.damagePerStrength * data.get(Stat.STRENGTH))
                * (1.0 + WarriorConfig.damagePerLevel * data.level));
    }

    /** Deal damage as the player, scaled by proficiency, ignoring invulnerability frames. */
    private static void strike(ServerPlayer p, ServerLevel level, LivingEntity target, float amount) {
        // Clearing invulnerability first lets several strikes land on one target in the same tick,
        // as with overlapping waves or bleed plus a swing.
        Compat.setInvulnerableTime(target, 0);
        // This damage is not wrapped in applying, so it still reaches onHurt, where its player
        // source can trigger Rage or Avatar lifesteal.
        target.hurtServer(level, level.damageSources().indirectMagic(p, p), Proficiency.damage(p, amount));
    }

    /** Shove a target away from a point. */
    private static void knock(LivingEntity e, Vec3 from, double power, double up) {
        Vec3 away = e.position().subtract(from);
        Vec3 dir = new Vec3(away.x, 0, away.z);
        // A target standing on the origin gets no horizontal push, avoiding normalizing a
        // near-zero vector; it is still lifted by up.
        dir = dir.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 0) : dir.normalize();
        e.push(dir.x * power, up, dir.z * power);
        // Flags the entity so its new motion is sent to clients.
        e.needsSync = true;
    }

    /** A hard stun that also blunts their attacks. */
    private static void stun(LivingEntity e, int ticks) {
        // Slowness amplifier 10 all but roots the target; Weakness amplifier 2 cuts its melee
        // damage.
        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, 10));
        e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 2));
    }

    /** Schedule work ticks from now. */
    private static void after(ServerPlayer p, int ticks, Consumer<MinecraftServer> run) {
        // Delay is relative to the player's current tick; a delay of 0 still waits for tick() to
        // pick it up.
        TASKS.add(new Task(Tasks.now(p) + ticks, run));
    }

    /** Alive and not one of our echoes. */
    private static boolean valid(LivingEntity e) {
        // Echo mobs are skipped so skills never hit the mod's own summoned copies.
        return e.isAlive() && !(e instanceof Mob mob && EchoManager.isEcho(mob));
    }

    /** Creatures around the player, echoes excluded. */
    private static List<LivingEntity> foes(ServerPlayer p, ServerLevel level, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : SkillTargeting.creaturesAround(p, level, radius)) {
            if (valid(e)) {
                out.add(e);
            }
        }
        return out;
    }

    /** Horizontal facing. */
    private static Vec3 flatLook(ServerPlayer p) {
        Vec3 look = p.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves no horizontal direction, so it falls back to +Z
        // rather than normalizing zero.
        return flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.normalize();
    }

    /** Push the player's motion to their client (we move them server-side). */
    private static void send(ServerPlayer p) {
        // The server alone changed the velocity, so the player's client must be told or the dash
        // or leap would not show up there.
        p.connection.send(new ClientboundSetEntityMotionPacket(p));
    }

    /** Strip every harmful effect the player is carrying. */
    private static void cleanse(ServerPlayer p) {
        // Iterates over a copy because removeEffect changes the live collection during the loop.
        for (MobEffectInstance inst : new ArrayList<>(p.getActiveEffects())) {
            if (!inst.getEffect().value().isBeneficial()) {
                p.removeEffect(inst.getEffect());
            }
        }
    }

    /** Damage, knock back and optionally stun everything around the player, with the slam effects. */
    private static void slamEffects(ServerPlayer p, ServerLevel level, double radius,
                                    float damage, double knock, double up, int stunTicks) {
        for (LivingEntity e : foes(p, level, radius)) {
            strike(p, level, e, damage);
            knock(e, p.position(), knock, up);
            if (stunTicks > 0) {
                stun(e, stunTicks);
            }
        }
        // The heavier visual variant plays whenever the slam stuns or reaches at least 5 blocks.
        WarriorFx.slam(p, level, radius, stunTicks > 0 || radius >= 5.0);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.GENERIC_EXPLODE.value()), 0.9f);
    }

    // ── passives ──

    /** Bulwark reflection, the Warrior's melee bonus, and Rage/Avatar lifesteal. */
    private static EventResult onHurt(LivingEntity victim, DamageSource source, float amount) {
        // Skips the mod's own follow-up damage, zero or negative hits, and client-side levels.
        if (applying || amount <= 0 || !(victim.level() instanceof ServerLevel level)) {
            return EventResult.pass();
        }
        long now = level.getServer().getTickCount();
        // A player victim only gets Bulwark handling and returns early, so players hit by players
        // never trigger the melee bonus or lifesteal here.
        if (victim instanceof ServerPlayer p) {
            // Bulwark reflects part of a non-player melee hit back at the attacker.
            if (BULWARK.getOrDefault(p.getUUID(), 0L) > now
                    && CombatHandler.isMelee(source)
                    && source.getEntity() instanceof LivingEntity attacker
                    && !(attacker instanceof ServerPlayer)) {
                // The reflected hit would otherwise call this hook again for the attacker; finally
                // resets the flag even if hurtServer throws.
                applying = true;
                try {
                    attacker.hurtServer(level, level.damageSources().indirectMagic(p, p),
                            (float) (amount * WarriorConfig.bulwarkReflect));
                } finally {
                    applying = false;
                }
                WarriorFx.bulwarkReflect(level, p, attacker);
            }
            return EventResult.pass();
        }
        // The melee bonus applies only to non-echo mobs hit in melee by a Warrior.
        if (source.getEntity() instanceof ServerPlayer w
                && isWarrior(w) && CombatHandler.isMelee(source)
                && victim instanceof Mob mob && !EchoManager.isEcho(mob)) {
            passiveStrike(w, level, mob, amount);
        }
        // Rage and Avatar heal the attacker for part of the damage dealt.
        if (source.getEntity() instanceof ServerPlayer p && enraged(p, now) && !EchoManager.isEcho(victim)) {
            // Avatar's rate wins when both buffs are up; e.g. a 10-damage hit with a 0.2 rate
            // heals 2.
            double steal = AVATAR.containsKey(p.getUUID())
                    ? WarriorConfig.avatarLifesteal : WarriorConfig.rageLifesteal;
            p.heal((float) (amount * steal));
        }
        return EventResult.pass();
    }

    /** Schedule the melee bonus strike one tick later. */
    private static void passiveStrike(ServerPlayer p, ServerLevel level, LivingEntity victim, float amount) {
        // Strength's share is capped at meleeCap before the armor bonus is added, so heavy armor
        // can push the total past the cap.
        PlayerData data = PlayerDataStore.of(p);
        double bonus = Math.min(WarriorConfig.meleeCap,
                WarriorConfig.meleePerStrength * data.get(Stat.STRENGTH))
                + WarriorConfig.heavyPieceBonus * heavyPieces(p);
        float extra = (float) (amount * bonus);
        // Bonuses under 0.05 damage are not worth a queued task and are dropped.
        if (extra < 0.05f) {
            return;
        }
        // Deferred one tick so the bonus lands after the current hit has finished; the level and
        // amount are fixed now.
        after(p, 1, server -> {
            if (victim.isAlive()) {
                // Guards the bonus hit from re-entering onHurt, which would otherwise schedule
                // another bonus and lifesteal again.
                applying = true;
                try {
                    Compat.setInvulnerableTime(victim, 0);
                    victim.hurtServer(level, level.damageSources().indirectMagic(p, p), extra);
                } finally {
                    applying = false;
                }
            }
        });
    }

    // ── the server loop ──

    private static void tick(MinecraftServer server) {
        long now = server.getTickCount();
        if (!TASKS.isEmpty()) {
            // Due tasks are collected and removed before any runs, so a task that schedules
            // another only appends to TASKS and is never iterated in this pass.
            List<Task> due = new ArrayList<>();
            for (Task t : TASKS) {
                if (t.at() <= now) {
                    due.add(t);
                }
            }
            TASKS.removeAll(due);
            for (Task t : due) {
                t.run().accept(server);
            }
        }
        // Pruning once a second is enough because readers check the end tick themselves.
        if (now % 20L == 0L) {
            RAGE.values().removeIf(until -> until <= now);
            BULWARK.values().removeIf(until -> until <= now);
        }
        if (!CHARGE.isEmpty()) {
            tickCharges(server, now);
        }
        if (!LEAP.isEmpty()) {
            tickLeaps(server, now);
        }
        if (!AVATAR.isEmpty()) {
            tickAvatars(server, now);
        }
    }

    /** While a charge lasts, strike each foe it runs into once. */
    private static void tickCharges(MinecraftServer server, long now) {
        // Iterates over a key copy so entries can be removed mid-loop.
        for (UUID id : new ArrayList<>(CHARGE.keySet())) {
            Charge c = CHARGE.get(id);
            ServerPlayer p = Tasks.playerOf(server, id);
            // A player who left or a charge past its end tick ends the charge.
            if (p == null || c.until <= now) {
                CHARGE.remove(id);
                continue;
            }
            ServerLevel level = p.level();
            for (LivingEntity e : foes(p, level, 2.2)) {
                // Set.add returns false for a repeat, which keeps the same foe from being struck
                // again this charge.
                if (c.hit.add(e.getUUID())) {
                    PlayerData data = PlayerDataStore.of(p);
                    // Damage is recomputed per hit from the player's current data rather than
                    // fixed at cast.
                    strike(p, level, e, dmg(data, 3.0));
                    knock(e, p.position(), 1.2, 0.3);
                    stun(e, 20);
                    WarriorFx.hitSlash(level, e, p.position());
                    Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.PLAYER_ATTACK_KNOCKBACK), 1.0f);
                }
            }
            // Trail particles only on even ticks.
            if (now % 2L == 0L) {
                WarriorFx.streak(p);
            }
        }
    }

    /** A leap lands on the first tick on ground after four ticks of air, or after sixty ticks. */
    private static void tickLeaps(MinecraftServer server, long now) {
        for (UUID id : new ArrayList<>(LEAP.keySet())) {
            Leap leap = LEAP.get(id);
            ServerPlayer p = Tasks.playerOf(server, id);
            if (p == null) {
                LEAP.remove(id);
                continue;
            }
            // Four air ticks must pass before touching ground counts, so the takeoff tick, still
            // on ground, does not land at once; e.g. started at 100, ground at 103 is ignored and
            // ground at 105 lands.
            boolean landed = now - leap.start() > 4L && p.onGround();
            // At 60 ticks the leap lands even in mid-air, so a leap never stays in the map
            // forever.
            if (!landed && now - leap.start() < 60L) {
                if (!leap.earth() && now % 2L == 0L) {
                    WarriorFx.streak(p);
                }
                continue;
            }
            // Removed before the landing effects run, so landing happens once.
            LEAP.remove(id);
            PlayerData data = PlayerDataStore.of(p);
            ServerLevel level = p.level();
            // Earthbreaker leaps end in the three-wave quake; Leap Slam ends in a single 4.5-block
            // slam.
            if (leap.earth()) {
                earthbreak(p, level, data);
            } else {
                slamEffects(p, level, 4.5, dmg(data, 6.0), 1.0, 0.45, 0);
            }
        }
    }

    /** Avatar of War's timers: a damage pulse every second, then a final slam when it ends. */
    private static void tickAvatars(MinecraftServer server, long now) {
        for (UUID id : new ArrayList<>(AVATAR.keySet())) {
            Avatar a = AVATAR.get(id);
            ServerPlayer p = Tasks.playerOf(server, id);
            if (p == null) {
                AVATAR.remove(id);
                continue;
            }
            ServerLevel level = p.level();
            PlayerData data = PlayerDataStore.of(p);
            // The expiry check comes first, so the final tick gives the closing slam instead of a
            // pulse.
            if (now >= a.until) {
                AVATAR.remove(id);
                // The closing slam reaches 2 blocks past the pulse radius and stuns for 40 ticks.
                slamEffects(p, level, WarriorConfig.avatarPulseRadius + 2.0, dmg(data, 10.0), 1.6, 0.6, 40);
                continue;
            }
            if (now >= a.nextPulse) {
                // Scheduled from now, not from the old nextPulse, so a late tick delays later
                // pulses instead of firing several at once.
                a.nextPulse = now + 20L;
                for (LivingEntity e : foes(p, level, WarriorConfig.avatarPulseRadius)) {
                    strike(p, level, e, dmg(data, 3.0));
                    knock(e, p.position(), 0.5, 0.15);
                }
                WarriorFx.avatarPulse(p, WarriorConfig.avatarPulseRadius);
                Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.PLAYER_ATTACK_STRONG), 0.8f);
            }
        }
    }

    // ── skills ──

    public static boolean shockwave(ServerPlayer p, ServerLevel level, PlayerData data) {
        // A 4-block slam with no stun; always reports success, even with no foe in range.
        slamEffects(p, level, 4.0, dmg(data, 4.0), 0.9, 0.35, 0);
        return true;
    }

    public static boolean charge(ServerPlayer p, ServerLevel level, PlayerData data) {
        Vec3 flat = flatLook(p);
        // The small upward 0.15 lifts the player off the ground so the dash is not dragged down by
        // friction at once.
        p.setDeltaMovement(flat.x * WarriorConfig.chargeSpeed, 0.15, flat.z * WarriorConfig.chargeSpeed);
        send(p);
        PlayerCombat.grantIFrames(p, 6);
        // Charge length shrinks or grows with how often the player has used the skill, read from
        // the uses count; foes are struck by tickCharges.
        CHARGE.put(p.getUUID(), new Charge(Tasks.now(p)
                + Proficiency.castTime(WarriorConfig.chargeTicks, data.uses.getOrDefault("charge", 0))));
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.RAVAGER_STEP), 0.8f);
        return true;
    }

    public static boolean warCry(ServerPlayer p, ServerLevel level, PlayerData data) {
        // Duration is 10 s plus 1 s per 10 levels before Proficiency scaling: level 35 gives 13 s,
        // 260 ticks.
        int ticks = Proficiency.duration(p, (10 + data.level / 10) * 20);
        // Strength amplifier rises every 40 levels and stops at 2; Resistance stops at 1, e.g.
        // level 85 gives Strength 2 and Resistance 1.
        int amp = Math.min(2, data.level / 40);
        p.addEffect(new MobEffectInstance(MobEffects.STRENGTH, ticks, amp));
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, ticks, Math.min(1, amp)));
        for (LivingEntity e : foes(p, level, 12.0)) {
            if (e instanceof Mob mob) {
                // Pulls aggro from every mob within 12 blocks onto the caster.
                mob.setTarget(p);
            }
        }
        WarriorFx.warCry(p);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.RAVAGER_ROAR), 1.0f);
        return true;
    }

    public static boolean cleave(ServerPlayer p, ServerLevel level, PlayerData data) {
        Vec3 look = flatLook(p);
        int hits = 0;
        for (LivingEntity e : foes(p, level, 4.5)) {
            Vec3 to = e.position().subtract(p.position());
            Vec3 flat = new Vec3(to.x, 0, to.z);
            // Foes more than 70° either side of the facing are skipped; cos 70° is about 0.342,
            // and a foe standing on the player is always hit.
            if (flat.lengthSqr() > 1.0e-4 && flat.normalize().dot(look) < Math.cos(Math.toRadians(70.0))) {
                continue; // outside the 140° arc in front
            }
            strike(p, level, e, dmg(data, 5.0));
            knock(e, p.position(), 0.4, 0.1);
            // Every foe in the arc is struck, but slash effects stop after six.
            if (++hits <= 6) {
                WarriorFx.hitSlash(level, e, p.position());
            }
        }
        WarriorFx.cleave(p);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.PLAYER_ATTACK_SWEEP), 0.9f);
        // Cleave fails only when nothing was in the arc; unlike the ray skills it gives no refund.
        return hits > 0;
    }

    public static boolean ironSkin(ServerPlayer p, ServerLevel level, PlayerData data) {
        // 8 s plus 1 s per 8 levels: level 40 gives 13 s, 260 ticks before Proficiency.
        int ticks = Proficiency.duration(p, (8 + data.level / 8) * 20);
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, ticks, 1));
        // Absorption grows one amplifier step every 50 levels.
        p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, ticks, 1 + data.level / 50));
        WarriorFx.ironSkin(p, ticks);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.ANVIL_PLACE), 1.2f);
        return true;
    }

    public static boolean leapSlam(ServerPlayer p, ServerLevel level, PlayerData data) {
        Vec3 flat = flatLook(p);
        p.setDeltaMovement(flat.x * WarriorConfig.leapForward, WarriorConfig.leapUp,
                flat.z * WarriorConfig.leapForward);
        send(p);
        PlayerCombat.grantIFrames(p, 4);
        // false marks a plain Leap Slam; tickLeaps resolves the landing.
        LEAP.put(p.getUUID(), new Leap(Tasks.now(p), false));
        WarriorFx.leapStart(p);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.PLAYER_ATTACK_KNOCKBACK), 0.7f);
        return true;
    }

    public static boolean rendingStrike(ServerPlayer p, ServerLevel level, PlayerData data) {
        List<LivingEntity> hits = SkillTargeting.ray(p, level, 4.0, 1, ParticleTypes.CRIT);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.PLAYER_ATTACK_STRONG), 0.8f);
        // Only the first ray hit counts; a miss or an echo refunds half the cost and fails.
        if (hits.isEmpty() || !valid(hits.get(0))) {
            return miss(p, RENDING_COST);
        }
        LivingEntity target = hits.get(0);
        strike(p, level, target, dmg(data, 7.0));
        WarriorFx.rending(p, target, 100);
        // Bleed damage is fixed now, so buffs gained later do not change it.
        float bleed = dmg(data, 1.5);
        // Five bleed ticks at 20, 40, 60, 80 and 100 ticks after the hit.
        for (int i = 1; i <= 5; i++) {
            after(p, i * 20, server -> {
                if (target.isAlive()) {
                    // Uses the target's current server level if it has one, falling back to the
                    // cast level.
                    strike(p, target.level() instanceof ServerLevel l ? l : level, target, bleed);
                    WarriorFx.bleedTick(level, target);
                }
            });
        }
        return true;
    }

    public static boolean bulwark(ServerPlayer p, ServerLevel level, PlayerData data) {
        // Base seconds plus 1 s per 20 levels; the end tick drives the reflection in onHurt.
        int ticks = Proficiency.duration(p, (WarriorConfig.bulwarkSeconds + data.level / 20) * 20);
        BULWARK.put(p.getUUID(), Tasks.now(p) + ticks);
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, ticks, 2));
        WarriorFx.bulwark(p, ticks);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.SHIELD_BLOCK.value()), 0.8f);
        return true;
    }

    public static boolean whirlwind(ServerPlayer p, ServerLevel level, PlayerData data) {
        WarriorFx.whirlwind(p);
        // Four spins at 0, 5, 10 and 15 ticks; each reads the player's position and level at that
        // moment.
        for (int i = 0; i < 4; i++) {
            after(p, i * 5, server -> {
                // A dead caster stops the remaining spins, since tasks are not cleared on death.
                if (!p.isAlive()) {
                    return;
                }
                ServerLevel l = p.level();
                for (LivingEntity e : foes(p, l, 4.0)) {
                    strike(p, l, e, dmg(data, 3.0));
                    knock(e, p.position(), 0.5, 0.1);
                }
                Tasks.sound(p, l, TorvaliaSounds.of(SoundEvents.PLAYER_ATTACK_SWEEP), 0.8f);
            });
        }
        return true;
    }

    public static boolean secondWind(ServerPlayer p, ServerLevel level, PlayerData data) {
        // Heals 30% of max health plus 0.2% per level: level 50 heals 40%.
        p.heal((float) (p.getMaxHealth() * (0.30 + data.level / 500.0)));
        cleanse(p);
        p.addEffect(new MobEffectInstance(MobEffects.SPEED, 100, 1));
        WarriorFx.secondWind(p);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.PLAYER_LEVELUP), 1.2f);
        return true;
    }

    public static boolean crushingBlow(ServerPlayer p, ServerLevel level, PlayerData data) {
        List<LivingEntity> hits = SkillTargeting.ray(p, level, 4.5, 1, ParticleTypes.CRIT);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.MACE_SMASH_GROUND), 1.0f);
        if (hits.isEmpty() || !valid(hits.get(0))) {
            return miss(p, CRUSHING_COST);
        }
        LivingEntity target = hits.get(0);
        // Base damage is multiplied by 3 plus 1 per 25 levels: at level 50 that is dmg(data, 4) ×
        // 5.
        float amount = dmg(data, 4.0) * (float) (3.0 + data.level / 25.0);
        // Targets under half health take 1.5× more, so at level 50 the blow deals 7.5× dmg(data,
        // 4).
        if (target.getHealth() < target.getMaxHealth() * 0.5f) {
            amount *= 1.5f;
        }
        strike(p, level, target, amount);
        stun(target, 30);
        WarriorFx.crushing(p, target);
        return true;
    }

    public static boolean berserkerRage(ServerPlayer p, ServerLevel level, PlayerData data) {
        // Base seconds plus 1 s per 10 levels; the RAGE end tick enables lifesteal through
        // enraged.
        int ticks = Proficiency.duration(p, (WarriorConfig.rageBaseSeconds + data.level / 10) * 20);
        RAGE.put(p.getUUID(), Tasks.now(p) + ticks);
        // The key embeds the duration, so each cast with a different length writes a different
        // key.
        FxState.set(p, "bar:rage:" + ticks, ticks);
        p.addEffect(new MobEffectInstance(MobEffects.STRENGTH, ticks, 1));
        p.addEffect(new MobEffectInstance(MobEffects.SPEED, ticks, 0));
        WarriorFx.rage(p, ticks);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.RAVAGER_ROAR), 0.7f);
        return true;
    }

    public static boolean earthbreaker(ServerPlayer p, ServerLevel level, PlayerData data) {
        // Straight up with no forward motion; the landing quake comes from tickLeaps via
        // earthbreak.
        p.setDeltaMovement(0, 1.0, 0);
        send(p);
        PlayerCombat.grantIFrames(p, 6);
        LEAP.put(p.getUUID(), new Leap(Tasks.now(p), true));
        WarriorFx.earthbreakStart(p);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.MACE_SMASH_AIR), 1.0f);
        return true;
    }

    /** Three rings of grinding stone from the landing point, out to full radius. */
    private static void earthbreak(ServerPlayer p, ServerLevel level, PlayerData data) {
        double r = WarriorConfig.earthbreakerRadius;
        for (int wave = 0; wave < 3; wave++) {
            // Radii are a third, two thirds and all of r, at delays 0, 4 and 8 ticks.
            double radius = r * (wave + 1) / 3.0;
            final float pitch = 0.7f + wave * 0.2f;
            final int waveNo = wave;
            after(p, wave * 4, server -> {
                if (!p.isAlive()) {
                    return;
                }
                ServerLevel l = p.level();
                for (LivingEntity e : foes(p, l, radius)) {
                    // Each wave only hits its own outer band: with r 9, wave 1 reaches 6 but skips
                    // foes nearer than 3, and wave 2 reaches 9 but skips those nearer than 6, both
                    // measured from where the player stands at that wave.
                    if (e.distanceToSqr(p) < (radius - r / 3.0) * (radius - r / 3.0)) {
                        continue; // the inner bands are hit by earlier waves
                    }
                    strike(p, l, e, dmg(data, 9.0));
                    knock(e, p.position(), 0.7, 0.8);
                    stun(e, 40);
                }
                WarriorFx.earthbreakWave(p, l, radius, waveNo);
                Tasks.sound(p, l, TorvaliaSounds.of(SoundEvents.GENERIC_EXPLODE.value()), pitch);
            });
        }
    }

    public static boolean avatarOfWar(ServerPlayer p, ServerLevel level, PlayerData data) {
        int ticks = Proficiency.duration(p, (WarriorConfig.avatarBaseSeconds + data.level / 10) * 20);
        long now = Tasks.now(p);
        // The first damage pulse comes one second after casting.
        AVATAR.put(p.getUUID(), new Avatar(now + ticks, now + 20L));
        // Same key pattern as Rage, naming the duration for the effects bar.
        FxState.set(p, "bar:avatar:" + ticks, ticks);
        p.addEffect(new MobEffectInstance(MobEffects.STRENGTH, ticks, 2));
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, ticks, 1));
        p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, ticks, 1));
        p.addEffect(new MobEffectInstance(MobEffects.SPEED, ticks, 1));
        WarriorFx.avatarStart(p, ticks);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.ENDER_DRAGON_GROWL), 0.8f);
        return true;
    }

    // ── the hooks ──

    /** How many of the armor slots hold a heavy piece. */
    public static int heavyPieces(ServerPlayer p) {
        int n = 0;
        for (var slot : KnifeItems.ARMOR_SLOTS) {
            // Only iron, diamond and netherite armor pieces count, so the count runs from 0 to the
            // number of armor slots.
            if (HEAVY.contains(p.getItemBySlot(slot).getItem())) {
                n++;
            }
        }
        return n;
    }

    /**
     * The weapon gate: rejects a Warrior weapon skill when a melee weapon is
     * required and none is held.
     */
    public static boolean canUse(ServerPlayer p, Skill skill) {
        // Non-Warrior skills and Warrior skills outside WEAPON_SKILLS always pass; the check only
        // runs when the config demands a weapon.
        if (skill.owner() == TorvaliaClass.WARRIOR
                && WarriorConfig.requireWeapon
                && WEAPON_SKILLS.contains(skill.id())
                && !KnifeItems.isMeleeWeapon(p.getMainHandItem())) {
            Compat.overlay(p, Component.literal("A Warrior's strikes need a melee weapon in hand.")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        return true;
    }

    /** The nearest foes around the player, at most {@code max}. */
    public static List<LivingEntity> nearestFoes(ServerPlayer p, ServerLevel level, double radius, int max) {
        List<LivingEntity> list = new ArrayList<>(foes(p, level, radius));
        // Sorts by squared distance, which keeps the order of true distance without a square root.
        list.sort(Comparator.comparingDouble(e -> e.distanceToSqr(p)));
        // The result is a view over the sorted copy, not over the foes list.
        return list.size() > max ? list.subList(0, max) : list;
    }

    /** Strike a target for 80% of the player's skill damage. */
    public static void formHit(ServerPlayer p, LivingEntity target, double base) {
        if (target.isAlive() && target.level() instanceof ServerLevel level) {
            // Dead targets and targets in a client level are ignored.
            strike(p, level, target, dmg(PlayerDataStore.of(p), base) * 0.8f);
        }
    }

    /** Half the mana back and a reason. */
    private static boolean miss(ServerPlayer p, int cost) {
        // Refunds half the cost as a double: 16 gives back 8.0.
        ManaState.add(p, cost * 0.5);
        Compat.overlay(p, Component.literal("No target in reach."));
        return false;
    }

    /** Is this player a Warrior? */
    public static boolean isWarrior(ServerPlayer p) {
        // Compares the stored class id against the Warrior's id; a null stored id simply reads as
        // not a Warrior.
        return TorvaliaClass.WARRIOR.id().equals(PlayerDataStore.of(p).classId);
    }
}
