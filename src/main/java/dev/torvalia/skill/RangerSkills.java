/*
 * Runs the ranger class's active skills and its arrow passives on the server, hooked into
 * Architectury tick, hurt, death, entity-add, quit, respawn and server-stop events by init. Most
 * arrow skills only store a prime for the player. The entity-add hook uses that prime on the next
 * arrow the ranger looses: it either cancels that arrow and applies a direct ray effect, or imbues
 * the arrow and registers it in the tracked-arrow map. Each server tick runs delayed tasks, the
 * draw boost and bullet time for aiming rangers, arrow steering and landing payloads, quarry and
 * trance upkeep, and Apex strikes. All state lives in static maps keyed by player or arrow UUID.
 * Per-player entries are cleared on quit, respawn and a player's death, and every map is emptied
 * on server stop.
 */
package dev.torvalia.skill;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.torvalia.combat.PlayerCombat;
import dev.torvalia.compat.Compat;
import dev.torvalia.data.TorvaliaClass;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.data.Stat;
import dev.torvalia.echo.EchoManager;
import dev.torvalia.skill.fx.FxState;
import dev.torvalia.skill.fx.Props;
import dev.torvalia.skill.fx.RangerFx;
import dev.torvalia.skill.fx.Tasks;
import dev.torvalia.sound.TorvaliaSounds;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** 弓获得全部 14 个主动技能及其量级成本，以及弓箭发射期的那组被动。 */
public final class RangerSkills {

    /**
     * Mana cost per skill. begin adds the cost back when a needed bow is missing or the player is
     * tranced. miss adds back half and homingShot adds back all of it when their target search
     * finds nothing.
     */
    public static final int EAGLE_COST = 8;
    public static final int HOMING_COST = 10;
    public static final int PIERCING_COST = 16;
    public static final int QUARRY_COST = 12;
    public static final int ROLL_COST = 10;
    public static final int POISON_COST = 14;
    public static final int SNARE_COST = 16;
    public static final int MULTISHOT_COST = 18;
    public static final int RICOCHET_COST = 22;
    public static final int RAIN_COST = 30;
    public static final int HEADSHOT_COST = 35;
    public static final int TRANCE_COST = 45;
    public static final int BARRAGE_COST = 60;
    public static final int APEX_COST = 80;

    /**
     * Marks arrows spawned or imbued by skills. The entity-add hook skips tagged arrows, onHurt
     * withholds the agility bonus from them, and tickArrows discards them after their lifetime.
     */
    private static final String ARROW_TAG = "torvalia_ranger_arrow";

    /**
     * Hunter UUID to marked quarry UUID. One mark per hunter, and a new mark replaces the old one.
     * Several hunters may mark the same entity.
     */
    private static final Map<UUID, UUID> QUARRY = new HashMap<>();
    /**
     * Player UUID to the server tick at which trance ends. Expired entries are pruned every 20
     * ticks, but tranced also compares against the current tick.
     */
    private static final Map<UUID, Long> TRANCE = new HashMap<>();
    /**
     * The pending prime for each player's next loosed arrow. The entity-add hook removes it when
     * it is used.
     */
    private static final Map<UUID, Primed> PRIMED = new HashMap<>();
    /**
     * Active Apex Predator state per player. tickApex removes it when it times out, the player is
     * offline, or mana runs dry.
     */
    private static final Map<UUID, Apex> APEX = new HashMap<>();

    /**
     * Arrow UUID to tracking state, for skill-spawned arrows, imbued arrows and plain arrows
     * loosed while trance or Apex is active.
     */
    private static final Map<UUID, Tracked> ARROWS = new HashMap<>();
    /**
     * Delayed callbacks. tick runs each one once the server tick count reaches its time, then
     * removes it.
     */
    private static final List<Task> TASKS = new ArrayList<>();

    /**
     * Set while this class deals its own follow-up or skill damage, so onHurt passes those hits
     * without stacking another range or quarry bonus on them.
     */
    private static boolean applying;
    /**
     * Reflective handle on the entity's remaining-use counter, looked up once and shared across
     * every boostDraw call.
     */
    private static Field useRemaining;
    /**
     * Set after any reflective failure. boostDraw then returns at once for the rest of the run
     * instead of retrying each tick.
     */
    private static boolean useRemainingFailed;

    private RangerSkills() {}

    /**
     * Registers every listener. It must be called once, because each call adds the handlers again.
     */
    public static void init() {
        TickEvent.SERVER_POST.register(RangerSkills::tick);
        EntityEvent.LIVING_HURT.register(RangerSkills::onHurt);
        // The death listener always passes, so vanilla death handling and other listeners still
        // run.
        EntityEvent.LIVING_DEATH.register((entity, source) -> {
            onDeath(entity, source);
            return EventResult.pass();
        });
        EntityEvent.ADD.register((entity, world) -> {
            // Acts only on arrows owned by a ranger that lack ARROW_TAG. track tags skill-made
            // arrows before addFreshEntity, so those never use up a prime or get registered twice.
            if (entity instanceof AbstractArrow arrow
                    && arrow.getOwner() instanceof ServerPlayer p
                    && world instanceof ServerLevel level
                    && !arrow.entityTags().contains(ARROW_TAG)
                    && isRanger(p)) {
                Primed primed = PRIMED.get(p.getUUID());
                // A prime whose time has run out is ignored here but stays in the map until
                // addPrime replaces it or clearPlayer removes it.
                if (primed != null && primed.until > Tasks.now(p)) {
                    // Removed before fired runs, so the arrows that fired itself spawns cannot see
                    // the same prime.
                    PRIMED.remove(p.getUUID());
                    // fired returns interruptFalse for the replacing kinds, which cancels the
                    // loosed arrow's spawn. Imbuing kinds pass, so the arrow flies on.
                    return fired(p, level, arrow, primed);
                }
                // while trance or apex is active, plain arrows are tracked as seeking arrows too
                if (!ARROWS.containsKey(arrow.getUUID()) && buffed(p, Tasks.now(p))) {
                    // No speed, lock, trail or kind is set, so tickArrows steers this arrow at its
                    // own speed, at least 1.5, toward the quarry or the nearest enemy.
                    ARROWS.put(arrow.getUUID(), new Tracked(p.getUUID(), level.dimension(), Tasks.now(p), true));
                }
            }
            return EventResult.pass();
        });
        PlayerEvent.PLAYER_QUIT.register(player -> clearPlayer(player.getUUID()));
        PlayerEvent.PLAYER_RESPAWN.register((player, conquered, reason) -> clearPlayer(player.getUUID()));
        // The static maps outlive a single server in the same JVM, for example between
        // singleplayer worlds, so everything is emptied here, including RangerFx state and pending
        // tasks.
        LifecycleEvent.SERVER_STOPPED.register(server -> {
            QUARRY.clear();
            TRANCE.clear();
            PRIMED.clear();
            APEX.clear();
            ARROWS.clear();
            RangerFx.reset();
            TASKS.clear();
        });
    }

    /**
     * Drops only per-player skill state. Arrows already in ARROWS and pending TASKS remain and run
     * out on their own by age or their own liveness checks.
     */
    private static void clearPlayer(UUID id) {
        QUARRY.remove(id);
        PRIMED.remove(id);
        TRANCE.remove(id);
        APEX.remove(id);
    }

    private static void onDeath(LivingEntity entity, DamageSource source) {
        // A player's death clears that player's state and returns early, so it never credits
        // quarry mana or Apex time.
        if (entity instanceof ServerPlayer player) {
            clearPlayer(player.getUUID());
            return;
        }
        // a marked quarry died: its hunter gets mana back
        for (Map.Entry<UUID, UUID> e : new ArrayList<>(QUARRY.entrySet())) {
            if (e.getValue().equals(entity.getUUID())) {
                QUARRY.remove(e.getKey());
                ServerPlayer owner = entity.level().getServer()
                        .getPlayerList().getPlayer(e.getKey());
                // The mark is removed even when the hunter is offline and the mana credit is
                // skipped.
                if (owner != null) {
                    ManaState.add(owner, RangerConfig.quarryKillMana);
                    Compat.overlay(owner, Component.literal("Quarry down."));
                }
            }
        }
        if (source.getEntity() instanceof ServerPlayer killer) {
            Apex a = APEX.get(killer.getUUID());
            // Each kill by a player with Apex state adds 20 ticks. Example: with 100 ticks left,
            // three kills stretch it to 160.
            if (a != null) {
                a.until += 20L;
            }
        }
    }

