/*
 * Keeps each player's stamina, posture, stagger, invulnerability window and dodge cooldown in a
 * map keyed by UUID, and mirrors them to the client as a five-number status payload plus a
 * one-shot dodge cooldown. init wires server events: every post-tick regenerates stamina and
 * bleeds posture off, join and respawn push a full status, and respawn and quit drop the entry so
 * it is rebuilt lazily with full stamina. dodge spends stamina and opens i-frames; onHurt then
 * cancels entity-sourced hits inside that window, and the first such hit pays off as a perfect
 * dodge. onHurt also cancels direct hits from mobs carrying TelegraphGoal unless that mob is
 * mid-strike. All timing compares against the server tick count.
 */
package dev.torvalia.combat;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.networking.NetworkManager;
import dev.torvalia.compat.Compat;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.data.Stat;
import dev.torvalia.network.PlayerStatusPayload;
import dev.torvalia.skill.SkillHandler;
import dev.torvalia.sound.TorvaliaSounds;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Tracks stamina/posture, runs the dodge, and cancels hits that land during i-frames. */
public final class PlayerCombat {

    /**
     * The Until, ReadyAt and last...Tick fields hold absolute server tick numbers, so a value at
     * or below the current tick means the window has passed.
     */
    private static final class Info {
        double stamina = -1;       // -1 = not initialised yet
        int lastSpendTick;
        double posture;
        int lastPostureTick;
        int staggeredUntil;
        int iframeUntil;
        int dodgeReadyAt;
        boolean perfectDone;       // the pending dodge has already paid off
        /**
         * A nonzero value forces the next send even when nothing else changed, and send resets it
         * to 0, so the client receives each cooldown once.
         */
        int dodgeCooldownToSend;   // dodge cooldown to push to the client this tick
        /**
         * Starts null, and Arrays.equals with null is false, so the first send always goes out.
         */
        int[] lastSent;            // last status payload sent
    }

    private static final Map<UUID, Info> INFO = new HashMap<>();

    private PlayerCombat() {
    }

