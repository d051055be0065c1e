// Stand-in for Minecraft's GameRules: the rules' current values (defaults until set).
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

public final class GameRules {
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory", false);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        return values.containsKey(rule) ? (T) values.get(rule) : rule.defaultValue();
    }

    /** Host-facing: changes a rule (e.g. for /gamerule or a test). */
    public <T> void set(GameRule<T> rule, T value) {
        values.put(rule, value);
    }
}
