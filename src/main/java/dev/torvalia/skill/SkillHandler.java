/*
 * Runs mana and skill casting on the server. A post-tick loop regenerates every living player's
 * mana, refills it after enough sleep, syncs it to the client every 5 ticks and marks data dirty
 * every 100 ticks. Join, respawn and quit hooks force a sync or clear per-player maps. use()
 * checks the slot and class, the mage cast gap and the mana cost, then spends mana. It plays cast
 * effects, latches the proficiency rank, runs the effect, and trains proficiency only when the
 * cast connects.
 */
package dev.torvalia.skill;

import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.networking.NetworkManager;
import dev.torvalia.compat.Compat;
import dev.torvalia.data.TorvaliaClass;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.data.Progression;
import dev.torvalia.network.ManaSyncPayload;
import dev.torvalia.network.SkillCooldownPayload;
import dev.torvalia.skill.fx.CastFx;
import dev.torvalia.skill.fx.ClassCastFx;
import dev.torvalia.skill.fx.Tasks;
import dev.torvalia.skill.mage.MageConfig;
import dev.torvalia.skill.mage.MageCore;
import dev.torvalia.sound.TorvaliaSounds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Server-side casting. Every skill (spell or attack) casts for mana — the whole
 * reserve regenerates over a fixed span, so sustained attacking is
 * mana-limited and a full reserve is a burst, not a fight.
 */
public final class SkillHandler {
    private SkillHandler() {}

    /** Tick at which each skill's cooldown ends. */
    private static final Map<UUID,
            Map<String, Integer>> COOLDOWN_END = new HashMap<>();

    /** Per-player tick of the last mage cast — gated by MageConfig.castGapTicks. */
    private static final Map<UUID, Integer> LAST_CAST = new HashMap<>();

