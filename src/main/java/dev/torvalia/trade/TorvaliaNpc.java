package dev.torvalia.trade;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A service NPC, the Skill Broker or the Scholar: a villager in looks, whose right-click opens its
 * own shop ({@link NpcTrades#open}) instead of villager trading. The role is the tag that
 * {@link NpcHandler#spawnNpc} adds.
 */
public class TorvaliaNpc extends Villager {

    public TorvaliaNpc(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    /** True for the Skill Broker; any NPC without the broker tag is a Scholar. */
    public boolean isBroker() {
        // The tag set is read on every call, so the role follows the tag even if it is added or
        // removed after spawning.
        return entityTags().contains(NpcHandler.BROKER_TAG);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The off-hand is ignored so one click does not open the shop twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The client reports success so the hand swings; the shop is sent from the server.
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        // A server-side Player that is not a ServerPlayer gets no shop, yet the click is still
        // consumed below.
        if (player instanceof ServerPlayer sp) {
            NpcTrades.open(sp, this);
        }
        // Never falls through to the villager's trading screen.
        return InteractionResult.SUCCESS_SERVER;
    }
}
