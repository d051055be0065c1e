/*
 * Runs the server-side progression flow: choosing a class, element or spell, spending stats,
 * resetting, and earning xp from kills. Each action loads the profile through PlayerDataStore.of,
 * edits it in place, then calls save, which marks the store dirty and calls refresh; refresh
 * resolves spell picks, applies stat effects to the player and sends the whole profile in a
 * SyncDataPayload. Menus open by sending a payload: awakening while no class is set, element
 * choice for a Mage with no elements, and spell choice whenever SpellPicks.resolve returns
 * options. init hooks player join, respawn and living-entity death.
 */
package dev.torvalia.data;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.networking.NetworkManager;
import dev.torvalia.network.OpenAwakeningPayload;
import dev.torvalia.network.OpenElementPayload;
import dev.torvalia.network.OpenSpellPickPayload;
import dev.torvalia.network.SyncDataPayload;
import dev.torvalia.skill.MagicConfig;
import dev.torvalia.skill.Skill;
import dev.torvalia.skill.SpellPicks;
import dev.torvalia.sound.TorvaliaSounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;

/**
 * Server-side progression flow: picking a class or element, spending stats,
 * gaining levels, and opening the right menu for a player's profile.
 */
public final class Progression {
    private Progression() {
    }

    public static void init() {
        PlayerEvent.PLAYER_JOIN.register(player -> {
            // Refresh runs first, so the client holds current data before any menu opens.
            refresh(player);
            openAwakeningIfNeeded(player);
            openSpellPickIfNeeded(player);
        });
        // On respawn, refresh applies the stat effects to the player again and re-syncs the
        // profile.
        PlayerEvent.PLAYER_RESPAWN.register((player, endConquered, removalReason) -> refresh(player));
        EntityEvent.LIVING_DEATH.register((entity, source) -> {
            if (entity instanceof Enemy) {
                Entity attacker = source.getEntity();
                if (attacker instanceof ServerPlayer player) {
                    // Xp is half the victim's max health, truncated, with a minimum of 1: 20 max
                    // health gives 10, and 1 max health gives 1 rather than 0. Only kills of Enemy
                    // entities credited to a player count.
                    giveXp(player, Math.max(1, (int) (entity.getMaxHealth() / 2f)));
                }
            }
            return EventResult.pass();
        });
    }

    public static void chooseClass(ServerPlayer player, String classId) {
        PlayerData data = PlayerDataStore.of(player);
        TorvaliaClass chosen = TorvaliaClass.byId(classId);
        // A class can only be chosen while none is set; resetClass clears it.
        if (chosen == null || !data.classId.isEmpty()) {
            player.sendSystemMessage(Component.literal("[Torvalia] You cannot choose a class right now."));
            return;
        }
        data.classId = chosen.id();
        for (Stat s : Stat.values()) {
            // Class bonuses are added on top of the current stat values.
            data.stats[s.ordinal()] += chosen.bonus(s);
        }
        save(player, data);
        player.sendSystemMessage(Component.literal("[Torvalia] You awakened as a ")
                .append(Component.translatable(chosen.nameKey())).append("."));
        // A Mage goes straight on to the element menu.
        if (chosen == TorvaliaClass.MAGE) {
            NetworkManager.sendToPlayer(player, new OpenElementPayload());
        }
    }

    /**
     * A player must be a Mage without elements; the first pick is free and may
     * roll extra elements.
     */
    public static void chooseElement(ServerPlayer player, String elementId) {
        PlayerData data = PlayerDataStore.of(player);
        Element chosen = Element.byId(elementId);
        // The element menu only works once, for a Mage with no elements yet.
        if (chosen == null || !TorvaliaClass.MAGE.id().equals(data.classId) || !data.elements.isEmpty()) {
            player.sendSystemMessage(Component.literal("[Torvalia] You cannot choose an element right now."));
            return;
        }

        data.elements.add(chosen.id());
        player.sendSystemMessage(Component.literal("[Torvalia] Your primary affinity is ")
                .append(Component.translatable(chosen.nameKey())).append("."));

        List<Element> remaining = new ArrayList<>(List.of(Element.values()));
        remaining.remove(chosen);
        double chance = MagicConfig.secondElementChance;
        // Extra elements are rolled one at a time: the first extra uses secondElementChance and
        // each later one uses thirdElementChance. The loop stops at the first failed roll, or
        // after all six other elements are taken.
        while (!remaining.isEmpty() && player.getRandom().nextDouble() < chance) {
            Element extra = remaining.remove(player.getRandom().nextInt(remaining.size()));
            data.elements.add(extra.id());
            player.sendSystemMessage(Component.literal("[Torvalia] Rare awakening! You also gained ")
                    .append(Component.translatable(extra.nameKey()))
                    .append(" magic.").withStyle(ChatFormatting.LIGHT_PURPLE));
            chance = MagicConfig.thirdElementChance; // every later extra uses the third-element chance
        }
        save(player, data);
        // The new elements may unlock spell choices, so the spell menu is offered straight away.
        openSpellPickIfNeeded(player);
    }

