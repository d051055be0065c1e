/*
 * Registers seven mob material items under the "torvalia" namespace through one deferred item
 * register. It also keeps the six band items in declaration order so that a Spire band number maps
 * to its material. Every item is built lazily with the main creative tab, a rarity and an item id
 * equal to its registry key. The Sovereign Sigil is registered directly and is left out of the
 * band list. ofBand calls get on a supplier, so it depends on init having registered the items.
 */
package dev.torvalia.mob;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.torvalia.registry.TorvaliaRegistries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/**
 * Per-band mob materials, one item per Spire band, plus the epic Sovereign Sigil.
 */
public final class MobMaterials {

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create("torvalia", Registries.ITEM);
    /**
     * The index equals the band number, so CRYPT_DUST is band 0 and VOID_ESSENCE is band 5. This
     * list is declared before the item fields on purpose: static initializers run top to bottom,
     * and each band call adds to the list.
     */
    private static final List<RegistrySupplier<Item>> BY_BAND = new ArrayList<>();

    public static final RegistrySupplier<Item> CRYPT_DUST = band("crypt_dust", Rarity.COMMON);
    public static final RegistrySupplier<Item> MOSSY_FANG = band("mossy_fang", Rarity.COMMON);
    public static final RegistrySupplier<Item> TIDE_SCALE = band("tide_scale", Rarity.UNCOMMON);
    public static final RegistrySupplier<Item> MAGMA_CORE = band("magma_core", Rarity.UNCOMMON);
    public static final RegistrySupplier<Item> ASH_HEART = band("ash_heart", Rarity.RARE);
    public static final RegistrySupplier<Item> VOID_ESSENCE = band("void_essence", Rarity.RARE);
    public static final RegistrySupplier<Item> SOVEREIGN_SIGIL = ITEMS.register("sovereign_sigil",
            () -> new Item(new Item.Properties().arch$tab(TorvaliaRegistries.MAIN_TAB).rarity(Rarity.EPIC)
                    .setId(key("sovereign_sigil"))));

    private MobMaterials() {}

    private static RegistrySupplier<Item> band(String id, Rarity rarity) {
        // The same id names the registry entry and the item's resource key, so the two always
        // match.
        RegistrySupplier<Item> s = ITEMS.register(id,
                () -> new Item(new Item.Properties().arch$tab(TorvaliaRegistries.MAIN_TAB).rarity(rarity)
                        .setId(key(id))));
        BY_BAND.add(s);
        return s;
    }

    /** The material for a Spire band, clamped to the known bands. */
    public static Item ofBand(int band) {
        // Out-of-range bands are clamped to the ends of the list. Band -3 gives index 0 (crypt
        // dust), and band 9 gives min(5, 9) = 5 (void essence).
        return BY_BAND.get(Math.max(0, Math.min(BY_BAND.size() - 1, band))).get();
    }

    public static void init() {
        ITEMS.register();
    }

    private static ResourceKey<Item> key(String path) {
        return ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("torvalia", path));
    }
}
