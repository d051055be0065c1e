package dev.torvalia.trade;

import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/** Respec Token: full stat refund, one use. Points above the class floor refund 1:1; the floor
 *  itself stays allocated (class bonus + tome reads — those can't be respec'd away). */
public class RespecTokenItem extends Item {

    public RespecTokenItem(Properties properties) {
        super(properties);
    }

    /** Lowers every stat above its floor back to the floor, refunding the difference as stat points. Returns the refunded total. */
    public static int respec(ServerPlayer player) {
        // The floor is rebuilt from the class bonus and tome counts on every call, so tomes read
        // since the last respec are kept too.
        PlayerData data = PlayerDataStore.of(player);
        dev.torvalia.data.TorvaliaClass cls = dev.torvalia.data.TorvaliaClass.byId(data.classId);
        int refunded = 0;
        for (dev.torvalia.data.Stat s : dev.torvalia.data.Stat.values()) {
            // base value + class bonus + tomes read
            int floor = 5
                    + (cls == null ? 0 : cls.bonus(s)) + TradeStore.tomesRead(player, s);
            // A stat already at or below its floor refunds nothing; example: value 12, floor 5 + 2
            // + 1 = 8, spent 4.
            int spent = Math.max(0, data.get(s) - floor);
            refunded += spent;
            // Min, not a plain assignment, so a stat sitting below its floor is never raised by a
            // respec.
            data.stats[s.ordinal()] = Math.min(data.get(s), floor);
        }
        // Points are added to any unspent ones, not put in their place.
        data.statPoints += refunded;
        dev.torvalia.data.Progression.save(player, data);
        return refunded;
    }

    @Override
    public net.minecraft.world.InteractionResult use(net.minecraft.world.level.Level level,
                                                     net.minecraft.world.entity.player.Player player,
                                                     net.minecraft.world.InteractionHand hand) {
        // Client side only reports success so the swing plays; the refund runs once, on the
        // server.
        if (level.isClientSide() || !(player instanceof ServerPlayer sp)) {
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        int refunded = respec(sp);
        // The token is kept when nothing was refunded, so a second use right after a respec costs
        // nothing.
        if (refunded <= 0) {
            dev.torvalia.compat.Compat.overlay(sp, net.minecraft.network.chat.Component.literal(
                    "You have no spent stat points to refund.")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return net.minecraft.world.InteractionResult.FAIL;
        }
        // The stack shrinks only after respec has already saved, so data changes even if the hand
        // holds a different item.
        if (!player.hasInfiniteMaterials()) {
            player.getItemInHand(hand).shrink(1);
        }
        level.playSound(null, sp.blockPosition(),
                dev.torvalia.sound.TorvaliaSounds.custom("item.respec_token"),
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
        sp.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                "[Torvalia] Your stats unravel. " + refunded + " points refunded; spend them wisely.")
                .withStyle(net.minecraft.ChatFormatting.GOLD));
        return net.minecraft.world.InteractionResult.SUCCESS;
    }
}
