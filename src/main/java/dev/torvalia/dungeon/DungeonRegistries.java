/*
 * Declares the mod's blocks and items through Architectury deferred registers in the torvalia
 * namespace, together with the key of the dungeon dimension. Nothing is registered with the game
 * until init calls register on both registers, blocks first. Each block's properties get an id
 * from blockKey that matches the name the block is registered under.
 */
package dev.torvalia.dungeon;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.torvalia.compat.Compat;
import dev.torvalia.registry.TorvaliaRegistries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class DungeonRegistries {
    /**
     * Entries added to BLOCKS and ITEMS below take effect only after init calls register on them.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create("torvalia", Registries.BLOCK);
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create("torvalia", Registries.ITEM);

    /** The dungeon dimension. */
    public static final ResourceKey<Level> DUNGEON = ResourceKey.create(Registries.DIMENSION,
            Identifier.fromNamespaceAndPath("torvalia", "dungeon"));

    /** The gate block. */
    public static final RegistrySupplier<Block> GATE = BLOCKS.register("gate", () -> new GateBlock(
            BlockBehaviour.Properties.of().setId(blockKey("gate"))
                    .noCollision().noOcclusion().strength(3.0f).lightLevel(state -> 11)
                    .pushReaction(Compat.IMMOVABLE)));

    /** The exit block: unbreakable and without collision. */
    public static final RegistrySupplier<Block> GATE_EXIT = BLOCKS.register("gate_exit", () -> new GateExitBlock(
            BlockBehaviour.Properties.of().setId(blockKey("gate_exit"))
                    .noCollision().noOcclusion().strength(-1.0f, 3_600_000.0f)
                    .lightLevel(state -> 13).pushReaction(Compat.IMMOVABLE)));

    /** Mana crystal block; drops only with the correct tool. */
    public static final RegistrySupplier<Block> MANA_CRYSTAL = BLOCKS.register("mana_crystal", () -> new ManaCrystalBlock(
            BlockBehaviour.Properties.of().setId(blockKey("mana_crystal"))
                    .noOcclusion().strength(50.0f, 1200.0f).requiresCorrectToolForDrops()
                    .lightLevel(state -> 10).sound(SoundType.AMETHYST_CLUSTER)
                    .pushReaction(Compat.IMMOVABLE)));

    /**
     * A plain Item rather than a BlockItem, so this stack does not place the mana_crystal block
     * even though it shares that path. Its id is built inline and has to match the registered
     * name.
     */
    public static final RegistrySupplier<Item> MANA_CRYSTAL_ITEM = ITEMS.register("mana_crystal",
            () -> new Item(new Item.Properties().arch$tab(TorvaliaRegistries.MAIN_TAB)
                    .rarity(Rarity.UNCOMMON)
                    .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("torvalia", "mana_crystal")))));

    /** Item form of the gate block. */
    public static final RegistrySupplier<Item> GATE_ITEM = ITEMS.register("gate",
            () -> new BlockItem(GATE.get(), new Item.Properties().arch$tab(TorvaliaRegistries.MAIN_TAB)
                    .useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("torvalia", "gate")))));

    private DungeonRegistries() {
    }

    public static void init() {
        // Blocks are registered first because the gate item's supplier calls GATE.get(), which
        // needs the gate block to exist.
        BLOCKS.register();
        ITEMS.register();
    }

    /**
     * Builds the key handed to setId. The path has to equal the name given to BLOCKS.register, as
     * it does for gate, gate_exit and mana_crystal.
     */
    private static ResourceKey<Block> blockKey(String path) {
        return ResourceKey.create(Registries.BLOCK,
                Identifier.fromNamespaceAndPath("torvalia", path));
    }
}
