package dev.torvalia.data;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Stat points → vanilla attribute modifiers: strength hits harder, agility
 * runs and attacks faster, vitality adds health, luck adds luck, and rogues
 * jump higher and soften their falls.
 *
 * Each call sets every modifier from the current numbers; a modifier whose
 * amount is zero is removed.
 */
public final class StatEffects {
    private StatEffects() {
    }

    /**
     * Safe to call repeatedly: modifiers are keyed by fixed ids, so each call replaces the
     * previous amounts. A stat at 8 gives strength damage (8 - 5) * 0.15 = 0.45.
     */
    public static void apply(ServerPlayer player, PlayerData data) {
        set(player, Attributes.ATTACK_DAMAGE, "strength_damage",
                bonus(data, Stat.STRENGTH) * 0.15, Operation.ADD_VALUE);
        set(player, Attributes.MOVEMENT_SPEED, "agility_speed",
                bonus(data, Stat.AGILITY) * 0.004, Operation.ADD_MULTIPLIED_BASE);
        set(player, Attributes.ATTACK_SPEED, "agility_attack_speed",
                bonus(data, Stat.AGILITY) * 0.02, Operation.ADD_VALUE);
        set(player, Attributes.MAX_HEALTH, "vitality_health",
                bonus(data, Stat.VITALITY) * 1.0, Operation.ADD_VALUE);
        set(player, Attributes.LUCK, "luck_luck",
                bonus(data, Stat.LUCK) * 0.25, Operation.ADD_VALUE);

        // Only the rogue class gets the jump and fall bonuses; any other class id sets both
        // amounts to zero, which removes them.
        boolean rogue = TorvaliaClass.ROGUE.id().equals(data.classId);
        set(player, Attributes.JUMP_STRENGTH, "rogue_jump",
                rogue ? 0.25 : 0.0, Operation.ADD_MULTIPLIED_BASE);
        set(player, Attributes.SAFE_FALL_DISTANCE, "rogue_fall",
                rogue ? 3.0 : 0.0, Operation.ADD_VALUE);

        // A lower maximum can leave current health above it; clamp it down.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /**
     * Negative when a stat sits below the base value, so the modifiers can then lower the
     * attribute instead of raising it.
     */
    private static int bonus(PlayerData data, Stat stat) {
        return data.get(stat) - Stat.BASE_VALUE;
    }

    private static void set(ServerPlayer player, Holder<Attribute> attribute,
                            String key, double amount, Operation op) {
        AttributeInstance instance = player.getAttribute(attribute);
        // Players without this attribute are skipped silently.
        if (instance == null) {
            return;
        }
        Identifier id = Identifier.fromNamespaceAndPath("torvalia", key);
        // Zero means no bonus, so the modifier is dropped instead of kept with an amount of zero.
        if (amount == 0.0) {
            instance.removeModifier(id);
        } else {
            instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, op));
        }
    }
}
