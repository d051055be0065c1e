/*
 * Runs the summoner's echo skills, one public method per skill, each taking the caster, their
 * level and their PlayerData and returning true on every path. Most methods fetch the caster's
 * echoes from EchoManager.echoesOf and pass them through the none guard, which gives back the mana
 * through ManaState.add when nothing can be acted on. The effects are stored as absolute game-time
 * deadlines (commandUntil, empowerUntil, linkUntil, invulnUntil) and multipliers on each
 * EchoEntity. Per-echo visual effects stop after the first eight echoes so large groups do not
 * flood particles.
 */
package dev.torvalia.echo;

import dev.torvalia.compat.Compat;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.Stat;
import dev.torvalia.skill.ManaState;
import dev.torvalia.skill.SkillTargeting;
import dev.torvalia.skill.fx.SummonerFx;
import dev.torvalia.sound.TorvaliaSounds;
import dev.torvalia.trade.TorvaliaNpc;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The summoner skill tree Rally through Domain. Each method is one button press. When a skill
 * has no valid target the mana is refunded and {@code true} returned.
 */
public final class EchoSkills {
    /**
     * Mana price per skill; when a skill here has nothing to act on, its price is handed back
     * through ManaState.add.
     */
    public static final int RALLY_COST = 10;
    public static final int COMMAND_COST = 14;
    public static final int EMPOWER_COST = 20;
    public static final int LINK_COST = 18;
    public static final int SACRIFICE_COST = 10;
    public static final int SWAP_COST = 10;
    public static final int CHAINS_COST = 16;
    public static final int LEGION_COST = 40;
    public static final int STORM_COST = 36;
    public static final int ASCENSION_COST = 55;
    public static final int DOMAIN_COST = 80;

    /**
     * Ray length in blocks for picking a target; the echo distance checks below use the same 40 as
     * a squared value, 40 * 40 = 1600.
     */
    private static final double RANGE = 40.0;
    /**
     * 120 ticks is 6 s at 20 ticks per second; it sets both the strike order's deadline and the
     * mark's glowing time.
     */
    private static final int COMMAND_TICKS = 120;
    /**
     * 400 ticks is the 20 s promised in the Empower message.
     */
    private static final int EMPOWER_TICKS = 400;

    /**
     * Static-only holder, never instantiated.
     */
    private EchoSkills() {
    }

    /** Common guard: needs at least one echo. Refunds and explains if not. */
    private static boolean none(ServerPlayer player, int cost, List<EchoEntity> echoes) {
        // False means "go on with the skill"; true means the call is already handled by refunding,
        // so callers return true at once.
        if (!echoes.isEmpty()) {
            return false;
        }
        ManaState.add(player, cost);
        Compat.overlay(player, Component.literal("You have no echoes out. Press R to summon them.").withStyle(ChatFormatting.GRAY));
        return true;
    }