    public static boolean spendStat(ServerPlayer player, String statId, int points) {
        Stat stat = Stat.byId(statId);
        PlayerData data = PlayerDataStore.of(player);
        // An unknown stat id or a rejected spend returns false without saving.
        if (stat == null || !data.spend(stat, points)) return false;
        save(player, data);
        return true;
    }

    /** Wipe the player's class, elements, claimed spells, and stats, then re-open the
     *  awakening menu; the stat points of their current level are given back. */
    public static void resetClass(ServerPlayer player) {
        PlayerData data = PlayerDataStore.of(player);
        data.classId = "";
        data.elements.clear();
        data.picks.clear();
        Arrays.fill(data.stats, 5);
        // Stats go back to 5, which also removes class bonuses, and the free points become those
        // earned by the current level: level 10 gets 27.
        data.statPoints = (data.level - 1) * PlayerData.STAT_POINTS_PER_LEVEL;
        save(player, data);
        // With the class now empty, this always opens the awakening menu.
        openAwakeningIfNeeded(player);
    }

    public static void openAwakeningIfNeeded(ServerPlayer player) {
        PlayerData data = PlayerDataStore.of(player);
        if (data.classId.isEmpty()) {
            NetworkManager.sendToPlayer(player, new OpenAwakeningPayload());
        } else if (TorvaliaClass.MAGE.id().equals(data.classId) && data.elements.isEmpty()) {
            NetworkManager.sendToPlayer(player, new OpenElementPayload());
        }
    }

    public static void giveXp(ServerPlayer player, int amount) {
        PlayerData data = PlayerDataStore.of(player);
        // addXp returns the number of levels crossed, which sizes the message: two levels reports
        // +6 stat points.
        int gained = data.addXp(amount);
        if (gained > 0) {
            player.sendSystemMessage(Component.literal("[Torvalia] Level up! You are now level " + data.level
                    + " (+" + gained * PlayerData.STAT_POINTS_PER_LEVEL + " stat points)"));
            player.level().playSound(null, player.blockPosition(),
                    TorvaliaSounds.of(SoundEvents.PLAYER_LEVELUP), SoundSource.PLAYERS, 1f, 1f);
        }
        // Saved even when no level is gained, so the client still sees the new xp.
        save(player, data);
        // A new level may unlock spell choices.
        if (gained > 0) openSpellPickIfNeeded(player);
    }

    /** Persist edits made to a {@link PlayerData} profile. */
    public static void save(ServerPlayer player, PlayerData data) {
        // Only flags the store for the next timed flush; nothing is written to disk here.
        PlayerDataStore.markDirty(player);
        refresh(player);
    }

    /** Offer pending spell choices, if any. */
    public static void openSpellPickIfNeeded(ServerPlayer player) {
        PlayerData data = PlayerDataStore.of(player);
        List<Skill> open = SpellPicks.resolve(data);
        if (open.isEmpty()) return;
        List<String> ids = new ArrayList<>();
        for (Skill s : open) ids.add(s.id());
        NetworkManager.sendToPlayer(player, new OpenSpellPickPayload(ids));
    }

    public static void chooseSpell(ServerPlayer player, String skillId) {
        PlayerData data = PlayerDataStore.of(player);
        // When the choice is refused, nothing is saved or re-synced.
        if (!SpellPicks.choose(data, skillId)) {
            player.sendSystemMessage(Component.literal("[Torvalia] That spell is not on offer."));
            return;
        }
        save(player, data);
        // Offering again lets further pending choices appear one after another until none are
        // left.
        openSpellPickIfNeeded(player);
    }

    /** Re-sync modifiers and data to the client after any change. */
    public static void refresh(ServerPlayer player) {
        PlayerData data = PlayerDataStore.of(player);
        // Keep the spell picks in step whenever any progression changes.
        SpellPicks.resolve(data);
        // Stat effects are reapplied on every refresh, after the spell picks are resolved, so the
        // player always reflects the saved stats.
        StatEffects.apply(player, data);
        NetworkManager.sendToPlayer(player, SyncDataPayload.of(data));
    }

}
