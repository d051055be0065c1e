/*
 * Wires two combat channels: stamina status from the server goes to ClientStaminaData, and dodge
 * requests from the client become a PlayerCombat.dodge call for the sender. init must run before
 * either packet is sent.
 */
package dev.torvalia.network;

import dev.architectury.networking.NetworkManager;
import dev.torvalia.combat.PlayerCombat;
import dev.torvalia.compat.Compat;
import dev.torvalia.data.ClientStaminaData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Registers the stamina/dodge plumbing through {@link Compat}.
 */
public final class CombatNetwork
{
    private CombatNetwork()
    {
    }

    public static void init()
    {
        Compat.registerS2C(PlayerStatusPayload.TYPE, PlayerStatusPayload.CODEC, (payload, context) ->
            context.queue(() -> ClientStaminaData.update(payload)));

        Compat.registerC2S(DodgePayload.TYPE, DodgePayload.CODEC, (payload, context) ->
            context.queue(() ->
            {
                Player client = context.getPlayer();
                // The pattern match skips the dodge whenever the context player is not a
                // ServerPlayer, so PlayerCombat.dodge only ever receives server-side players.
                if (client instanceof ServerPlayer sender)
                {
                    PlayerCombat.dodge(sender, payload.forward(), payload.strafe());
                }
            }));
    }
}