    public static void init() {
        EntityEvent.LIVING_HURT.register(PlayerCombat::onHurt);
        TickEvent.SERVER_POST.register(server -> {
            int now = server.getTickCount();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player.isAlive()) {
                    tick(player, now);
                }
            }
        });
        // info(player) creates the entry with full stamina before the first payload is built.
        PlayerEvent.PLAYER_JOIN.register(player -> send(player, info(player), true));
        PlayerEvent.PLAYER_RESPAWN.register((player, wonGame, reason) -> {
            // Dropping the entry resets stamina to max and clears posture, stagger, i-frames and
            // dodge cooldown for the new life.
            INFO.remove(player.getUUID());
            send(player, info(player), true);
        });
        PlayerEvent.PLAYER_QUIT.register(player -> INFO.remove(player.getUUID()));

        // Mobs with a melee goal get a windup; mobs without one are left alone.
        EntityEvent.ADD.register((entity, level) -> {
            TelegraphGoal.install(entity, level);
            return EventResult.pass();
        });
    }

    // ---- access ----

    private static Info info(ServerPlayer player) {
        Info info = INFO.computeIfAbsent(player.getUUID(), u -> new Info());
        // The -1 sentinel is replaced by the current max on first access, so a fresh entry starts
        // full.
        if (info.stamina < 0) {
            info.stamina = maxStamina(player);
        }
        return info;
    }

    public static int maxStamina(ServerPlayer player) {
        PlayerData data = PlayerDataStore.of(player);
        // Example: agility 5 and vitality 10 give 40 + 15 + 20 = 75.
        return 40 + 3 * data.get(Stat.AGILITY) + 2 * data.get(Stat.VITALITY);
    }

    public static double stamina(ServerPlayer player) {
        return info(player).stamina;
    }

    public static void setStamina(ServerPlayer player, double value) {
        Info info = info(player);
        // Clamped into 0..max; with max 75, a value of 90 stores 75 and -5 stores 0.
        info.stamina = Math.max(0, Math.min(maxStamina(player), value));
        send(player, info, true);
    }

    public static void spendStamina(ServerPlayer player, double amount) {
        Info info = info(player);
        // Floors at 0 but does not cap; recording the tick delays regeneration just as a dodge
        // does.
        info.stamina = Math.max(0, info.stamina - amount);
        info.lastSpendTick = player.level().getServer().getTickCount();
        send(player, info, true);
    }

    public static boolean isStaggered(ServerPlayer player) {
        return info(player).staggeredUntil > player.level().getServer().getTickCount();
    }

    public static void grantIFrames(ServerPlayer player, int ticks) {
        Info info = info(player);
        // Math.max keeps a shorter grant from cutting an open window short; setting perfectDone
        // means hits in these frames are cancelled without the perfect-dodge reward.
        info.iframeUntil = Math.max(info.iframeUntil,
                player.level().getServer().getTickCount() + ticks);
        info.perfectDone = true;
    }

    // ---- tick ----

    private static void tick(ServerPlayer player, int now) {
        Info info = info(player);
        double max = maxStamina(player);

        // Stamina regenerates after a spend-free pause.
        if (now - info.lastSpendTick > CombatConfig.staminaRegenDelay && info.stamina < max) {
            info.stamina = Math.min(max, info.stamina + CombatConfig.staminaRegenPerTick);
        }
        // Trims stored stamina when max has dropped below it, for example after a stat change.
        if (info.stamina > max) {
            info.stamina = max;
        }

        // Posture bleeds off once the player has gone quiet.
        if (now - info.lastPostureTick - CombatConfig.playerPostureRecoveryDelay > 0 && info.posture > 0) {
            info.posture = Math.max(0, info.posture - CombatConfig.playerPostureRecoveryPerTick);
        }

        // Unforced sends every fourth tick go out only when the truncated values changed.
        if (now % 4 == 0) {
            send(player, info, false);
        }
    }

    private static void send(ServerPlayer player, Info info, boolean force) {
        int now = player.level().getServer().getTickCount();
        // Stamina and posture are truncated to int, so fractional regeneration triggers a send
        // only when the whole part changes.
        int[] current = {
                (int) info.stamina, maxStamina(player),
                (int) info.posture, (int) CombatConfig.playerPostureMax,
                info.staggeredUntil > now ? 1 : 0
        };
        if (force || info.dodgeCooldownToSend != 0 || !Arrays.equals(current, info.lastSent)) {
            info.lastSent = current;
            NetworkManager.sendToPlayer(player, new PlayerStatusPayload(
                    current[0], current[1], current[2], current[3], current[4] == 1,
                    info.dodgeCooldownToSend));
            info.dodgeCooldownToSend = 0;
        }
    }

    // ---- dodge ----

    /** Rolls the player. A direction keyed sideways sidesteps; no key means a quick backstep. */
    public static void dodge(ServerPlayer player, int forward, int strafe) {
        if (!player.isAlive() || player.isSpectator()) {
            return;
        }
        Info info = info(player);
        int now = player.level().getServer().getTickCount();
        // Still cooling down: the request is dropped without any feedback.
        if (now < info.dodgeReadyAt) {
            return;
        }
        if (info.staggeredUntil > now) {
            Compat.overlay(player, Component.translatable("combat.torvalia.staggered")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        if (info.stamina < CombatConfig.dodgeCost) {
            Compat.overlay(player, Component.translatable("combat.torvalia.no_stamina")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        // Spent directly rather than through spendStamina so the dodge makes only the one forced
        // send at the end.
        info.stamina -= CombatConfig.dodgeCost;
        info.lastSpendTick = now;
        info.iframeUntil = now + CombatConfig.iframeTicks;
        info.perfectDone = false;
        info.dodgeReadyAt = now + CombatConfig.dodgeCooldownTicks;
        info.dodgeCooldownToSend = CombatConfig.dodgeCooldownTicks;

        if (forward == 0 && strafe == 0) {
            forward = -1; // no key held: roll backwards
        }
        // Yaw 0 gives look (0,0,1) and right (-1,0,0); dir is forward times look plus strafe times
        // right.
        double yaw = Math.toRadians(player.getYRot());
        Vec3 look = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        Vec3 dir = look.scale(forward).add(right.scale(strafe));
        if (dir.lengthSqr() < 1.0e-4) {
            dir = look.scale(-1);
        }
        // Normalising keeps diagonals at the same speed: forward 1 and strafe 1 give length √2
        // before this step and 1 after it.
        dir = dir.normalize();

        // On the ground a small 0.12 upward component is applied; in the air the current vertical
        // speed is kept.
        player.setDeltaMovement(dir.x * CombatConfig.dodgeSpeed,
                player.onGround() ? 0.12 : player.getDeltaMovement().y, dir.z * CombatConfig.dodgeSpeed);
        // Changing velocity on the server alone does not move a client-controlled player, so the
        // motion packet applies it on the client.
        player.connection.send(new ClientboundSetEntityMotionPacket(player));

        ServerLevel level = player.level();
        level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 0.2, player.getZ(),
                8, 0.25, 0.05, 0.25, 0.02);
        level.playSound(null, player.blockPosition(),
                TorvaliaSounds.of(SoundEvents.PLAYER_ATTACK_SWEEP), SoundSource.PLAYERS, 0.5f, 1.9f);

        send(player, info, true);
    }

    // ---- posture ----

    /** Adds posture. At max the player is staggered and their posture resets. */
    public static void addPosture(ServerPlayer player, double amount) {
        Info info = info(player);
        int now = player.level().getServer().getTickCount();
        if (info.staggeredUntil > now) {
            // No posture is gained while staggered, so a stun cannot be refreshed by further hits.
            return; // already staggered, cannot be staggered again mid-stun
        }
        info.posture += amount;
        info.lastPostureTick = now;
        // Example: max 100, posture 90 plus 15 gives 105, which resets to 0; the overflow is
        // discarded rather than carried over.
        if (info.posture >= CombatConfig.playerPostureMax) {
            info.posture = 0;
            info.staggeredUntil = now + CombatConfig.playerStaggerTicks;
            // Amplifier 3 is Slowness IV, lasting exactly as long as the stagger window.
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,
                    CombatConfig.playerStaggerTicks, 3));

            ServerLevel level = player.level();
            level.sendParticles(ParticleTypes.CRIT, player.getX(), player.getY(0.8), player.getZ(),
                    16, 0.3, 0.3, 0.3, 0.2);
            level.playSound(null, player.blockPosition(),
                    TorvaliaSounds.of(SoundEvents.ANVIL_LAND), SoundSource.PLAYERS, 0.5f, 1.4f);
            Compat.overlay(player, Component.translatable("combat.torvalia.posture_broken")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        }
        send(player, info, true);
    }

    // ---- intercept ----

    private static EventResult onHurt(LivingEntity entity, DamageSource source, float amount) {
        // Zero damage, non-player victims and non-server levels are left to vanilla handling.
        if (amount <= 0 || !(entity instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
            return EventResult.pass();
        }
        // Damage tagged as bypassing invulnerability is never cancelled, neither by telegraph
        // rules nor by i-frames.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return EventResult.pass();
        }

        // Telegraph: a mob carrying the windup goal may only hurt the player during its own strike.
        if (CombatConfig.telegraphEnabled
                && source.getEntity() instanceof Mob attacker
                && source.getDirectEntity() == attacker
                && TelegraphGoal.hasGoal(attacker)
                && !TelegraphGoal.isStriking(attacker)) {
            // Only direct hits count: a projectile is its own direct entity, so a shot from such a
            // mob does not match here.
            return EventResult.interruptFalse();
        }

        Info info = info(player);
        int now = level.getServer().getTickCount();
        // True for any damage with a causing or direct entity, projectiles included; sources with
        // neither, such as falling, pass through i-frames.
        boolean melee = source.getEntity() != null || source.getDirectEntity() != null;

        // Hits from an entity are cancelled while i-frames are open; the first one pays off as a perfect dodge.
        if (melee && info.iframeUntil > now) {
            if (!info.perfectDone) {
                info.perfectDone = true;
                perfectDodge(player, info, level);
            }
            // Every entity hit inside the window is cancelled, including later ones after the
            // perfect dodge has already fired.
            return EventResult.interruptFalse();
        }

        return EventResult.pass();
    }

    private static void perfectDodge(ServerPlayer player, Info info, ServerLevel level) {
        // The refund is capped at max stamina.
        info.stamina = Math.min(maxStamina(player), info.stamina + CombatConfig.perfectDodgeRefund);
        // Zero is below any tick count, so the next dodge is available at once.
        info.dodgeReadyAt = 0;
        SkillHandler.reduceCooldowns(player, CombatConfig.perfectDodgeCooldownCut);

        level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY(0.6), player.getZ(),
                14, 0.3, 0.4, 0.3, 0.05);
        level.playSound(null, player.blockPosition(),
                TorvaliaSounds.of(SoundEvents.AMETHYST_BLOCK_CHIME), SoundSource.PLAYERS, 1.0f, 1.6f);
        Compat.overlay(player, Component.translatable("combat.torvalia.perfect_dodge")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
        send(player, info, true);
    }
}