    // ---------------------------------------------------------------- common

    private static boolean isRanger(ServerPlayer p) {
        // Compares the stored class id against the ranger id. A player with no class id is not a
        // ranger.
        return TorvaliaClass.RANGER.id().equals(PlayerDataStore.of(p).classId);
    }

    private static boolean tranced(ServerPlayer p, long now) {
        // A missing entry counts as an end tick of 0, so the player is not tranced.
        return TRANCE.getOrDefault(p.getUUID(), 0L) > now;
    }

    private static boolean apexed(ServerPlayer p, long now) {
        Apex a = APEX.get(p.getUUID());
        return a != null && a.until > now;
    }

    /** trance or apex: while either is active, arrows seek. */
    private static boolean buffed(ServerPlayer p, long now) {
        return tranced(p, now) || apexed(p, now);
    }

    private static boolean hasBow(ServerPlayer p) {
        // Only the main hand counts. A bow held in the off hand fails this check.
        return p.getMainHandItem().getItem() instanceof BowItem
                || p.getMainHandItem().getItem() instanceof CrossbowItem;
    }

    /** refunds the cost when a needed bow is missing; skills are free while tranced. */
    private static boolean begin(ServerPlayer p, int cost, boolean needsBow) {
        // Returns false only for a missing bow. Callers that pass needsBow false, such as
        // eagleEye, huntersQuarry and evasiveRoll, therefore always go on.
        if (needsBow && !hasBow(p)) {
            ManaState.add(p, cost);
            Compat.overlay(p, Component.literal("You need a bow in your hand."));
            return false;
        }
        if (tranced(p, Tasks.now(p))) {
            ManaState.add(p, cost);
        }
        return true;
    }

    /**
     * Always returns false, so a caller can return its result directly to report a failed cast.
     */
    private static boolean miss(ServerPlayer p, int cost, String message) {
        // A miss refunds half the cost; with QUARRY_COST 12, 6 mana comes back. When begin already
        // refunded the cost during trance, nothing more is added.
        if (!tranced(p, Tasks.now(p))) {
            ManaState.add(p, cost * 0.5);
        }
        Compat.overlay(p, Component.literal(message));
        return false;
    }

    /**
     * Adds agility to the skill's base, then scales by level. Example: base 5, damagePerAgility
     * 0.2, agility 10, damagePerLevel 0.01, level 20 gives (5 + 2) × 1.2 = 8.4.
     */
    private static float dmg(PlayerData data, double base) {
        return (float) ((base + RangerConfig.damagePerAgility * data.get(Stat.AGILITY))
                * (1.0 + RangerConfig.damagePerLevel * data.level));
    }

    /**
     * True for the player's marked quarry. While Apex is active it is also true for any entity
     * within apexRadius. Distances are compared squared.
     */
    private static boolean isQuarry(ServerPlayer p, LivingEntity e, long now) {
        if (e.getUUID().equals(QUARRY.get(p.getUUID()))) {
            return true;
        }
        Apex a = APEX.get(p.getUUID());
        return a != null && a.until > now
                && e.distanceToSqr(p) <= RangerConfig.apexRadius * RangerConfig.apexRadius;
    }

    /** farther shots hit harder, and a quarry takes extra. */
    private static double multiplier(ServerPlayer p, LivingEntity target, long now) {
        // The range factor grows linearly up to rangeFullBlocks and is then capped. Example:
        // rangeBonus 0.5, rangeFullBlocks 30, 15 blocks away gives 1.25. At 45 blocks it caps at
        // 1.5, and a quarry with quarryBonus 0.4 then takes 1.5 × 1.4 = 2.1.
        double range = 1.0 + RangerConfig.rangeBonus
                * Math.min(1.0, p.distanceTo(target) / RangerConfig.rangeFullBlocks);
        return range * (isQuarry(p, target, now) ? 1.0 + RangerConfig.quarryBonus : 1.0);
    }

    /** far hits play the arrow-hit ding for the shooter. */
    private static void ding(ServerPlayer shooter, LivingEntity target) {
        // Squared distances avoid a square root. The packet goes only to the shooter's client.
        if (shooter.distanceToSqr(target)
                >= RangerConfig.dingDistance * RangerConfig.dingDistance) {
            shooter.connection.send(new ClientboundGameEventPacket(
                    ClientboundGameEventPacket.PLAY_ARROW_HIT_SOUND, 0.0f));
        }
    }

    private static boolean valid(LivingEntity e) {
        // Skill targets exclude dead entities, all players and echo mobs, even if the targeting
        // helper returns them.
        return e.isAlive() && !(e instanceof Player)
                && !(e instanceof Mob m && EchoManager.isEcho(m));
    }

