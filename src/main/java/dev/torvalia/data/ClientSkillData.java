package dev.torvalia.data;

import dev.torvalia.network.ManaSyncPayload;
import dev.torvalia.network.SkillCooldownPayload;

import java.util.HashMap;
import java.util.Map;

/**
 * Client copy of the mage mana pool and skill cooldowns, written by the sync packets and
 * by {@link dev.torvalia.network.SkillCooldownPayload}.
 */
public final class ClientSkillData {
    public static int mana;
    public static int maxMana = 40;

    /** skillId -> {startMs, durationMs} so the HUD can render a draining overlay. */
    private static final Map<String, long[]> COOLDOWNS = new HashMap<>();

    private ClientSkillData() {
    }

    public static void update(ManaSyncPayload p) {
        mana = p.mana();
        // At least 1, so mana fraction never divides by zero.
        maxMana = Math.max(1, p.max());
    }

    public static void update(SkillCooldownPayload p) {
        long now = System.currentTimeMillis();
        // The entry is overwritten for a skill already cooling down, restarting its overlay.
        COOLDOWNS.put(p.skillId(), new long[]{now, p.ticks() * 50L});
    }

}
