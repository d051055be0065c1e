/*
 * Queues every trade-layer item on one deferred item register: the Gate Shard currency, one tome
 * per Stat, and the echo shard, mana potion, info scroll and respec token. Each entry is a
 * supplier that builds its item later with the shared creative tab and its own rarity and stack
 * size, stamping it with a ResourceKey from key(). Calling init() hands the queued entries to the
 * platform registry.
 */
package dev.torvalia.trade;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.torvalia.data.Stat;
import dev.torvalia.registry.TorvaliaRegistries;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

/** Trade-layer items. Tomes are one item per stat. */
public final class TradeItems {

    /**
     * Every item here goes in the "torvalia" namespace; key() must use the same one or setId and
     * the registry name disagree.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create("torvalia", Registries.ITEM);

    /** Gate Shard currency. */
    public static final RegistrySupplier<Item> GATE_SHARD = ITEMS.register("gate_shard", () -> new Item(
            new Item.Properties().arch$tab(TorvaliaRegistries.MAIN_TAB)
                    .rarity(net.minecraft.world.item.Rarity.UNCOMMON)
                    .setId(key("gate_shard"))));

    /** 1 use: +1 to that stat, hard-capped at {@link TradeConfig#maxTomesPerStat} per stat. */
    public static final Map<Stat, RegistrySupplier<Item>> TOMES = new EnumMap<>(Stat.class);

    static {
        // Registers one TomeItem per Stat value under "tome_of_" plus the stat id, and keeps each
        // supplier in TOMES so it can be looked up by stat.
        for (Stat s : Stat.values()) {
            final Stat stat = s;
            String id = "tome_of_" + stat.id();
            // The lambda runs only when the registry builds the item, so it captures this
            // iteration's stat and id.
            TOMES.put(stat, ITEMS.register(id, () -> new TomeItem(stat,
                    new Item.Properties().arch$tab(TorvaliaRegistries.MAIN_TAB)
                            .stacksTo(16).rarity(net.minecraft.world.item.Rarity.RARE)
                            .setId(key(id)))));
        }
    }

    public static final RegistrySupplier<Item> ECHO_SHARD = ITEMS.register("echo_shard", () -> new dev.torvalia.echo.EchoShardItem(
            new Item.Properties().arch$tab(TorvaliaRegistries.MAIN_TAB)
                    .stacksTo(16).rarity(net.minecraft.world.item.Rarity.RARE)
                    .setId(key("echo_shard"))));

    public static final RegistrySupplier<Item> MANA_POTION = ITEMS.register("mana_potion", () -> new dev.torvalia.skill.ManaPotionItem(
            new Item.Properties().arch$tab(TorvaliaRegistries.MAIN_TAB)
                    .stacksTo(16).rarity(net.minecraft.world.item.Rarity.UNCOMMON)
                    .setId(key("mana_potion"))));

    public static final RegistrySupplier<Item> INFO_SCROLL = ITEMS.register("info_scroll", () -> new InfoScrollItem(
            new Item.Properties().arch$tab(TorvaliaRegistries.MAIN_TAB)
                    .stacksTo(16).setId(key("info_scroll"))));

    /** Full stat respec (refunds 1:1; class bonus + tomes stay allocated). */
    public static final RegistrySupplier<Item> RESPEC_TOKEN = ITEMS.register("respec_token", () -> new RespecTokenItem(
            new Item.Properties().arch$tab(TorvaliaRegistries.MAIN_TAB)
                    .stacksTo(16).rarity(net.minecraft.world.item.Rarity.EPIC)
                    .setId(key("respec_token"))));

    private TradeItems() {
    }

    /**
     * Calling this static method first runs the class's static initialisation, so every field and
     * the tome loop have queued their entries before register() runs.
     */
    public static void init() {
        ITEMS.register();
    }

    /**
     * Uses the same "torvalia" namespace as ITEMS, so each item's setId key matches the name it is
     * registered under; for example, "respec_token" becomes torvalia:respec_token.
     */
    private static ResourceKey<Item> key(String id) {
        return ResourceKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("torvalia", id));
    }
}
