/*
 * Consumes a per-stat tome to raise one stat by 1 on the server, limited by a per-player count
 * kept in TradeStore and checked against TradeConfig.maxTomesPerStat. A use reads the count, bumps
 * the stat in PlayerData, records the read, saves, then consumes one item unless the player has
 * infinite materials.
 */
package dev.torvalia.trade;

import dev.torvalia.data.Stat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/** Tome of X: +1 to that stat, hard-capped at {@link TradeConfig#maxTomesPerStat} uses per stat. */
public class TomeItem extends Item {

    private final Stat stat;

    public TomeItem(Stat stat, Properties properties) {
        super(properties);
        this.stat = stat;
    }

    @Override
    public net.minecraft.world.InteractionResult use(net.minecraft.world.level.Level level,
                                                     net.minecraft.world.entity.player.Player player,
                                                     net.minecraft.world.InteractionHand hand) {
        // The client only reports SUCCESS; all checks, stat changes and stack shrinking happen on
        // the server for a ServerPlayer.
        if (level.isClientSide() || !(player instanceof ServerPlayer sp)) {
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        int read = TradeStore.tomesRead(sp, stat);
        // With the cap at 5, a player who has read 4 may read once more and is shown 5/5, while
        // one who has read 5 is refused and keeps the tome.
        if (read >= TradeConfig.maxTomesPerStat) {
            dev.torvalia.compat.Compat.overlay(sp, net.minecraft.network.chat.Component.literal(
                    "You can learn no more from this tome (" + read + "/" + TradeConfig.maxTomesPerStat + ").")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return net.minecraft.world.InteractionResult.FAIL;
        }
        var data = dev.torvalia.data.PlayerDataStore.of(sp);
        data.stats[stat.ordinal()] += 1;
        // This count also raises the floor that RespecTokenItem computes, so points gained from
        // tomes are kept after a respec.
        TradeStore.addTome(sp, stat);
        dev.torvalia.data.Progression.save(sp, data);

        net.minecraft.world.item.ItemStack stack = player.getItemInHand(hand);
        if (!player.hasInfiniteMaterials()) {
            stack.shrink(1);
        }
        level.playSound(null, sp.blockPosition(),
                dev.torvalia.sound.TorvaliaSounds.custom("item.tome"),
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
        // read was taken before addTome, so read + 1 is the new count.
        sp.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                "[Torvalia] The tome crumbles. Your " + stat.id() + " is now "
                        + data.get(stat) + " (" + (read + 1) + "/" + TradeConfig.maxTomesPerStat + " tomes read).")
                .withStyle(net.minecraft.ChatFormatting.AQUA));
        return net.minecraft.world.InteractionResult.SUCCESS;
    }
}
