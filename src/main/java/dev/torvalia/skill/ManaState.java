package dev.torvalia.skill;

import dev.torvalia.data.TorvaliaClass;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.data.Stat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Mana stored on {@link PlayerData#mana}. -1 is the "not yet filled" sentinel;
 * it resolves to the full max on first read.
 */
public final class ManaState {
    private ManaState() {}

    /**
     * Per-player mana snapshot last sent in the HUD sync payload, so ticking
     * only resends the packet when the whole-number display actually changes.
     * Kept outside the data file — it's a transport detail, not state.
     */
    private static final Map<UUID, int[]> LAST_SENT = new HashMap<>();

    /**
     * Regen refills the whole reserve over this many ticks (10 minutes).
     */
    public static final int FULL_REGEN_TICKS = 12000;

    /** Reserve size — scales off the class's source stat. */
    public static int max(PlayerData data) {
        // Rogue and Ranger switch to Agility and Warrior to Strength only when their config flag
        // is on; everyone else, and a disabled flag, falls back to Intellect.
        Stat source = (RogueConfig.agilityMana
                && TorvaliaClass.ROGUE.id().equals(data.classId))
                ? Stat.AGILITY
                : (RangerConfig.agilityMana
                && TorvaliaClass.RANGER.id().equals(data.classId))
                ? Stat.AGILITY
                : (WarriorConfig.strengthMana
                && TorvaliaClass.WARRIOR.id().equals(data.classId))
                ? Stat.STRENGTH
                : Stat.INTELLECT;
        // Example: 10 in the source stat gives 20 + 40 = 60 mana; a zero stat still gives 20.
        return 20 + 4 * data.get(source);
    }

    /** Regen per tick: the full reserve spread over {@link #FULL_REGEN_TICKS}. */
    public static double regenPerTick(PlayerData data) {
        // Example: max 60 regenerates 60 / 12000 = 0.005 per tick, so a full refill takes 12000
        // ticks whatever the max.
        return max(data) / (double) FULL_REGEN_TICKS;
    }

    public static double get(ServerPlayer player) {
        PlayerData data = PlayerDataStore.of(player);
        // The -1 sentinel is replaced by the current max, so a new player starts full.
        if (data.mana == -1) {            // unset — fill it
            data.mana = max(data);
        }
        // The stored value is not rewritten here; only the returned value is capped when the stat,
        // and so the max, has dropped.
        return Math.min(data.mana, max(data)); // clamp if max has dropped
    }

    public static void set(ServerPlayer player, double value) {
        PlayerData data = PlayerDataStore.of(player);
        // Every write is clamped to 0..max, so negative or overflowing amounts never leave the
        // range.
        data.mana = Math.max(0, Math.min(max(data), value));
    }

    public static void add(ServerPlayer player, double amount) {
        set(player, get(player) + amount);
    }

    /**
     * Nothing is deducted when the reserve is short; callers must check the return value.
     */
    public static boolean spend(ServerPlayer player, int cost) {
        double current = get(player);
        if (current < cost) {
            return false;
        }
        set(player, current - cost);
        return true;
    }

    /**
     * Whole-number mana and max when either changed since the last send (or
     * {@code force}), else null — keeps the 5-tick sync loop from sending
     * identical packets.
     */
    public static int[] changedSnapshot(ServerPlayer player, boolean force) {
        // Mana is truncated to a whole number, so fractional regen only triggers a send once the
        // integer part moves.
        int[] now = {(int) get(player), max(PlayerDataStore.of(player))};
        int[] last = LAST_SENT.get(player.getUUID());
        // A first call with no entry, or force, always returns a snapshot and records it.
        if (!force && last != null && last[0] == now[0] && last[1] == now[1]) {
            return null;
        }
        LAST_SENT.put(player.getUUID(), now);
        return now;
    }

    /**
     * Drop the entry on quit so the map does not grow with departed players.
     */
    public static void forget(UUID id) {
        LAST_SENT.remove(id);
    }
}