    /**
     * Filters the shared enemy search through valid, so every skill sees the same target rules.
     */
    private static List<LivingEntity> foes(ServerPlayer p, ServerLevel level, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : SkillTargeting.enemiesAround(p, level, radius)) {
            if (valid(e)) {
                out.add(e);
            }
        }
        return out;
    }

    private static LivingEntity nearest(ServerPlayer p, ServerLevel level, double radius) {
        LivingEntity best = null;
        for (LivingEntity e : foes(p, level, radius)) {
            // A strict less-than keeps the first-found entity on ties.
            if (best == null || e.distanceToSqr(p) < best.distanceToSqr(p)) {
                best = e;
            }
        }
        return best;
    }

    private static void after(ServerPlayer p, int ticks, Consumer<MinecraftServer> run) {
        // The task runs on the first server tick whose count is at or past Tasks.now(p) + ticks.
        // The closure captures p, so the rain and barrage callbacks check p.isAlive before acting.
        TASKS.add(new Task(Tasks.now(p) + ticks, run));
    }

    /** direct skill damage, scaled like an arrow hit by range, quarry and proficiency. */
    private static void rayHit(ServerPlayer p, ServerLevel level, LivingEntity target, float base) {
        // Direct skill damage skips the arrow path in onHurt, so range and quarry scaling are
        // applied here instead.
        ding(p, target);
        applying = true;
        try {
            // Resetting invulnerable time lets hits that come in quick succession, such as
            // ricochet bounces or Apex strikes, each land.
            Compat.setInvulnerableTime(target, 0);
            target.hurtServer(level, level.damageSources().indirectMagic(p, p),
                    (float) (base * multiplier(p, target, Tasks.now(p)) * Proficiency.damageFactor(p)));
        } finally {
            // finally clears the flag even if hurtServer throws, so later hits are not passed over
            // by onHurt.
            applying = false;
        }
    }

    private static void line(ServerLevel level, Vec3 a, Vec3 b, ParticleOptions particle) {
        Vec3 step = b.subtract(a);
        // Two points per block, with at least two. The loop starts at i = 1, so the start point is
        // skipped and the end point is drawn. Example: a 5-block line gives 10 particles 0.5
        // apart.
        int points = (int) Math.max(2, step.length() * 2);
        for (int i = 1; i <= points; i++) {
            Vec3 q = a.add(step.scale((double) i / points));
            level.sendParticles(particle, q.x, q.y, q.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    private static Vec3 center(LivingEntity e) {
        // Aims at 60 % of the bounding-box height, roughly the upper body, for both skill shots
        // and homing.
        return e.position().add(0.0, e.getBbHeight() * 0.6, 0.0);
    }

    /** a tracked arrow fired from the bow, no vanilla loose happens; speed is kept as given. */
    private static Arrow shoot(ServerPlayer p, ServerLevel level, PlayerData data, Vec3 dir,
            double speed, float damage, boolean seek) {
        // The arrow starts at the shooter, with a fresh arrow stack as ammo and the held item as
        // the weapon.
        Arrow arrow = new Arrow(level, p, new ItemStack(Items.ARROW), p.getMainHandItem());
        // Skill arrows cannot be picked up, so they never return ammo.
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        // Vanilla arrow hits scale base damage by the arrow's speed, so dividing here makes a hit
        // at launch speed deal about the requested damage. Example: 8 damage at speed 3 stores
        // about 2.67.
        arrow.setBaseDamage(damage / speed);
        arrow.setCritArrow(false);
        arrow.shoot(dir.x, dir.y, dir.z, (float) speed, 0.0f);
        // While trance or Apex is active, every arrow from shoot seeks, even when the caller asked
        // for none.
        track(p, level, arrow, seek || buffed(p, Tasks.now(p)));
        level.addFreshEntity(arrow);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.ARROW_SHOOT), 1.0f);
        return arrow;
    }

    /**
     * Spawns from an arbitrary point, such as above the rain ring or the eye for barrage. setOwner
     * makes hits count as the player's, so onHurt sees a ServerPlayer owner. Unlike shoot, it
     * plays no sound and does not widen seek for buffs.
     */
    private static Arrow shootFrom(ServerPlayer p, ServerLevel level, Vec3 from, Vec3 dir,
            double speed, float damage, boolean seek) {
        Arrow arrow = new Arrow(level, from.x, from.y, from.z,
                new ItemStack(Items.ARROW), p.getMainHandItem());
        arrow.setOwner(p);
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        arrow.setBaseDamage(damage / speed);
        arrow.shoot(dir.x, dir.y, dir.z, (float) speed, 0.0f);
        track(p, level, arrow, seek);
        level.addFreshEntity(arrow);
        return arrow;
    }

    /** stacks a kind onto the next arrow, keeping earlier unexpired primes and their lock. */
    private static void addPrime(ServerPlayer p, Kind kind, UUID target, BlockPos block) {
        Primed old = PRIMED.get(p.getUUID());
        Set<Kind> kinds = EnumSet.noneOf(Kind.class);
        UUID lockEntity = target;
        BlockPos lockBlock = block;
        if (old != null && old.until > Tasks.now(p)) {
            kinds.addAll(old.kinds);
            if (lockEntity == null && lockBlock == null) {
                lockEntity = old.target;
                lockBlock = old.block;
            }
        }
        kinds.add(kind);
        PRIMED.put(p.getUUID(), new Primed(kinds,
                Tasks.now(p) + RangerConfig.primedSeconds * 20L, lockEntity, lockBlock));
    }

    private static String stackLabel(ServerPlayer p) {
        // EnumSet iterates in declaration order, and each name is shown with only its first letter
        // upper-case. Example: {POISON, MULTISHOT} reads "Poison + Multishot".
        Primed pr = PRIMED.get(p.getUUID());
        StringBuilder sb = new StringBuilder();
        if (pr != null) {
            for (Kind k : pr.kinds) {
                if (sb.length() > 0) {
                    sb.append(" + ");
                }
                sb.append(k.name().charAt(0)).append(k.name().substring(1).toLowerCase());
            }
        }
        return sb.toString();
    }

    /** primes the next loosed arrow with the given kind; needs a bow in hand. */
    private static boolean prime(ServerPlayer p, int cost, Kind kind, String label) {
        if (!begin(p, cost, true)) {
            return false;
        }
        addPrime(p, kind, null, null);
        Compat.overlay(p, Component.literal("Your next arrow is imbued: " + stackLabel(p)));
        RangerFx.primed(p);
        Tasks.sound(p, p.level(), TorvaliaSounds.of(SoundEvents.ENCHANTMENT_TABLE_USE), 1.2f);
        return true;
    }

    /**
     * Checked in priority order, so {SNARE, RAIN} gets snowflakes, and a set such as {HOMING}
     * alone falls through to end rods.
     */
    private static ParticleOptions trailOf(Set<Kind> kinds) {
        if (kinds.contains(Kind.POISON)) {
            return ParticleTypes.ITEM_SLIME;
        }
        if (kinds.contains(Kind.SNARE)) {
            return ParticleTypes.SNOWFLAKE;
        }
        if (kinds.contains(Kind.RAIN)) {
            return ParticleTypes.CLOUD;
        }
        if (kinds.contains(Kind.MULTISHOT)) {
            return ParticleTypes.CRIT;
        }
        return ParticleTypes.END_ROD;
    }

    // ---------------------------------------------------------------- skills

    /**
     * resolves a primed arrow: barrage, ricochet, headshot and piercing replace the loosed arrow,
     * the other kinds are imbued into it.
     */
    private static EventResult fired(ServerPlayer p, ServerLevel level, AbstractArrow arrow, Primed primed) {
        PlayerData data = PlayerDataStore.of(p);
        Set<Kind> kinds = primed.kinds;
        if (kinds.contains(Kind.BARRAGE)) {
            fireBarrage(p, level, data);
        } else if (kinds.contains(Kind.RICOCHET)) {
            fireRicochet(p, level, data);
        } else if (kinds.contains(Kind.HEADSHOT)) {
            fireHeadshot(p, level, data);
        } else if (kinds.contains(Kind.PIERCING)) {
            firePiercing(p, level, data);
        } else {
            imbue(p, level, data, arrow, primed);
            return EventResult.pass();
        }
        return EventResult.interruptFalse();
    }

    private static void applyEffects(Arrow a, Set<Kind> kinds, PlayerData data) {
        if (kinds.contains(Kind.POISON)) {
            // Vanilla arrows pass on only an eighth of a carried effect's duration, which the ×8
            // makes up for. Example: level 20 gives (5 + 2) × 20 × 8 = 1120 ticks stored, about
            // 140 ticks on the target. Snare's 480 works out to about 60 ticks of strong slowness.
            a.addEffect(new MobEffectInstance(MobEffects.POISON, (5 + data.level / 10) * 20 * 8, 1));
        }
        if (kinds.contains(Kind.SNARE)) {
            a.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 480, 10));
        }
    }

    /**
     * one arrow, the shot's own flight as the power: leaving the string at minimum draw still
     * hits at the lowest end of the damage curve. every key on the arrow is carried.
     */
    private static void imbue(ServerPlayer p, ServerLevel level, PlayerData data,
            AbstractArrow arrow, Primed primed) {
        Set<Kind> kinds = primed.kinds;
        // The loosed arrow's own velocity stands in for draw strength.
        Vec3 v = arrow.getDeltaMovement();
        // The 1.0 floor keeps the later division by speed from inflating damage for very slow
        // arrows.
        double speed = Math.max(v.length(), 1.0);
        // power reaches 1 at speed 3, which is about a full bow draw. Example: speed 1.5 gives
        // power 0.5.
        double power = Math.min(1.0, speed / 3.0);
        float base = 0.0f;
        // The strongest kind in the stack sets the base. Example: {MULTISHOT, RAIN} uses the 4.0
        // curve, and HOMING, via default, uses 7.0.
        for (Kind kind : kinds) {
            float f = base;
            float dmg;
            switch (kind) {
                case POISON, SNARE -> dmg = dmg(data, 5.0);
                case MULTISHOT -> dmg = dmg(data, 4.0);
                case RAIN -> dmg = dmg(data, 3.0);
                default -> dmg = dmg(data, 7.0);
            }
            base = Math.max(f, dmg);
        }
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        // The draw factor runs from 0.4 to 1.0, divided by speed as in shoot. Example: base 10 at
        // speed 1.5 stores 10 × 0.7 / 1.5 ≈ 4.67, a hit of about 7.
        arrow.setBaseDamage(base * (0.4 + 0.6 * power) / speed);
        arrow.addTag(ARROW_TAG);
        arrow.setGlowingTag(true);
        boolean homing = kinds.contains(Kind.HOMING);
        boolean seeks = homing || buffed(p, Tasks.now(p));
        if (seeks) {
            // Seeking arrows fly without gravity. tickArrows turns gravity back on after 20 ticks
            // with nothing to steer toward.
            arrow.setNoGravity(true);
        }
        Tracked t = new Tracked(p.getUUID(), level.dimension(), Tasks.now(p), seeks);
        // Fixing the speed at launch keeps steering from letting the arrow slow down.
        t.speed = speed;
        // Only a homing prime carries a lock. A buffed arrow without HOMING seeks by quarry and
        // nearest enemy instead.
        t.lockEntity = homing ? primed.target : null;
        t.lockBlock = homing ? primed.block : null;
        t.trail = trailOf(kinds);
        t.lastPos = arrow.position();
        // a glow follows the arrow while it flies and ends when it lands
        t.glow = RangerFx.glow(level, arrow);
        // Poison wins over snare. Otherwise the first kind in enum order names the impact effect.
        t.kind = kinds.contains(Kind.POISON) ? "poison"
                : kinds.contains(Kind.SNARE) ? "snare" : kinds.iterator().next().name().toLowerCase();
        ARROWS.put(arrow.getUUID(), t);
        // Only plain Arrow instances can carry potion effects. Other AbstractArrow types are
        // imbued without them.
        if (arrow instanceof Arrow a) {
            applyEffects(a, kinds, data);
        }
        if (kinds.contains(Kind.MULTISHOT)) {
            // Adds four side arrows at yaw offsets of −18°, −9°, 9° and 18°. Offset 0 is skipped
            // because that is the loosed arrow.
            for (int i = -2; i <= 2; i++) {
                if (i == 0) {
                    continue;
                }
                double rad = Math.toRadians(i * 9.0);
                // Rotates the horizontal part of the velocity about the vertical axis and keeps
                // the vertical part, so the spread is flat.
                Vec3 dir = new Vec3(v.x * Math.cos(rad) - v.z * Math.sin(rad),
                        v.y,
                        v.x * Math.sin(rad) + v.z * Math.cos(rad));
                Arrow extra = shootFrom(p, level, arrow.position(), dir.normalize(),
                        speed, base * (float) (0.4 + 0.6 * power), seeks);
                Tracked et = ARROWS.get(extra.getUUID());
                et.trail = trailOf(kinds);
                et.kind = t.kind;
                applyEffects(extra, kinds, data);
                // the side arrows glow like the loosed one
                extra.setGlowingTag(true);
            }
        }
        if (kinds.contains(Kind.RAIN)) {
            // The payload runs once, at the arrow's last flying position, when it lands or
            // disappears. It bursts particles and starts the rain waves there.
            t.onLand = spot -> {
                RangerFx.rain(level, spot,
                        RangerConfig.rainRingRadius * 2.2, RangerConfig.rainWaves * 3 + 24);
                rainAt(p, spot, dmg(data, 3.0));
            };
        }
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.ENCHANTMENT_TABLE_USE), 1.6f);
    }

    private static void rainAt(ServerPlayer p, Vec3 spot, float damage) {
        // Waves start 3 ticks apart. Example: rainWaves 4 fires at delays 0, 3, 6 and 9. If the
        // player dies, the remaining waves do nothing.
        for (int wave = 0; wave < RangerConfig.rainWaves; wave++) {
            after(p, wave * 3, server -> {
                if (!p.isAlive()) {
                    return;
                }
                // Reads the level when the wave runs, so a player who changed dimension gets the
                // arrows in the new level, aimed at the old coordinates.
                ServerLevel l = p.level();
                for (int k = 0; k < RangerConfig.rainPerWave; k++) {
                    double ang = l.getRandom().nextDouble() * Math.PI * 2;
                    // Spawn points sit on a ring between 70 % and 100 % of rainRingRadius,
                    // rainHeight to 2 blocks above the spot.
                    double r = RangerConfig.rainRingRadius * (0.7 + 0.3 * l.getRandom().nextDouble());
                    Vec3 from = new Vec3(spot.x + Math.cos(ang) * r,
                            spot.y + RangerConfig.rainHeight + l.getRandom().nextDouble() * 2.0,
                            spot.z + Math.sin(ang) * r);
                    Vec3 aim = new Vec3(
                            spot.x + (l.getRandom().nextDouble() - 0.5) * RangerConfig.rainSpread,
                            spot.y + 0.4,
                            spot.z + (l.getRandom().nextDouble() - 0.5) * RangerConfig.rainSpread);
                    // Rain arrows fly at a fixed 1.9 and never seek, even during trance, because
                    // shootFrom passes seek unchanged.
                    Arrow a = shootFrom(p, l, from, aim.subtract(from).normalize(), 1.9, damage, false);
                    ARROWS.get(a.getUUID()).trail = ParticleTypes.CRIT;
                }
                l.sendParticles(ParticleTypes.CRIT, spot.x, spot.y + 0.2, spot.z,
                        6, 2.0, 0.1, 2.0, 0.1);
            });
        }
        Tasks.sound(p, p.level(), TorvaliaSounds.of(SoundEvents.ARROW_SHOOT), 0.6f);
    }

    /** draws bows and crossbows faster by shortening the remaining use time through reflection. */
    public static void boostDraw(LivingEntity e) {
        // Called every tick while a ranger uses an item. It returns at once if the reflective
        // handle failed before or the config adds no ticks.
        if (useRemainingFailed || RangerConfig.drawExtraTicks <= 0) {
            return;
        }
        if (!e.isUsingItem() || !(e.getUseItem().getItem() instanceof BowItem
                || e.getUseItem().getItem() instanceof CrossbowItem)) {
            return;
        }
        try {
            if (useRemaining == null) {
                useRemaining = LivingEntity.class.getDeclaredField("useItemRemaining");
                useRemaining.setAccessible(true);
            }
            // Vanilla derives ticks-in-use from the remaining counter, so each cut also advances
            // this count, and the boost stops once 40 ticks are reached. Example: drawExtraTicks 1
            // drains 2 per tick, so a bow's 20-tick full draw is reached in about 10 ticks.
            if (e.getTicksUsingItem() < 40) {
                useRemaining.setInt(e, useRemaining.getInt(e) - RangerConfig.drawExtraTicks);
            }
        } catch (ReflectiveOperationException | RuntimeException ex) {
            useRemainingFailed = true;
        }
    }

    private static boolean aiming(ServerPlayer p) {
        // Requires a bow or crossbow actively in use, not merely held, and the ranger class.
        return p.isUsingItem()
                && (p.getUseItem().getItem() instanceof BowItem
                || p.getUseItem().getItem() instanceof CrossbowItem)
                && isRanger(p);
    }

    /**
     * bullet time: while the string is drawn, foes in reach are slowed and projectiles not shot
     * by a player lose half their speed.
     */
    private static void bulletTime(ServerPlayer p) {
        // Runs every tick while aiming, so each 3-tick slowness keeps getting renewed and lapses
        // soon after the string is released.
        ServerLevel level = p.level();
        double r = RangerConfig.bulletRadius;
        for (LivingEntity e : foes(p, level, r)) {
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,
                    3, RangerConfig.bulletSlowAmp, false, false, false));
        }
        // Projectiles with no owner or a non-player owner are halved each tick while in range.
        // Player shots are left alone.
        for (Entity e : level.getEntities(p, p.getBoundingBox().inflate(r),
                x -> x instanceof Projectile pr && !(pr.getOwner() instanceof Player))) {
            Vec3 v = e.getDeltaMovement();
            // Halving stops at a speed of about 0.1. Example: 1.6 falls to 0.8, 0.4, 0.2 and 0.1
            // over four ticks and then holds.
            if (v.lengthSqr() > 0.01) {
                e.setDeltaMovement(v.scale(0.5));
                e.needsSync = true;
            }
        }
    }

    private static void track(ServerPlayer p, ServerLevel level, Arrow arrow, boolean seek) {
        // The tag must be set before addFreshEntity, so the entity-add hook skips this arrow and
        // does not apply a prime to it.
        arrow.addTag(ARROW_TAG);
        if (seek) {
            arrow.setNoGravity(true);
        }
        Tracked tr = new Tracked(p.getUUID(), level.dimension(), Tasks.now(p), seek);
        // every tracked arrow gets a glow that ends when it lands
        tr.glow = RangerFx.glow(level, arrow);
        ARROWS.put(arrow.getUUID(), tr);
    }

    private static Vec3 rotated(ServerPlayer p, float yawOffset) {
        // Builds the look direction from pitch and yaw, with a yaw offset in degrees, for barrage
        // spray.
        return Vec3.directionFromRotation(p.getXRot(), p.getYRot() + yawOffset);
    }

    // ---------------------------------------------------------- tick driver

    /**
     * a ranger drawing a bow ignores ordinary damage. arrow hits by a player get the range,
     * quarry and stat bonus as extra damage one tick later.
     */
    private static EventResult onHurt(LivingEntity victim, DamageSource source, float amount) {
        // Damage that bypasses invulnerability, such as the void or kill commands, still reaches
        // an aiming ranger.
        if (victim instanceof ServerPlayer sp && amount > 0.0f
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && aiming(sp)) {
            return EventResult.interruptFalse();
        }
        // Follow-up hits from this class, zero-damage hits and hits on players get no bonus.
        if (applying || amount <= 0.0f || victim instanceof Player) {
            return EventResult.pass();
        }
        // Only arrow hits by a server player on a non-echo target in a server level are boosted.
        // This includes shooters of other classes.
        if (!(victim.level() instanceof ServerLevel level)
                || !(source.getDirectEntity() instanceof AbstractArrow arrow)
                || !(arrow.getOwner() instanceof ServerPlayer p)
                || (victim instanceof Mob mob && EchoManager.isEcho(mob))) {
            return EventResult.pass();
        }
        long now = level.getServer().getTickCount();
        // the impact effect is spent on the first hit
        Tracked hitBy = ARROWS.get(arrow.getUUID());
        // kind is cleared after the first hit, so a piercing arrow plays the impact effect only
        // once.
        if (hitBy != null && hitBy.kind != null) {
            RangerFx.impact(level, victim, hitBy.kind);
            hitBy.kind = null;
        }
        ding(p, victim);
        PlayerData pd = PlayerDataStore.of(p);
        // Range, quarry and strength apply to every player's arrows.
        double mult = multiplier(p, victim, now)
                * (1.0 + RangerConfig.strengthBowBonus * pd.get(Stat.STRENGTH));
        // Plain arrows from rangers also get agility. Tagged skill arrows already include agility
        // through dmg.
        if (isRanger(p) && !arrow.entityTags().contains(ARROW_TAG)) {
            mult *= 1.0 + RangerConfig.agilityShotBonus * pd.get(Stat.AGILITY);
        }
        // Only the part above the vanilla hit is added. Example: a 6-damage hit with mult 1.5 adds
        // 3. An extra of 0.4 or less is dropped.
        float extra = (float) (amount * (mult - 1.0));
        if (extra > 0.4f) {
            // The extra is applied a tick later as a separate magic hit, after resetting the
            // victim's invulnerable time, so the arrow hit's invulnerability frames do not swallow
            // it.
            after(p, 1, server -> {
                if (victim.isAlive()) {
                    applying = true;
                    try {
                        Compat.setInvulnerableTime(victim, 0);
                        victim.hurtServer(level,
                                level.damageSources().indirectMagic(p, p), extra);
                    } finally {
                        applying = false;
                    }
                }
            });
        }
        return EventResult.pass();
    }

    private static void tick(MinecraftServer server) {
        // All time checks here and in onHurt use the server tick count.
        long now = server.getTickCount();

        if (!TASKS.isEmpty()) {
            // Due tasks are collected and removed before any of them runs. A task may schedule new
            // tasks without disturbing this loop, and those new tasks wait for a later pass.
            List<Task> due = new ArrayList<>();
            for (Task t : TASKS) {
                if (t.at <= now) {
                    due.add(t);
                }
            }
            TASKS.removeAll(due);
            for (Task t : due) {
                t.run.accept(server);
            }
        }

        // draw boost and bullet time run every tick
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Draw boost runs for any item a ranger uses, but boostDraw itself only acts on bows
            // and crossbows.
            if (p.isAlive() && p.isUsingItem() && isRanger(p)) {
                boostDraw(p);
                if (RangerConfig.bulletTime && aiming(p)) {
                    bulletTime(p);
                }
            }
        }

        if (!ARROWS.isEmpty()) {
            tickArrows(server, now);
        }

        // Quarry glow and trance pruning run once per second, not every tick.
        if (now % 20 == 0) {
            keepQuarry(server);
            TRANCE.values().removeIf(until -> until <= now);
        }

        if (!APEX.isEmpty()) {
            tickApex(server, now);
        }
    }

    private static LivingEntity quarryOf(MinecraftServer server, ServerPlayer p) {
        // Looks only in the hunter's current level. A quarry in another dimension reads as gone,
        // and keepQuarry then removes the mark.
        UUID id = QUARRY.get(p.getUUID());
        if (id == null) {
            return null;
        }
        Entity e = p.level().getEntity(id);
        return (e instanceof LivingEntity le && le.isAlive()) ? le : null;
    }

    private static void keepQuarry(MinecraftServer server) {
        // Iterates a copy so marks can be removed. A mark ends when the hunter is offline or the
        // quarry is dead or out of reach.
        for (UUID owner : new ArrayList<>(QUARRY.keySet())) {
            ServerPlayer p = Tasks.playerOf(server, owner);
            if (p == null) {
                QUARRY.remove(owner);
                continue;
            }
            LivingEntity q = quarryOf(server, p);
            if (q == null) {
                QUARRY.remove(owner);
                continue;
            }
            // A 60-tick glow renewed every 20 ticks overlaps itself, so the quarry glows without a
            // gap.
            q.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0, false, false));
        }
    }

    private static void tickArrows(MinecraftServer server, long now) {
        // Iterates a copy because drop removes entries. The order of steps per arrow: handle a
        // vanished arrow, update the glow and trail, run the landing payload, expire, then steer.
        for (UUID id : new ArrayList<>(ARROWS.keySet())) {
            Tracked t = ARROWS.get(id);
            ServerLevel level = server.getLevel(t.dim);
            Entity e = level == null ? null : level.getEntity(id);
            // An arrow that was discarded, for example after hitting an entity, or whose level is
            // unloaded, still gets its landing payload at the last seen flying position before
            // tracking ends.
            if (!(e instanceof AbstractArrow arrow) || !arrow.isAlive()) {
                land(t);
                drop(id, t);
                continue;
            }
            long age = now - t.born;
            Vec3 v = arrow.getDeltaMovement();
            // Flying means faster than 0.5 blocks per tick. A stuck or nearly stopped arrow counts
            // as landed.
            boolean flying = v.lengthSqr() > 0.25;
            boolean skill = arrow.entityTags().contains(ARROW_TAG);
            if (t.glow != null) {
                if (flying) {
                    if (age % 2 == 0) {           // the glow keeps up, but not every tick
                        RangerFx.moveGlow(t.glow, arrow);
                    }
                } else {
                    RangerFx.endGlow(t.glow);     // the glow goes out when the flight ends
                    t.glow = null;
                }
            }
            if (flying) {
                t.lastPos = arrow.position();
                if (t.trail != null) {
                    level.sendParticles(t.trail, arrow.getX(), arrow.getY(), arrow.getZ(),
                            2, 0.05, 0.05, 0.05, 0.0);
                }
            } else if (t.onLand != null) {
                // Landing is detected by the arrow slowing down, and the payload runs at its
                // current position. land clears onLand, so this runs only once.
                t.lastPos = arrow.position();
                land(t);
            }

            // skill arrows are removed after their lifetime or soon after landing; plain ones
            // stop being tracked after a minute
            if (skill && (age > RangerConfig.arrowLifeTicks
                    || (!flying && age > RangerConfig.arrowGroundTicks))) {
                arrow.discard();
                drop(id, t);
                continue;
            }
            // Only seeking arrows that are still flying are steered. A plain tracked arrow that
            // has stopped is forgotten after 1200 ticks, a minute.
            if (!t.seek || !flying) {
                if (!flying && !skill && age > 1200L) {
                    drop(id, t);
                }
                continue;
            }
            // Imbued arrows keep their launch speed. Others fly at least 1.5 so steering does not
            // stall a slow arrow.
            double flightSpeed = t.speed > 0.0 ? t.speed : Math.max(v.length(), 1.5);

            // a homing lock on a mob or block takes priority
            Vec3 aim = null;
            // A lock on an entity that is dead or missing leaves aim null. The arrow then falls
            // through to quarry and nearest-enemy seeking, without trying a block lock.
            if (t.lockEntity != null) {
                if (level.getEntity(t.lockEntity) instanceof LivingEntity locked && locked.isAlive()) {
                    aim = center(locked);
                }
            } else if (t.lockBlock != null) {
                aim = Vec3.atCenterOf(t.lockBlock);
            }
            if (aim != null) {
                Vec3 want = aim.subtract(arrow.position()).normalize();
                // Blends the current heading with the wanted one by homingLock and restores the
                // speed. Example: homingLock 0.5, heading east and wanted north gives a north-east
                // heading, so the arrow turns 45° this tick.
                Vec3 nv = v.normalize().scale(1.0 - RangerConfig.homingLock)
                        .add(want.scale(RangerConfig.homingLock)).normalize().scale(flightSpeed);
                arrow.setDeltaMovement(nv);
                arrow.needsSync = true;
                continue;
            }

            // otherwise steer toward the quarry within 48 blocks, failing that the nearest enemy in range
            ServerPlayer owner = Tasks.playerOf(server, t.owner);
            LivingEntity target = null;
            if (owner != null) {
                target = quarryOf(server, owner);
                if (target != null && target.distanceToSqr(arrow) > 48.0 * 48.0) {
                    target = null;
                }
            }
            if (target == null) {
                // Only mobs that implement Enemy and pass valid are considered, so neutral animals
                // are not chased. bestDist starts at the squared range, which also caps the search
                // to a sphere.
                double bestDist = RangerConfig.homingRange * RangerConfig.homingRange;
                for (Entity c : level.getEntities(arrow, arrow.getBoundingBox()
                        .inflate(RangerConfig.homingRange),
                        x -> x instanceof Enemy && x instanceof LivingEntity le && valid(le))) {
                    double d = c.distanceToSqr(arrow);
                    if (d < bestDist) {
                        bestDist = d;
                        target = (LivingEntity) c;
                    }
                }
            }
            if (target == null) {
                // With nothing to chase, a seeking arrow flies straight for its first 20 ticks and
                // then falls under gravity again.
                if (age > 20L) {
                    arrow.setNoGravity(false);
                }
                continue;
            }
            Vec3 want = center(target).subtract(arrow.position()).normalize();
            // The same blend as the lock path, but with the weaker or stronger homing weight from
            // config.
            Vec3 nv = v.normalize().scale(1.0 - RangerConfig.homing)
                    .add(want.scale(RangerConfig.homing)).normalize().scale(flightSpeed);
            arrow.setDeltaMovement(nv);
            arrow.needsSync = true;
        }
    }

    /** stops tracking the arrow and ends its glow. */
    private static void drop(UUID id, Tracked t) {
        if (t.glow != null) {
            RangerFx.endGlow(t.glow);
            t.glow = null;
        }
        ARROWS.remove(id);
    }

    /** fires a landing arrow's payload once, at its last seen flight position. */
    private static void land(Tracked t) {
        // Does nothing when no payload is set or the arrow was never seen flying. The payload is
        // cleared before it runs, so it cannot run twice.
        if (t.onLand == null || t.lastPos == null) {
            return;
        }
        Consumer<Vec3> run = t.onLand;
        t.onLand = null;
        run.accept(t.lastPos);
    }

    private static void tickApex(MinecraftServer server, long now) {
        // Iterates a copy so players can be removed while looping. Each player is handled once per
        // second at most, gated by nextStrike.
        for (UUID id : new ArrayList<>(APEX.keySet())) {
            Apex a = APEX.get(id);
            ServerPlayer p = Tasks.playerOf(server, id);
            if (p == null || a.until <= now) {
                APEX.remove(id);
                continue;
            }
            if (now < a.nextStrike) {
                continue;
            }
            a.nextStrike = now + 20L;
            // Drains apexManaPerSecond each second and clamps at 0. Example: 25 mana with a drain
            // of 10 leaves 15, then 5. At the next drain the value is −5, mana is set to 0, and
            // Apex ends.
            double left = ManaState.get(p) - RangerConfig.apexManaPerSecond;
            ManaState.set(p, Math.max(0.0, left));
            SkillHandler.sendMana(p, true);
            if (left <= 0.0) {
                APEX.remove(id);
                // Removes the Speed and Strength effects outright, including any copies not
                // granted by Apex.
                p.removeEffect(MobEffects.SPEED);
                p.removeEffect(MobEffects.STRENGTH);
                FxState.clear(p, "form:ranger");
                FxState.clear(p, "circle:ranger:22");
                Compat.overlay(p, Component.literal("Out of mana: Apex Predator ends."));
                continue;
            }
            // strike every foe in range
            ServerLevel level = p.level();
            PlayerData data = PlayerDataStore.of(p);
            int strikes = 0;
            // Every foe in range is struck with dmg(3). The post-increment draws the strike effect
            // only for the first six foes.
            for (LivingEntity e : foes(p, level, RangerConfig.apexRadius)) {
                e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0, false, false));
                if (strikes++ < 6) {
                    RangerFx.strike(level, e);
                }
                rayHit(p, level, e, dmg(data, 3.0));
            }
            Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.ARROW_HIT_PLAYER), 0.8f);
        }
    }

    // ----------------------------------------------------------- Eagle Eye

    public static boolean eagleEye(ServerPlayer p, ServerLevel level, PlayerData data) {
        // Glowing lasts 160 ticks, eight seconds, on every valid foe within 24 blocks. The skill
        // always succeeds, even when no foe is seen.
        begin(p, EAGLE_COST, false);
        List<LivingEntity> seen = foes(p, level, 24.0);
        for (LivingEntity e : seen) {
            e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 160, 0));
        }
        RangerFx.eagle(p, seen);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.ARROW_HIT_PLAYER), 0.7f);
        return true;
    }

    // ----------------------------------------------------------- Homing Shot

    private static boolean shootableBlock(BlockState s) {
        // Lock targets for Homing Shot besides living entities: wooden buttons, targets and bells.
        return s.is(BlockTags.WOODEN_BUTTONS) || s.is(Blocks.TARGET) || s.is(Blocks.BELL);
    }

    public static boolean homingShot(ServerPlayer p, ServerLevel level, PlayerData data) {
        if (!begin(p, HOMING_COST, true)) {
            return false;
        }
        Vec3 from = p.getEyePosition();
        // The lock search reaches homingLockRange blocks along the look direction.
        Vec3 end = from.add(p.getLookAngle().scale(RangerConfig.homingLockRange));
        // the solid world ends the sight: no lock through a wall
        BlockHitResult wall = level.clip(new ClipContext(from, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        double wallDist = wall.getType() == HitResult.Type.MISS
                ? Double.MAX_VALUE : from.distanceTo(wall.getLocation());

        // anything alive is prey: another player, a villager, whatever stands under the crosshair
        UUID entityId = null;
        BlockPos blockPos = null;
        String name = "";
        double best = Double.MAX_VALUE;
        // Searches a box swept along the look path, then tests each candidate's box, grown by 0.3,
        // against the sight line. The closest hit wins.
        for (Entity e : level.getEntities(p, p.getBoundingBox().expandTowards(end.subtract(from))
                .inflate(1.0), x -> x instanceof LivingEntity le && le.isAlive()
                && !le.isSpectator() && le.isPickable()
                && !(x instanceof Mob m && EchoManager.isEcho(m)))) {
            Optional<Vec3> hit = e.getBoundingBox().inflate(0.3).clip(from, end);
            if (hit.isPresent()) {
                double d = from.distanceTo(hit.get());
                // The 0.5 allowance still locks targets pressed against the blocking surface.
                if (d < best && d <= wallDist + 0.5) {
                    best = d;
                    entityId = e.getUUID();
                    name = e.getName().getString();
                }
            }
        }
        // a button, target or bell under the crosshair wins if it is closer than any entity
        BlockHitResult outline = level.clip(new ClipContext(from,
                end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        if (outline.getType() != HitResult.Type.MISS) {
            BlockPos bp = outline.getBlockPos();
            if (shootableBlock(level.getBlockState(bp))) {
                double d = from.distanceTo(outline.getLocation());
                if (d < best && d <= wallDist + 0.5) {
                    best = d;
                    entityId = null;
                    blockPos = bp;
                    name = level.getBlockState(bp).getBlock().getName().getString();
                }
            }
        }
        if (entityId == null && blockPos == null) {
            // Finding no lock refunds the full cost. While tranced, begin has already refunded
            // it, so no second refund is given.
            if (!tranced(p, Tasks.now(p))) {
                ManaState.add(p, HOMING_COST);
            }
            Compat.overlay(p, Component.literal(
                    "Nothing to lock onto: aim at a mob, a player, a button or a target."));
            return false;
        }
        // Passing the lock overrides any lock from an earlier prime still in the stack.
        addPrime(p, Kind.HOMING, entityId, blockPos);
        Compat.overlay(p, Component.literal("Locked on: " + name + ". Loose an arrow."));
        RangerFx.lock(p,
                entityId == null ? null : level.getEntity(entityId), blockPos);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.ENCHANTMENT_TABLE_USE), 1.2f);
        return true;
    }

    // ----------------------------------------------------------- Piercing Shot

    public static boolean piercingShot(ServerPlayer p, ServerLevel level, PlayerData data) {
        // Stores PIERCING. When the prime is used, the loosed arrow is replaced by firePiercing.
        return prime(p, PIERCING_COST, Kind.PIERCING, "Piercing Shot");
    }

    private static void firePiercing(ServerPlayer p, ServerLevel level, PlayerData data) {
        // Takes up to 3 entities along a 40-block ray and hits each valid one for dmg(6). Invalid
        // ones are skipped, not replaced.
        List<LivingEntity> hits = SkillTargeting.ray(p, level, 40.0, 3, null);
        RangerFx.pierce(p, hits);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.ARROW_SHOOT), 0.8f);
        for (LivingEntity e : hits) {
            if (valid(e)) {
                rayHit(p, level, e, dmg(data, 6.0));
            }
        }
    }

    // ----------------------------------------------------------- Hunter's Quarry

    public static boolean huntersQuarry(ServerPlayer p, ServerLevel level, PlayerData data) {
        begin(p, QUARRY_COST, false);
        // Only the first entity on a 48-block ray can be marked. An invalid first hit counts as a
        // miss rather than looking past it.
        List<LivingEntity> hits = SkillTargeting.ray(p, level, 48.0, 1, null);
        if (hits.isEmpty() || !valid(hits.get(0))) {
            return miss(p, QUARRY_COST, "No target to mark.");
        }
        LivingEntity q = hits.get(0);
        QUARRY.put(p.getUUID(), q.getUUID());
        // Glow and effect length share the proficiency-scaled duration. keepQuarry renews the glow
        // for as long as the mark lasts.
        q.addEffect(new MobEffectInstance(MobEffects.GLOWING,
                Proficiency.duration(p, RangerConfig.quarryGlowSeconds * 20),
                0, false, false));
        RangerFx.quarry(p, q,
                Proficiency.duration(p, RangerConfig.quarryGlowSeconds * 20));
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.AMETHYST_BLOCK_CHIME), 1.4f);
        return true;
    }

    // ----------------------------------------------------------- Evasive Roll

    public static boolean evasiveRoll(ServerPlayer p, ServerLevel level, PlayerData data) {
        begin(p, ROLL_COST, false);
        Vec3 look = p.getLookAngle();
        // Flattens the look direction to the horizontal. Looking straight up or down leaves almost
        // nothing, so it defaults to −Z.
        Vec3 back = new Vec3(-look.x, 0.0, -look.z);
        back = back.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 0.0, -1.0) : back.normalize();
        // 1.5 blocks per tick backward with a small hop.
        p.setDeltaMovement(back.x * 1.5, 0.35, back.z * 1.5);
        // The velocity is sent to the client directly, because the server changing a player's
        // velocity does not move the player on their own client otherwise.
        p.connection.send(new ClientboundSetEntityMotionPacket(p));
        PlayerCombat.grantIFrames(p, 8);
        RangerFx.roll(p);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.PLAYER_ATTACK_SWEEP), 1.4f);

        // After rolling, fires one non-seeking arrow at the nearest foe within 24 blocks, but only
        // with a bow in hand. It still seeks if buffed, through shoot.
        LivingEntity target = nearest(p, level, 24.0);
        if (target != null && hasBow(p)) {
            Vec3 dir = center(target).subtract(p.getEyePosition()).normalize();
            shoot(p, level, data, dir, RangerConfig.arrowSpeed, dmg(data, 4.0), false);
        }
        return true;
    }

    // ----------------------------------------- Poison Arrow / Snare Arrow / Multishot

    public static boolean poisonArrow(ServerPlayer p, ServerLevel level, PlayerData data) {
        return prime(p, POISON_COST, Kind.POISON, "Poison Arrow");
    }

    public static boolean snareArrow(ServerPlayer p, ServerLevel level, PlayerData data) {
        return prime(p, SNARE_COST, Kind.SNARE, "Snare Arrow");
    }

    public static boolean multishot(ServerPlayer p, ServerLevel level, PlayerData data) {
        return prime(p, MULTISHOT_COST, Kind.MULTISHOT, "Multishot");
    }

    // ----------------------------------------------------------- Ricochet

    public static boolean ricochet(ServerPlayer p, ServerLevel level, PlayerData data) {
        // Stores RICOCHET. When the prime is used, the loosed arrow is replaced by fireRicochet.
        return prime(p, RICOCHET_COST, Kind.RICOCHET, "Ricochet");
    }

    private static void fireRicochet(ServerPlayer p, ServerLevel level, PlayerData data) {
        List<LivingEntity> first = SkillTargeting.ray(p, level, 40.0, 1, null);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.ARROW_SHOOT), 1.5f);
        if (first.isEmpty() || !valid(first.get(0))) {
            return;
        }
        Set<UUID> hit = new HashSet<>();
        LivingEntity cur = first.get(0);
        List<Vec3> bounces = new ArrayList<>();
        // Up to four hits, each 15 % weaker. Example: dmg 10 deals 10, 8.5, 7.23 and 6.14.
        float damage = dmg(data, 7.0);
        int bounce = 0;
        while (bounce < 4 && cur != null) {
            hit.add(cur.getUUID());
            bounces.add(center(cur));
            rayHit(p, level, cur, damage);
            damage *= 0.85f;
            LivingEntity next = null;
            // The next bounce goes to the nearest valid Enemy within 10 blocks of the current
            // target that has not been hit yet. The chain stops early when none is left.
            for (Entity c : level.getEntities(cur, cur.getBoundingBox().inflate(10.0),
                    x -> x instanceof Enemy && x instanceof LivingEntity le && valid(le))) {
                if (!hit.contains(c.getUUID())
                        && (next == null || c.distanceToSqr(cur) < next.distanceToSqr(cur))) {
                    next = (LivingEntity) c;
                }
            }
            cur = next;
            bounce++;
        }
        RangerFx.ricochet(p, bounces);
    }

    // ----------------------------------------------------------- Rain of Arrows

    public static boolean rainOfArrows(ServerPlayer p, ServerLevel level, PlayerData data) {
        // Stores RAIN. imbue turns it into a landing payload, so the loosed arrow still flies.
        return prime(p, RAIN_COST, Kind.RAIN, "Rain of Arrows (rains down where it lands)");
    }

    // ----------------------------------------------------------- Headshot

    public static boolean headshot(ServerPlayer p, ServerLevel level, PlayerData data) {
        return prime(p, HEADSHOT_COST, Kind.HEADSHOT, "Headshot");
    }

    private static void fireHeadshot(ServerPlayer p, ServerLevel level, PlayerData data) {
        // Only the first entity on a 48-block ray is hit. An invalid first hit wastes the shot.
        List<LivingEntity> hits = SkillTargeting.ray(p, level, 48.0, 1, null);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.CROSSBOW_SHOOT), 0.8f);
        if (hits.isEmpty() || !valid(hits.get(0))) {
            return;
        }
        LivingEntity t = hits.get(0);
        // The level factor uses real division. Example: level 30 gives a multiplier of 4, so
        // dmg(10) × 4, doubled again on a quarry.
        float base = dmg(data, 10.0) * (float) (3.0 + data.level / 30.0);
        if (isQuarry(p, t, Tasks.now(p))) {
            base *= 2.0f;
        }
        // Execute: a target below 20 % health whose max health is at most headshotBossHealth gets
        // at least its current health plus 1 as base. rayHit's own scaling then applies on top.
        if (t.getHealth() < t.getMaxHealth() * 0.2f
                && t.getMaxHealth() <= RangerConfig.headshotBossHealth) {
            base = Math.max(base, t.getHealth() + 1.0f);
        }
        rayHit(p, level, t, base);
        RangerFx.headshot(p, t);
    }

    // ----------------------------------------------------------- Hunter's Trance

    public static boolean huntersTrance(ServerPlayer p, ServerLevel level, PlayerData data) {
        // Integer division adds one second per ten levels. Example: tranceBaseSeconds 8 at level
        // 25 gives (8 + 2) × 20 = 200 ticks before proficiency scaling.
        int ticks = Proficiency.duration(p,
                (RangerConfig.tranceBaseSeconds + data.level / 10) * 20);
        // While this end tick lies ahead, begin adds each skill's cost back, miss gives no half
        // refund, and arrows seek through buffed.
        TRANCE.put(p.getUUID(), Tasks.now(p) + ticks);
        p.addEffect(new MobEffectInstance(MobEffects.SPEED, ticks, 1));
        RangerFx.trance(p, ticks);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.BEACON_ACTIVATE), 1.6f);
        return true;
    }

    // ----------------------------------------------------------- Arrow Barrage

    public static boolean arrowBarrage(ServerPlayer p, ServerLevel level, PlayerData data) {
        // Stores BARRAGE. When the prime is used, fireBarrage replaces the loosed arrow.
        return prime(p, BARRAGE_COST, Kind.BARRAGE, "Arrow Barrage");
    }

    private static void fireBarrage(ServerPlayer p, ServerLevel level, PlayerData data) {
        // Damage is fixed when the barrage starts. Later arrows do not pick up stat changes.
        float damage = dmg(data, 4.0);
        RangerFx.barrage(p, RangerConfig.barrageArrows);
        for (int i = 0; i < RangerConfig.barrageArrows; i++) {
            // One arrow per tick for barrageArrows ticks. Each one picks a random foe within
            // barrageRadius at the time it fires.
            after(p, i, server -> {
                if (!p.isAlive()) {
                    return;
                }
                ServerLevel l = p.level();
                List<LivingEntity> list = foes(p, l, RangerConfig.barrageRadius);
                Vec3 dir;
                if (list.isEmpty()) {
                    // With no foe, the arrow sprays within ±15° of the current look yaw.
                    dir = rotated(p, (l.getRandom().nextFloat() - 0.5f) * 30.0f);
                } else {
                    LivingEntity t = list.get(l.getRandom().nextInt(list.size()));
                    dir = center(t).subtract(p.getEyePosition()).normalize();
                }
                // Barrage arrows leave 0.2 above the eyes and always seek.
                shootFrom(p, l, p.getEyePosition().add(0.0, 0.2, 0.0),
                        dir, RangerConfig.arrowSpeed, damage, true);
                Tasks.sound(p, l, TorvaliaSounds.of(SoundEvents.ARROW_SHOOT), 1.2f);
            });
        }
    }

    // ----------------------------------------------------------- Apex Predator

    public static boolean apexPredator(ServerPlayer p, ServerLevel level, PlayerData data) {
        int ticks = Proficiency.duration(p,
                (RangerConfig.apexBaseSeconds + data.level / 10) * 20);
        long now = Tasks.now(p);
        // The first strike and the first mana drain come 20 ticks after activation.
        APEX.put(p.getUUID(), new Apex(now + ticks, now + 20L));
        p.addEffect(new MobEffectInstance(MobEffects.SPEED, ticks, 2));
        p.addEffect(new MobEffectInstance(MobEffects.STRENGTH, ticks, 1));
        // Foes present at activation glow for 60 ticks. tickApex then renews a 40-tick glow on
        // each strike.
        for (LivingEntity e : foes(p, level, RangerConfig.apexRadius)) {
            e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0, false, false));
        }
        RangerFx.apex(p, ticks);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.ENDER_DRAGON_GROWL), 1.2f);
        return true;
    }

    // ---------------------------------------------------------------- state

    private enum Kind {
        HOMING,
        PIERCING,
        POISON,
        SNARE,
        MULTISHOT,
        RAIN,
        RICOCHET,
        HEADSHOT,
        BARRAGE
    }

    /** what will happen to the next arrow: the whole set, and for homing the exact lock. */
    private record Primed(Set<Kind> kinds, long until, UUID target, BlockPos block) {}

    /** one live arrow of the class: whether it is pulled (homing) or only answers the hits it lands. */
    private static final class Tracked {
        final UUID owner;
        /**
         * The dimension the arrow was registered in. tickArrows looks for it only in that level.
         */
        final ResourceKey<Level> dim;
        /**
         * Tick of registration. Age for gravity, lifetime and the one-minute cutoff counts from
         * here.
         */
        final long born;
        /**
         * Whether tickArrows steers this arrow. It is fixed for the arrow's whole life.
         */
        final boolean seek;
        /**
         * Particle left behind each flying tick. Null leaves no trail.
         */
        ParticleOptions trail;
        /** runs once, at the flight's last seen position, when the arrow hits ground or entity. */
        Consumer<Vec3> onLand;
        /**
         * Updated only while the arrow flies, so a landing payload runs where the flight ended.
         */
        Vec3 lastPos;
        /**
         * The flight speed held while steering. 0 means tickArrows uses the arrow's current speed,
         * at least 1.5.
         */
        double speed;
        /**
         * A homing lock on one entity, which takes priority over quarry and nearest-enemy seeking
         * while that entity lives.
         */
        UUID lockEntity;
        /**
         * A homing lock on a block. It is used only when there is no entity lock.
         */
        BlockPos lockBlock;
        /** the glow following the arrow in flight; ended when it lands. */
        Props.Prop glow;

        /** impact effect name, shown on the arrow's first hit. */
        String kind;

        Tracked(UUID owner, ResourceKey<Level> dim, long born, boolean seek) {
            this.owner = owner;
            this.dim = dim;
            this.born = born;
            this.seek = seek;
        }
    }

    /**
     * Apex state is mutable because kills extend until and each strike moves nextStrike a second
     * ahead.
     */
    private static final class Apex {
        long until;
        long nextStrike;

        Apex(long until, long nextStrike) {
            this.until = until;
            this.nextStrike = nextStrike;
        }
    }

    /**
     * A callback run once, on the first server tick whose count is at least at.
     */
    private static final class Task {
        final long at;
        final Consumer<MinecraftServer> run;

        Task(long at, Consumer<MinecraftServer> run) {
            this.at = at;
            this.run = run;
        }
    }
}