    public static void init() {
        // Regen is added every tick. With max 100 that is 100/12000 per tick, so an empty reserve
        // fills in 12000 ticks.
        TickEvent.SERVER_POST.register(server -> {
            int tick = server.getTickCount();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (!player.isAlive()) {
                    continue;
                }
                PlayerData data = PlayerDataStore.of(player);
                ManaState.add(player, ManaState.regenPerTick(data));
                // A player who has slept long enough is refilled once. After that the
                // less-than-max check fails, so the overlay is not repeated.
                if (player.isSleepingLongEnough()
                        && ManaState.get(player) < ManaState.max(data)) {
                    ManaState.set(player, ManaState.max(data));
                    sendMana(player, true);
                    Compat.overlay(player, Component.literal(
                            "You wake with your mana restored."));
                }
                // A non-forced send only reaches the client when the whole-number mana or max has
                // changed since the last packet.
                if (tick % 5 == 0) {
                    sendMana(player, false);
                }
                // Regen changes the mana field without marking it dirty, so it is flagged for
                // saving every 100 ticks.
                if (tick % 100 == 0) {
                    PlayerDataStore.markDirty(player);
                }
            }
        });
        PlayerEvent.PLAYER_JOIN.register(player -> sendMana(player, true));
        PlayerEvent.PLAYER_RESPAWN.register((player, conqueredEnd, reason) -> {
            sendMana(player, true);
            // Two ticks after respawning, heal the player to full.
            UUID id = player.getUUID();
            // The heal waits 2 ticks and looks the player up again by UUID. The respawned entity
            // may not be the same object, and it may have left or died by then.
            Tasks.after(2, server -> {
                ServerPlayer back = Tasks.playerOf(server, id);
                if (back != null && back.isAlive()) {
                    back.addEffect(new MobEffectInstance(
                            MobEffects.INSTANT_HEALTH, 40, 20));
                    back.setHealth(back.getMaxHealth());
                }
            });
        });
        // Removes all per-player transient state, so a player who rejoins starts with a fresh
        // forced sync, no cooldowns, no cast gap and no latched rank.
        PlayerEvent.PLAYER_QUIT.register(player -> {
            PlayerDataStore.markDirty(player);
            ManaState.forget(player.getUUID());
            COOLDOWN_END.remove(player.getUUID());
            LAST_CAST.remove(player.getUUID());
            Proficiency.forget(player.getUUID());
        });
    }

    /** Shave ticks off every running cooldown. */
    public static void reduceCooldowns(ServerPlayer player, int ticks) {
        // A player with no cooldown map has nothing to shorten.
        Map<String, Integer> map = COOLDOWN_END.get(player.getUUID());
        if (map == null) {
            return;
        }
        int now = player.level().getServer().getTickCount();
        for (Map.Entry<String, Integer> e : map.entrySet()) {
            // Only cooldowns still running are shortened, and never past now. For example, an end
            // of 1100 at now 1000 with 150 ticks becomes 1000, so the client is sent 0 remaining.
            if (e.getValue() > now) {
                e.setValue(Math.max(now, e.getValue() - ticks));
                NetworkManager.sendToPlayer(player,
                        new SkillCooldownPayload(
                                e.getKey(), e.getValue() - now));
            }
        }
    }

    public static void sendMana(ServerPlayer player, boolean force) {
        int[] snap = ManaState.changedSnapshot(player, force);
        if (snap != null) {
            NetworkManager.sendToPlayer(player,
                    new ManaSyncPayload(snap[0], snap[1]));
        }
    }

    /** Casts the skill at the given slot of the player's available skills. Every skill costs mana. */
    public static void use(ServerPlayer player, int slot) {
        PlayerData data = PlayerDataStore.of(player);
        List<Skill> skills = Skills.available(
                data.classId, data.elements, data.picks, data.level);
        // The slot indexes the list of currently available skills. Slots out of range and dead
        // players are ignored.
        if (slot < 0 || slot >= skills.size() || !player.isAlive()) {
            return;
        }
        Skill skill = skills.get(slot);
        if (!WarriorSkills.canUse(player, skill)) {
            return;
        }
        boolean mage = TorvaliaClass.MAGE.id().equals(data.classId);
        int now = player.level().getServer().getTickCount();
        if (mage) { // cast time — higher rank shortens the gap between casts
            Integer last = LAST_CAST.get(player.getUUID());
            // The gap shrinks by 4% per rank above I. A 20-tick gap at rank VI becomes round(20 ×
            // 0.8) = 16 ticks.
            if (last != null && now - last < Proficiency.castTime(MageConfig.castGapTicks,
                    data.uses.getOrDefault(skill.id(), 0))) {
                Compat.overlay(player, Component.literal("Your magic is still settling."));
                return;
            }
        }
        // Skill proficiency discounts the mana cost as the rank climbs.
        int cost = Proficiency.cost(skill.manaCost(), data.uses.getOrDefault(skill.id(), 0));
        // Spend fails without touching mana when the reserve is below the discounted cost. For
        // example, base 20 with 50 uses is rank III, which gives round(20 × 0.94) = 19.
        if (!ManaState.spend(player, cost)) {
            Compat.overlay(player, Component.translatable("skill.torvalia.not_enough_mana"));
            return;
        }
        // Forced, so the HUD shows the spent mana right away.
        sendMana(player, true);
        if (mage) {
            // The gap timer starts only after mana is actually spent, so a rejected cast does not
            // delay the next one.
            LAST_CAST.put(player.getUUID(), now);
            MageCore.strain(player);
            // Elemental cast burst only for skills below level 100.
            if (skill.element() != null && skill.minLevel() < 100) {
                CastFx.cast(player, skill.element());
            }
        } else {
            ClassCastFx.cast(player, skill);
        }
        // Must run before the effect, so that damage and duration scaling inside the effect read
        // this skill's rank rather than an older or expired latch.
        Proficiency.begin(player, skill.id(), data); // latch the rank for this cast's power
        boolean connected = skill.effect().cast(player, player.level(), data);
        // Every connected cast is heard; a miss stays silent.
        SoundEvent signature = TorvaliaSounds.skill(skill.id());
        if (signature != null && connected) {
            player.level().playSound(null, player.blockPosition(), signature,
                    SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        // A miss still costs mana but adds no use.
        if (!connected) {
            Compat.overlay(player, Component.translatable("skill.torvalia.no_target"));
        } else {
            // addUse returns 0 unless this use crossed a rank threshold. Uses 10, 30 and 60 reach
            // ranks II, III and IV.
            int ranked = Proficiency.addUse(data, skill.id()); // only connected casts train
            if (ranked > 0) {
                Compat.overlay(player, Component.translatable("skill.torvalia.rank_up",
                        Component.translatable(skill.nameKey()), ranked));
                Progression.refresh(player);
            }
        }
        // Saved whether or not the cast connected, because mana was spent either way.
        PlayerDataStore.markDirty(player);
    }
}
