package dev.torvalia.skill;

import dev.torvalia.data.Element;
import dev.torvalia.data.TorvaliaClass;
import dev.torvalia.data.PlayerData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** An active ability with a mana cost and a cooldown. */
public record Skill(String id, TorvaliaClass owner, Element element, int minLevel,
                    int manaCost, int cooldownTicks, Effect effect) {

    /** Lang key for the skill name. */
    public String nameKey() {
        // Both keys derive from the id, so renaming a skill id also renames its lang keys.
        return "skill.torvalia." + id;
    }

    /** Lang key for the skill description. */
    public String descriptionKey() {
        return "skill.torvalia." + id + ".desc";
    }

    /**
     * Returning false marks a miss: the caster still pays mana but gets no sound and no
     * proficiency use.
     */
    @FunctionalInterface
    public interface Effect {
        /** Execute server-side; return true if the cast connected with something. */
        boolean cast(ServerPlayer player, ServerLevel level, PlayerData data);
    }
}
