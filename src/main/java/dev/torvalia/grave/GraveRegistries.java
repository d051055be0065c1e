/*
 * Three deferred registers under the "torvalia" namespace hold the grave block, its block item and
 * its block entity type. The suppliers run lazily when init() flushes the registers, and the item
 * and entity suppliers both call GRAVE.get(). For that reason init() flushes the block register
 * before the other two, and only then starts GraveHandler.
 */
package dev.torvalia.grave;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.torvalia.compat.Compat;
import dev.torvalia.registry.TorvaliaRegistries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Registers the grave block, item and block entity. */
public final class GraveRegistries {

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create("torvalia", Registries.BLOCK);

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create("torvalia", Registries.ITEM);

    public static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create("torvalia", Registries.BLOCK_ENTITY_TYPE);

    /**
     * The key given to setId repeats the registered name, so the properties carry the same
     * torvalia:grave id as the register entry. A light level of 4 is returned for every block
     * state.
     */
    public static final RegistrySupplier<Block> GRAVE = BLOCKS.register(
            "grave",
            () -> new GraveBlock(BlockBehaviour.Properties.of()
                    .setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath(
                            "torvalia", "grave")))
                    .noOcclusion()
                    .strength(-1.0F, 3_600_000.0F) // unbreakable
                    .lightLevel(state -> 4))); // glows faintly

    /**
     * The block item is built from the grave block instance, so it places exactly that block.
     */
    public static final RegistrySupplier<Item> GRAVE_ITEM = ITEMS.register(
            "grave",
            () -> new BlockItem(GRAVE.get(),
                    new Item.Properties()
                            .arch$tab(TorvaliaRegistries.MAIN_TAB)
                            .useBlockDescriptionPrefix()
                            .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(
                                    "torvalia", "grave")))));

    /**
     * The block entity type is bound to the single grave block, so only that block can host a
     * GraveBlockEntity.
     */
    public static final RegistrySupplier<BlockEntityType<GraveBlockEntity>> GRAVE_ENTITY = ENTITIES.register(
            "grave",
            () -> Compat.blockEntityType(
                    GraveBlockEntity::new, GRAVE.get()));

    private GraveRegistries() {
    }

    /**
     * Call once during common setup, because each register may only be flushed once.
     */
    public static void init() {
        BLOCKS.register();
        ITEMS.register();
        ENTITIES.register();
        GraveHandler.init();
    }
}
