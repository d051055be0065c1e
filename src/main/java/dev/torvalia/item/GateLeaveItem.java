/*
 * A stackable scroll, up to 16 per stack, that takes a server player out of a dungeon through
 * DungeonManager.leave. The client always reports success and leaves the decision to the server.
 * On the server, a false result from leave, or a player that is not a ServerPlayer, shows a gray
 * overlay message and returns FAIL. Only a successful leave uses up one scroll, and never in
 * creative mode.
 */
package dev.torvalia.item;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.torvalia.compat.Compat;
import dev.torvalia.dungeon.DungeonManager;
import dev.torvalia.registry.TorvaliaRegistries;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class GateLeaveItem extends Item {

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create("torvalia", Registries.ITEM);

    public static final RegistrySupplier<Item> GATE_LEAVE = ITEMS.register(
            "gate_leave",
            () -> new GateLeaveItem(new Item.Properties()
                    .arch$tab(TorvaliaRegistries.MAIN_TAB)
                    .stacksTo(16)
                    .setId(ResourceKey.create(Registries.ITEM,
                            Identifier.fromNamespaceAndPath("torvalia", "gate_leave")))));

    private GateLeaveItem(Properties properties) {
        super(properties);
    }

    /** Registers the item. Call from common setup. */
    public static void init() {
        ITEMS.register();
    }

    /**
     * Using the scroll inside a dungeon makes the player leave it via
     * {@link DungeonManager#leave}; one scroll is used up unless in creative mode.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client side returns success without checking anything, so the use animation runs
        // while the server decides the outcome.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        ItemStack stack = player.getItemInHand(hand);
        // Short-circuit order matters: leave is only called for a ServerPlayer, and its result
        // both carries out the exit and decides whether the scroll counts as used.
        if (!(player instanceof ServerPlayer sp) || !DungeonManager.leave(sp)) {
            Compat.overlay(player, Component.literal("The scroll only works inside a dungeon.")
                    .withStyle(ChatFormatting.GRAY));
            return InteractionResult.FAIL;
        }
        // The scroll is consumed only after a successful leave, so a failed use outside a dungeon
        // costs nothing.
        if (!player.getAbilities().instabuild) stack.shrink(1);   // one use
        return InteractionResult.SUCCESS;
    }
}
