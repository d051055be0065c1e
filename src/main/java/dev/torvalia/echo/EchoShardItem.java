/*
 * Echo Shard use handler that works only on the server side. It first refuses non-Summoners and
 * players whose bonus slots are at the configured cap. Otherwise it raises bonusSlots by one,
 * marks the player data for saving, consumes one shard unless the player has infinite materials,
 * then plays a sound, reports the new slot total, and pushes a fresh roster to the client.
 */
package dev.torvalia.echo;

import dev.torvalia.compat.Compat;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.sound.TorvaliaSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Echo Shard: consumed to add one echo slot (up to a cap). Summoner-only.
 */
public class EchoShardItem extends Item {
    public EchoShardItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            PlayerData data = PlayerDataStore.of(sp);
            // Refusals return FAIL before any change, so no shard is used.
            if (!EchoManager.isSummoner(data)) {
                Compat.overlay(sp, Component.literal("Only Summoners can bind more echoes.").withStyle(ChatFormatting.RED));
                return InteractionResult.FAIL;
            }
            // Checked before the increment, so this path never pushes bonusSlots past the cap.
            // With a cap of 3, a player at 3 is refused.
            if (data.echo.bonusSlots >= EchoConfig.maxBonusSlots) {
                Compat.overlay(sp, Component.literal("You can hold no more echo shards ("
                    + data.echo.bonusSlots + "/" + EchoConfig.maxBonusSlots + ").").withStyle(ChatFormatting.RED));
                return InteractionResult.FAIL;
            }
            data.echo.bonusSlots++;
            // Marks the data as changed so the new slot count is saved.
            PlayerDataStore.markDirty(sp);
            ItemStack stack = player.getItemInHand(hand);
            // The shard is kept for players with infinite materials, such as in creative mode.
            if (!player.hasInfiniteMaterials()) stack.shrink(1);
            level.playSound(null, sp.blockPosition(), TorvaliaSounds.custom("item.echo_shard"), SoundSource.PLAYERS, 1.0F, 1.0F);
            sp.sendSystemMessage(Component.literal(
                "[Torvalia] The shard dissolves into you. You can now hold " + EchoManager.slots(data) + " echoes.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
            // Sends the updated roster so an open EchoScreen reflects the new slot count.
            EchoManager.sendRoster(sp, false);
            return InteractionResult.SUCCESS;
        }
        // The client side changes nothing and reports success, leaving the real outcome to the
        // server.
        return InteractionResult.SUCCESS;
    }
}