    /** Rally: every echo drops its order and snaps back to its summoner, with a speed boost. */
    public static boolean rally(ServerPlayer player, ServerLevel level, PlayerData data) {
        List<EchoEntity> echoes = EchoManager.echoesOf(player);
        if (none(player, RALLY_COST, echoes)) {
            return true;
        }
        SummonerFx.rallyWave(player);
        int shown = 0;
        for (EchoEntity e : echoes) {
            // Echoes carrying a rider stay where they are and keep their orders.
            if (e.isVehicle()) {
                continue;
            }
            // Clears the live target and every stored order so the echo does not resume its old
            // fight after teleporting.
            e.setTarget(null);
            e.commandUntil = 0;
            e.commandTarget = null;
            e.seekFound = null;
            if (shown++ < 8) {
                SummonerFx.rallyFrom(level, e);
            }
            EchoManager.teleportTo(e, player);
            if (shown <= 8) {
                SummonerFx.rallyTo(player, e);
            }
            // Amplifier 1 is Speed II, for 100 ticks (5 s).
            e.addEffect(new MobEffectInstance(MobEffects.SPEED, 100, 1));
        }
        level.playSound(null, player.blockPosition(), TorvaliaSounds.of(SoundEvents.EVOKER_PREPARE_SUMMON), SoundSource.PLAYERS, 1.0f, 1.3f);
        Compat.overlay(player, Component.literal("Rally! " + echoes.size() + " echoes return to your side.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** Command: every nearby echo strikes the looked-at enemy, which is marked with glowing. */
    public static boolean commandStrike(ServerPlayer player, ServerLevel level, PlayerData data) {
        List<EchoEntity> echoes = EchoManager.echoesOf(player);
        if (none(player, COMMAND_COST, echoes)) {
            return true;
        }
        LivingEntity mark = null;
        // The first hit along the ray that EchoBrain accepts becomes the mark; the first echo is
        // used as the reference attacker for that check.
        for (LivingEntity hit : SkillTargeting.ray(player, level, RANGE, 8, ParticleTypes.WITCH)) {
            if (EchoBrain.validTarget(echoes.get(0), hit, player)) {
                mark = hit;
                break;
            }
        }
        if (mark == null) {
            ManaState.add(player, COMMAND_COST);
            Compat.overlay(player, Component.literal("Look at an enemy to command your echoes to strike it.").withStyle(ChatFormatting.GRAY));
            return true;
        }
        // The deadline is absolute game time, so it is compared against the level clock later
        // instead of counting down.
        long until = level.getGameTime() + COMMAND_TICKS;
        int sent = 0;
        for (EchoEntity e : echoes) {
            // Ridden echoes and echoes farther than 40 blocks (squared distance above 1600) get no
            // order and are not counted in sent.
            if (e.isVehicle() || e.distanceToSqr(player) > 40 * 40) {
                continue;
            }
            // The UUID and deadline are stored alongside setTarget so the order can outlast a
            // target reset until the deadline passes.
            e.commandTarget = mark.getUUID();
            e.commandUntil = until;
            e.setTarget(mark);
            sent++;
        }
        // The last two flags turn off ambient and visible particles, so the mark only shows the
        // glow outline.
        mark.addEffect(new MobEffectInstance(MobEffects.GLOWING, COMMAND_TICKS, 0, false, false));
        SummonerFx.command(player, mark, echoes, COMMAND_TICKS);
        level.playSound(null, player.blockPosition(), TorvaliaSounds.of(SoundEvents.EVOKER_CAST_SPELL), SoundSource.PLAYERS, 1.0f, 1.0f);
        Compat.overlay(player, Component.literal("Strike! " + sent + " echoes attack " + mark.getName().getString() + ".").withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** Empower: buff every nearby echo's damage and give it extra toughness. */
    public static boolean empower(ServerPlayer player, ServerLevel level, PlayerData data) {
        List<EchoEntity> echoes = EchoManager.echoesOf(player);
        if (none(player, EMPOWER_COST, echoes)) {
            return true;
        }
        // The bonus is capped at 1.0, so mult never exceeds 2.0; at level 20 with 25 intellect it
        // is 0.30 + 0.08 + 0.15 = 0.53, giving mult 1.53 and "+53%" in the message.
        double mult = 1.0 + Math.min(1.0, 0.30 + 0.004 * data.level + 0.006 * data.get(Stat.INTELLECT));
        long until = level.getGameTime() + EMPOWER_TICKS;
        int boosted = 0;
        for (EchoEntity e : echoes) {
            // Unlike Command, ridden echoes are empowered too; only the 40-block limit applies.
            if (e.distanceToSqr(player) > 40 * 40) {
                continue;
            }
            e.empowerUntil = until;
            e.empowerMult = mult;
            // Amplifier 0 is Resistance I, lasting the same 20 s as the multiplier.
            e.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, EMPOWER_TICKS, 0));
            // boosted counts every empowered echo, but only the first eight get the visual.
            if (boosted < 8) {
                SummonerFx.empower(e, EMPOWER_TICKS);
            }
            boosted++;
        }
        level.playSound(null, player.blockPosition(), TorvaliaSounds.of(SoundEvents.BEACON_POWER_SELECT), SoundSource.PLAYERS, 1.0f, 1.2f);
        Compat.overlay(player, Component.literal("Empowered " + boosted + " echoes: +" + Math.round((mult - 1.0) * 100) + "% damage, extra toughness for 20 s.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** The echo you are looking at, if it is yours. */
    private static EchoEntity lookedAtEcho(ServerPlayer player, ServerLevel level) {
        // Returns the first ray hit that is a registered echo owned by this player; echoes of
        // other players are passed over, and null means none was found.
        for (LivingEntity hit : SkillTargeting.ray(player, level, RANGE, 6, ParticleTypes.WITCH)) {
            if (hit instanceof EchoEntity echo && EchoManager.isEcho(echo)) {
                EchoManager.Info info = EchoManager.info(echo);
                // Info may be null for an entity no longer tracked, so it is checked before
                // reading the owner.
                if (info != null && info.owner.equals(player.getUUID())) {
                    return echo;
                }
            }
        }
        return null;
    }

    /** Refund + explain when a skill has no echo to act on. */
    private static boolean needEcho(ServerPlayer player, int cost, String hint) {
        // Unlike none, this always refunds; callers use it only after they have already decided
        // there is no echo.
        ManaState.add(player, cost);
        Compat.overlay(player, Component.literal(hint).withStyle(ChatFormatting.GRAY));
        return true;
    }

    /** Soul Link: nearby echoes drain a share of the damage they deal as health for 15 s. */
    public static boolean soulLink(ServerPlayer player, ServerLevel level, PlayerData data) {
        List<EchoEntity> echoes = EchoManager.echoesOf(player);
        if (none(player, LINK_COST, echoes)) {
            return true;
        }
        // Capped at 0.60; at level 20 with 25 intellect it is 0.20 + 0.06 + 0.05 = 0.31, shown as
        // 31%.
        double fraction = Math.min(0.60, 0.20 + 0.003 * data.level + 0.002 * data.get(Stat.INTELLECT));
        // Absolute deadline; the same 300 ticks is passed to the effect below.
        long until = level.getGameTime() + 300; // 15 s
        int linked = 0;
        for (EchoEntity e : echoes) {
            if (e.distanceToSqr(player) > 40 * 40) {
                continue;
            }
            e.linkUntil = until;
            e.linkFraction = fraction;
            linked++;
        }
        SummonerFx.link(player, echoes, 300);
        level.playSound(null, player.blockPosition(), TorvaliaSounds.of(SoundEvents.SOUL_ESCAPE.value()), SoundSource.PLAYERS, 1.0f, 0.8f);
        Compat.overlay(player, Component.literal("Soul Link: " + linked + " echoes drain " + Math.round(fraction * 100) + "% of the damage they deal as health for 15 s.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** Sacrifice: consume the looked-at echo for a big heal plus mana. It returns when you summon again. */
    public static boolean sacrifice(ServerPlayer player, ServerLevel level, PlayerData data) {
        EchoEntity echo = lookedAtEcho(player, level);
        // A ridden echo cannot be sacrificed either, and the refund uses the same hint.
        if (echo == null || echo.isVehicle()) {
            return needEcho(player, SACRIFICE_COST, "Look at one of your echoes to sacrifice it.");
        }
        // The heal is the smaller of 60% of the player's maximum and half the echo's maximum plus
        // 4: a 20-health player and a 40-health echo give min(12, 24) = 12, and a 10-health echo
        // gives min(12, 9) = 9.
        float heal = Math.min(player.getMaxHealth() * 0.60f, echo.getMaxHealth() * 0.50f + 4.0f);
        // Uncapped; at level 20 with 25 intellect it is 20 + 10 + 7.5 = 37.5, shown rounded as 38.
        double mana = 20 + 0.5 * data.level + 0.3 * data.get(Stat.INTELLECT);
        player.heal(heal);
        ManaState.add(player, mana);
        SummonerFx.sacrifice(player, echo);
        level.playSound(null, player.blockPosition(), TorvaliaSounds.of(SoundEvents.SOUL_ESCAPE.value()), SoundSource.PLAYERS, 1.2f, 0.6f);
        Compat.overlay(player, Component.literal("You consume " + echo.mobName() + ": +" + Math.round(heal) + " health, +" + Math.round(mana) + " mana. It returns when you summon again.").withStyle(ChatFormatting.LIGHT_PURPLE));
        // Consume comes last so the effect and message above can still read the echo's name and
        // position.
        EchoManager.consume(echo);
        return true;
    }

    /** Soul Swap: exchange positions with the looked-at (or selected) echo. */
    public static boolean soulSwap(ServerPlayer player, ServerLevel level, PlayerData data) {
        EchoEntity echo = lookedAtEcho(player, level);
        if (echo == null) {
            // Falls back to the echo chosen through EchoManager when the ray finds none.
            echo = EchoManager.selectedEcho(player);
        }
        // An echo in a different level is rejected because both teleports below target this level.
        if (echo == null || echo.isVehicle() || echo.level() != level) {
            return needEcho(player, SWAP_COST, "Look at one of your echoes, or select one, to swap places with it.");
        }
        // Both positions are captured before moving, otherwise the second teleport would read the
        // first one's result and send the player onto themselves.
        Vec3 mine = player.position();
        Vec3 theirs = echo.position();
        SummonerFx.swap(level, mine, theirs);
        // Stops the current path so the echo does not walk straight back after arriving.
        echo.getNavigation().stop();
        // An empty relative-flag set makes the coordinates absolute; the echo's pitch is reset to
        // 0 while the player keeps their yaw and pitch.
        echo.teleportTo(level, mine.x, mine.y, mine.z, Set.of(), echo.getYRot(), 0.0f, false);
        player.teleportTo(level, theirs.x, theirs.y, theirs.z, Set.of(), player.getYRot(), player.getXRot(), false);
        level.playSound(null, player.blockPosition(), TorvaliaSounds.of(SoundEvents.ENDERMAN_TELEPORT), SoundSource.PLAYERS, 1.0f, 1.2f);
        return true;
    }

    /** Chains of Binding: slow and weaken the looked-at enemy and every nearby enemy. */
    public static boolean bindChains(ServerPlayer player, ServerLevel level, PlayerData data) {
        LivingEntity mark = null;
        // The first ray hit within 30 blocks that is neither an echo nor a trade NPC is taken; it
        // need not be hostile.
        for (LivingEntity h : SkillTargeting.ray(player, level, 30, 4, ParticleTypes.SOUL_FIRE_FLAME)) {
            if (!EchoManager.isEcho(h) && !(h instanceof TorvaliaNpc)) {
                mark = h;
                break;
            }
        }
        if (mark == null) {
            ManaState.add(player, CHAINS_COST);
            Compat.overlay(player, Component.literal("Look at an enemy to bind it.").withStyle(ChatFormatting.GRAY));
            return true;
        }
        // Final copy so the filter lambda below can capture it, since mark is reassigned in the
        // loop.
        final LivingEntity center = mark;
        // Level 20 gives (3 + 1) * 20 = 80 ticks; level 30 gives 90 ticks, which the message shows
        // as 4 s because of integer division.
        int ticks = (int) ((3.0 + data.level / 20.0) * 20);
        int bound = 0;
        List<LivingEntity> boundList = new ArrayList<>();
        AABB area = mark.getBoundingBox().inflate(4.0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, area,
                x -> x.isAlive() && (x == center || x instanceof Enemy) && !EchoManager.isEcho(x))) {
            // Slowness amplifier 6 is level VII, which nearly stops movement; Weakness amplifier 1
            // is level II.
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, 6));
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 1));
            boundList.add(e);
            bound++;
        }
        SummonerFx.chains(player, mark, boundList, ticks);
        level.playSound(null, mark.blockPosition(), TorvaliaSounds.of(SoundEvents.CHAIN_PLACE), SoundSource.PLAYERS, 1.2f, 0.7f);
        Compat.overlay(player, Component.literal("Bound " + bound + " enemies for " + (ticks / 20) + " s.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** Legion Call: summon temporary spectral echoes from your roster. */
    public static boolean legionCall(ServerPlayer player, ServerLevel level, PlayerData data) {
        // Legion draws from the saved roster, not from echoes already out, so it needs no echo in
        // the world.
        if (data.echo.entries.isEmpty()) {
            ManaState.add(player, LEGION_COST);
            Compat.overlay(player, Component.literal("Your roster is empty: bind some echoes first.").withStyle(ChatFormatting.GRAY));
            return true;
        }
        // Integer division: level 20 gives 15 + 4 = 19 s, and level 24 still gives 19.
        int seconds = 15 + data.level / 5;
        SummonerFx.legion(player);
        // spawnLegion receives the lifetime in ticks and returns how many were spawned, which the
        // message reports.
        int n = EchoManager.spawnLegion(player, data, seconds * 20);
        level.playSound(null, player.blockPosition(), TorvaliaSounds.of(SoundEvents.EVOKER_PREPARE_SUMMON), SoundSource.PLAYERS, 1.2f, 0.7f);
        Compat.overlay(player, Component.literal("Legion Call: " + n + " spectral echoes fight for " + seconds + " s.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** Soul Storm: each echo strikes the nearest hostile near it. */
    public static boolean soulStorm(ServerPlayer player, ServerLevel level, PlayerData data) {
        List<EchoEntity> echoes = EchoManager.echoesOf(player);
        if (none(player, STORM_COST, echoes)) {
            return true;
        }
        // Uncapped; at level 20 with 25 intellect power is 2.0 + 0.8 + 0.5 = 3.3.
        double power = 2.0 + data.level * 0.04 + data.get(Stat.INTELLECT) * 0.02;
        int hitsDone = 0;
        SummonerFx.stormStart(player);
        for (EchoEntity e : echoes) {
            LivingEntity best = null;
            // Starting from 18 squared (324) both drives the nearest search and drops box-corner
            // entities farther than 18 blocks.
            double bestDist = 18 * 18;
            for (LivingEntity m : level.getEntitiesOfClass(LivingEntity.class,
                    e.getBoundingBox().inflate(18),
                    target -> EchoBrain.validTarget(e, target, player) && target instanceof Enemy)) {
                double d = e.distanceToSqr(m);
                if (d < bestDist) {
                    bestDist = d;
                    best = m;
                }
            }
            if (best == null) {
                continue;
            }
            if (hitsDone < 8) {
                SummonerFx.stormBolt(level, e, best);
            }
            // An echo with 4 attack damage at power 3.3 deals 13.2.
            float dealt = (float) (e.attackDamage() * power);
            // The damage source names the echo as the attacker, not the player.
            best.hurtServer(level, level.damageSources().mobAttack(e), dealt);
            EchoBrain.soulLink(e, level, dealt);
            hitsDone++;
        }
        level.playSound(null, player.blockPosition(), TorvaliaSounds.of(SoundEvents.WITHER_SHOOT), SoundSource.PLAYERS, 0.9f, 1.4f);
        Compat.overlay(player, Component.literal("Soul Storm: " + hitsDone + " echoes strike.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** Ascension: ultimate empower, plus absorption. */
    public static boolean ascension(ServerPlayer player, ServerLevel level, PlayerData data) {
        List<EchoEntity> echoes = EchoManager.echoesOf(player);
        if (none(player, ASCENSION_COST, echoes)) {
            return true;
        }
        // Level 50 gives 2.3; from level 100 on it stays at 2.8.
        double mult = Math.min(2.8, 1.8 + 0.01 * data.level); // 1.8..2.8x
        int ticks = 600; // 30 s
        long until = level.getGameTime() + ticks;
        int n = 0;
        for (EchoEntity e : echoes) {
            if (e.distanceToSqr(player) > 40 * 40) {
                continue;
            }
            e.empowerUntil = until;
            // Max keeps a stronger multiplier already present, such as Domain's 3.0, while the
            // deadline is still reset to 30 s.
            e.empowerMult = Math.max(e.empowerMult, mult);
            // Resistance II, Regeneration II and Speed I, all for 30 s.
            e.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, ticks, 1));
            e.addEffect(new MobEffectInstance(MobEffects.REGENERATION, ticks, 1));
            e.addEffect(new MobEffectInstance(MobEffects.SPEED, ticks, 0));
            // Sets rather than adds absorption, so repeated casts do not stack beyond half the
            // echo's maximum health.
            e.setAbsorptionAmount(e.getMaxHealth() * 0.5f);
            if (n < 8) {
                SummonerFx.ascension(e, ticks);
            }
            n++;
        }
        level.playSound(null, player.blockPosition(), TorvaliaSounds.of(SoundEvents.BEACON_ACTIVATE), SoundSource.PLAYERS, 1.2f, 1.0f);
        Compat.overlay(player, Component.literal("Ascension: " + n + " echoes surge with power (x" + String.format("%.1f", mult) + " damage) for 30 s.").withStyle(ChatFormatting.GOLD));
        return true;
    }

    /** Sovereign's Domain: echoes are untouchable, you shore up, and nearby foes are slowed and weakened. */
    public static boolean sovereignsDomain(ServerPlayer player, ServerLevel level, PlayerData data) {
        // No none guard: with no echoes out, only the foes and the player are affected and nothing
        // is refunded.
        List<EchoEntity> echoes = EchoManager.echoesOf(player);
        int ticks = 300; // 15 s
        long until = level.getGameTime() + ticks;
        int shown = 0;
        for (EchoEntity e : echoes) {
            // Every echo is covered regardless of distance or rider, and the invulnerability
            // deadline shares the empower deadline.
            e.invulnUntil = until;
            e.empowerUntil = until;
            // Raises the multiplier to at least 3.0 without lowering a higher one.
            e.empowerMult = Math.max(e.empowerMult, 3.0);
            e.addEffect(new MobEffectInstance(MobEffects.SPEED, ticks, 1));
            // Same post-increment limit as Rally: only the first eight echoes get the visual.
            if (shown++ < 8) {
                SummonerFx.domainEcho(e, ticks);
            }
        }
        // Foes within 20 blocks get Slowness III and Weakness II; echoes are skipped even if
        // listed.
        for (LivingEntity m : SkillTargeting.enemiesAround(player, level, 20)) {
            if (!EchoManager.isEcho(m)) {
                m.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, 2));
                m.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 1));
            }
        }
        // The caster gets Resistance II and Regeneration II for the same 15 s.
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, ticks, 1));
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, ticks, 1));
        SummonerFx.domain(player, ticks);
        level.playSound(null, player.blockPosition(), TorvaliaSounds.of(SoundEvents.ENDER_DRAGON_GROWL), SoundSource.PLAYERS, 0.8f, 1.5f);
        Compat.overlay(player, Component.literal("SOVEREIGN'S DOMAIN: your echoes are untouchable for 15 s.").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        return true;
    }
}
