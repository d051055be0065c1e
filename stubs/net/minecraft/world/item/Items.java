// Stand-in for Minecraft's Items: the vanilla items the mod names, registered as minecraft:<name> on load.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    /** What empty stacks hold. */
    public static final Item AIR = item("air", new Item.Properties());
    /**
     * This is a plain item in this stub, while vanilla makes it an ArrowItem.
     */
    public static final Item ARROW = item("arrow", new Item.Properties());
    /**
     * This is a plain item here, while vanilla's barrier is a block item.
     */
    public static final Item BARRIER = item("barrier", new Item.Properties());
    /**
     * This stub gives it no food component, so unlike vanilla it cannot be eaten.
     */
    public static final Item BREAD = item("bread", new Item.Properties());
    public static final Item COOKED_BEEF = item("cooked_beef", new Item.Properties());
    public static final Item GOLDEN_CARROT = item("golden_carrot", new Item.Properties());
    public static final Item GOLDEN_APPLE = item("golden_apple", new Item.Properties().rarity(Rarity.RARE));
    public static final Item ENCHANTED_GOLDEN_APPLE =
            item("enchanted_golden_apple", new Item.Properties().rarity(Rarity.EPIC));
    public static final Item EXPERIENCE_BOTTLE =
            item("experience_bottle", new Item.Properties().rarity(Rarity.UNCOMMON));
    /**
     * This is a plain item here, while vanilla's torch places a block.
     */
    public static final Item TORCH = item("torch", new Item.Properties());
    public static final Item PAPER = item("paper", new Item.Properties());
    public static final Item EMERALD = item("emerald", new Item.Properties());
    public static final Item DIAMOND = item("diamond", new Item.Properties());
    public static final Item GOLD_INGOT = item("gold_ingot", new Item.Properties());
    public static final Item IRON_INGOT = item("iron_ingot", new Item.Properties());
    public static final Item NETHERITE_SCRAP = item("netherite_scrap", new Item.Properties().fireResistant());
    /**
     * Only durability is set here, while vanilla armour also has armour attributes and an
     * equippable slot.
     */
    public static final Item IRON_HELMET = item("iron_helmet", new Item.Properties().durability(165));
    public static final Item IRON_CHESTPLATE = item("iron_chestplate", new Item.Properties().durability(240));
    public static final Item IRON_LEGGINGS = item("iron_leggings", new Item.Properties().durability(225));
    public static final Item IRON_BOOTS = item("iron_boots", new Item.Properties().durability(195));
    public static final Item DIAMOND_HELMET = item("diamond_helmet", new Item.Properties().durability(363));
    public static final Item DIAMOND_CHESTPLATE = item("diamond_chestplate", new Item.Properties().durability(528));
    public static final Item DIAMOND_LEGGINGS = item("diamond_leggings", new Item.Properties().durability(495));
    public static final Item DIAMOND_BOOTS = item("diamond_boots", new Item.Properties().durability(429));
    public static final Item NETHERITE_HELMET =
            item("netherite_helmet", new Item.Properties().durability(407).fireResistant());
    public static final Item NETHERITE_CHESTPLATE =
            item("netherite_chestplate", new Item.Properties().durability(592).fireResistant());
    public static final Item NETHERITE_LEGGINGS =
            item("netherite_leggings", new Item.Properties().durability(555).fireResistant());
    public static final Item NETHERITE_BOOTS =
            item("netherite_boots", new Item.Properties().durability(481).fireResistant());

    private Items() {
    }

    /** A bed for a player to sleep in. */
    public static final Item RED_BED = BuiltInRegistries.ITEM.register(Identifier.fromNamespaceAndPath("minecraft", "red_bed"),
            new BlockItem(Blocks.RED_BED, new Item.Properties().setId(ResourceKey.create(Registries.ITEM,
                    Identifier.fromNamespaceAndPath("minecraft", "red_bed"))).useBlockDescriptionPrefix()));

    private static Item item(String name, Item.Properties properties) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        return BuiltInRegistries.ITEM.register(id, new Item(properties.setId(ResourceKey.create(Registries.ITEM, id))));
    }
}
