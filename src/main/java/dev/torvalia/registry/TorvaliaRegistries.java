package dev.torvalia.registry;

import dev.architectury.registry.CreativeTabRegistry;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Architectury deferred registries for the mod's creative tab and items.
 * {@link #init()} registers them.
 */
public final class TorvaliaRegistries {
    /**
     * Holds only static registries and is never instantiated.
     */
    private TorvaliaRegistries() {}

    /** Creative tab registry. */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create("torvalia", Registries.CREATIVE_MODE_TAB);

    /** Item registry. */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create("torvalia", Registries.ITEM);

    /** Our primary creative tab. */
    public static final RegistrySupplier<CreativeModeTab> MAIN_TAB =
            TABS.register("main", () -> CreativeTabRegistry.create(
                    Component.translatable("itemGroup.torvalia.main"),
                    // qualified: the field is declared further down
                    () -> new ItemStack(TorvaliaRegistries.AWAKENING_STONE.get())
            ));

    /** Awakening Stone. */
    public static final RegistrySupplier<Item> AWAKENING_STONE =
            ITEMS.register("awakening_stone", () -> new Item(new Item.Properties()
                    .arch$tab(MAIN_TAB)
                    .stacksTo(1)
                    .setId(itemKey("awakening_stone"))
            ));

    /**
     * Call once during mod setup. Tabs register before items so the tab exists when items attach
     * to it with arch$tab.
     */
    public static void init() {
        TABS.register();
        ITEMS.register();
    }

    /**
     * Builds the item-registry key in the torvalia namespace; the path must equal the register
     * name.
     */
    private static ResourceKey<Item> itemKey(String path) {
        return ResourceKey.create(
                Registries.ITEM,
                Identifier.fromNamespaceAndPath("torvalia", path));
    }
}
