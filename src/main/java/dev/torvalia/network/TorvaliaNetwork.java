package dev.torvalia.network;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;
import dev.architectury.utils.EnvExecutor;
import dev.torvalia.Torvalia;
import dev.torvalia.client.ClientHooks;
import dev.torvalia.combat.CombatHandler;
import dev.torvalia.compat.Compat;
import dev.torvalia.data.ClientCombatData;
import dev.torvalia.data.ClientFormData;
import dev.torvalia.data.ClientGrappleData;
import dev.torvalia.data.ClientPlayerData;
import dev.torvalia.data.ClientQuiverData;
import dev.torvalia.data.ClientSkillData;
import dev.torvalia.data.Progression;
import dev.torvalia.skill.SkillHandler;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Registers all packet channels through {@link Compat}.
 */
public final class TorvaliaNetwork
{
    private TorvaliaNetwork()
    {
    }

    /**
     * Each channel must be registered once, on both sides, before first use; a packet whose type
     * has no registration cannot be handled.
     */
    public static void init()
    {
        // server -> client: chat notice + reply with a pong to prove S→C works
        Compat.registerS2C(PingPayload.TYPE, PingPayload.CODEC, (payload, context) ->
        {
            // The chat message waits for the game thread, but the pong below is sent at once from
            // the network thread, so it can reach the server first.
            context.queue(() -> context.getPlayer()
                    .sendSystemMessage(Component.literal("[Torvalia] Server says: " + payload.message())));
            // client -> server: answer the server's ping
            NetworkManager.sendToServer(new PongPayload());
        });

        // server -> client: player data for the HUD
        Compat.registerS2C(SyncDataPayload.TYPE, SyncDataPayload.CODEC, (payload, context) ->
            context.queue(() -> ClientPlayerData.update(payload)));

        // server -> client: open the awakening screen
        Compat.registerS2C(OpenAwakeningPayload.TYPE, OpenAwakeningPayload.CODEC, (payload, context) ->
            context.queue(() -> EnvExecutor.runInEnv(Env.CLIENT, () -> () ->
            {
                // client-only; lambda keeps the ClientHooks class from loading on the server
                ClientHooks.openAwakening();
            })));

        // server -> client: posture HUD state
        Compat.registerS2C(PostureSyncPayload.TYPE, PostureSyncPayload.CODEC, (payload, context) ->
            context.queue(() -> ClientCombatData.update(payload)));

        // server -> client: parry window + cooldown
        Compat.registerS2C(ParryStatePayload.TYPE, ParryStatePayload.CODEC, (payload, context) ->
            context.queue(() -> ClientCombatData.update(payload)));

        // server -> client: grapple rope lines for the renderer
        Compat.registerS2C(GrappleSyncPayload.TYPE, GrappleSyncPayload.CODEC, (payload, context) ->
            context.queue(() -> ClientGrappleData.update(payload)));

        // server -> client: quiver state
        Compat.registerS2C(QuiverSyncPayload.TYPE, QuiverSyncPayload.CODEC, (payload, context) ->
            context.queue(() -> ClientQuiverData.update(payload)));

        // server -> client: who has what form
        Compat.registerS2C(FormSyncPayload.TYPE, FormSyncPayload.CODEC, (payload, context) ->
            context.queue(() -> ClientFormData.update(payload)));

        // server -> client: mana + skill cooldowns
        Compat.registerS2C(ManaSyncPayload.TYPE, ManaSyncPayload.CODEC, (payload, context) ->
            context.queue(() -> ClientSkillData.update(payload)));
        // Shares ClientSkillData.update with the mana channel; the overload is picked by payload
        // type, so the two kinds of data stay apart.
        Compat.registerS2C(SkillCooldownPayload.TYPE, SkillCooldownPayload.CODEC, (payload, context) ->
            context.queue(() -> ClientSkillData.update(payload)));

        // client -> server: cast the spellbook slot
        Compat.registerC2S(UseSkillPayload.TYPE, UseSkillPayload.CODEC, (payload, context) ->
            context.queue(() ->
            {
                // C2S context supplies the sending player; the instanceof check both narrows the
                // type and skips anything that is not a ServerPlayer.
                Player sender = context.getPlayer();
                if (sender instanceof ServerPlayer serverPlayer)
                {
                    SkillHandler.use(serverPlayer, payload.slot());
                }
            }));

        // client -> server: log the reply to the ping
        Compat.registerC2S(PongPayload.TYPE, PongPayload.CODEC, (payload, context) ->
            context.queue(() -> Torvalia.LOGGER.info("Received pong from {}",
                    context.getPlayer().getName().getString())));

        // server -> client: open the element picker / spell picker
        Compat.registerS2C(OpenElementPayload.TYPE, OpenElementPayload.CODEC, (payload, context) ->
            context.queue(() -> EnvExecutor.runInEnv(Env.CLIENT, () -> () -> ClientHooks.openElement())));
        // Like the other screen openers, the call is wrapped for Env.CLIENT so a dedicated server
        // never loads the client screen classes.
        Compat.registerS2C(OpenSpellPickPayload.TYPE, OpenSpellPickPayload.CODEC, (payload, context) ->
            context.queue(() -> EnvExecutor.runInEnv(Env.CLIENT, () -> () ->
                    ClientHooks.openSpellPick(payload.options()))));

        // client -> server: spell chosen
        Compat.registerC2S(ChooseSpellPayload.TYPE, ChooseSpellPayload.CODEC, (payload, context) ->
            context.queue(() ->
            {
                // The spell id is passed on as received; any check against the offered options
                // happens inside Progression.chooseSpell.
                Player sender = context.getPlayer();
                if (sender instanceof ServerPlayer serverPlayer)
                {
                    Progression.chooseSpell(serverPlayer, payload.skillId());
                }
            }));

        // client -> server: element chosen
        Compat.registerC2S(ChooseElementPayload.TYPE, ChooseElementPayload.CODEC, (payload, context) ->
            context.queue(() ->
            {
                Player sender = context.getPlayer();
                if (sender instanceof ServerPlayer serverPlayer)
                {
                    Progression.chooseElement(serverPlayer, payload.elementId());
                }
            }));

        // client -> server: player pressed Parry
        Compat.registerC2S(ParryPayload.TYPE, ParryPayload.CODEC, (payload, context) ->
            context.queue(() ->
            {
                // No data comes with a parry press; timing is judged on the server at the moment
                // the queued task runs.
                Player sender = context.getPlayer();
                if (sender instanceof ServerPlayer serverPlayer)
                {
                    CombatHandler.pressParry(serverPlayer);
                }
            }));

        // client -> server: player spent stat points
        Compat.registerC2S(SpendStatPayload.TYPE, SpendStatPayload.CODEC, (payload, context) ->
            context.queue(() ->
            {
                Player sender = context.getPlayer();
                if (sender instanceof ServerPlayer serverPlayer)
                {
                    // Stat id and point count come straight from the client; limits on points are
                    // left to Progression.spendStat.
                    Progression.spendStat(serverPlayer, payload.statId(), payload.points());
                }
            }));

        // client -> server: player picked a class on the selection screen
        Compat.registerC2S(ChooseClassPayload.TYPE, ChooseClassPayload.CODEC, (payload, context) ->
            context.queue(() ->
            {
                Player sender = context.getPlayer();
                if (sender instanceof ServerPlayer serverPlayer)
                {
                    // This runs on the server thread, so Progression may change player data
                    // without extra locking.
                    Progression.chooseClass(serverPlayer, payload.classId());
                }
            }));
    }
}
