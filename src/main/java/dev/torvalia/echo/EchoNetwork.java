/*
 * Wires up the echo feature's packets through Compat, with one registration per payload type: six
 * client-to-server and four server-to-client. Each client-to-server handler defers its work with
 * context.queue, resolves the sender as a ServerPlayer, and calls into EchoManager or EchoView.
 * Several of them then call EchoManager.sendRoster so the client sees the result. Server-to-client
 * handlers also queue their work, and hand the payload to EchoClient only in the client
 * environment.
 */
package dev.torvalia.echo;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;
import dev.architectury.utils.EnvExecutor;
import dev.torvalia.compat.Compat;

import net.minecraft.server.level.ServerPlayer;

/** Registers every echo channel through {@link Compat}. */
final class EchoNetwork {
    private EchoNetwork() {}

    static void init() {
        Compat.registerC2S(EchoTogglePayload.TYPE, EchoTogglePayload.CODEC, (message, context) ->
                context.queue(() -> {
                    // The alive check drops toggles from dead players. The roster is then resent
                    // with the flag false, whereas the menu request below passes true.
                    if (context.getPlayer() instanceof ServerPlayer player && player.isAlive()) {
                        EchoManager.toggle(player);
                        EchoManager.sendRoster(player, false);
                    }
                }));
        Compat.registerC2S(EchoMenuPayload.TYPE, EchoMenuPayload.CODEC, (message, context) ->
                context.queue(() -> {
                    // There is no alive check here, so a dead player can still ask for the roster.
                    if (context.getPlayer() instanceof ServerPlayer player) EchoManager.sendRoster(player, true);
                }));
        Compat.registerC2S(EchoSelectPayload.TYPE, EchoSelectPayload.CODEC, (message, context) ->
                context.queue(() -> {
                    if (context.getPlayer() instanceof ServerPlayer player && player.isAlive()) {
                        EchoManager.pressSelect(player);
                    }
                }));
        Compat.registerC2S(EchoOrderPayload.TYPE, EchoOrderPayload.CODEC, (message, context) -> {
            // The decoded message is captured before queuing. Its a argument may be -1 after
            // decoding.
            EchoOrderPayload p = message;
            context.queue(() -> {
                if (!(context.getPlayer() instanceof ServerPlayer player)) return;
                // Kinds 0 through 7 pick the actions listed. Any other kind does nothing, and no
                // kind is checked for a living player.
                switch (p.kind()) {
                    case 0 -> EchoManager.setGroupMode(player, p.a(), p.b());
                    case 1 -> EchoManager.setEchoGroup(player, p.a(), p.b());
                    case 2 -> EchoManager.selectGate(player, p.a());
                    case 3 -> EchoView.order(player, p.a());
                    case 4 -> EchoManager.evenSplit(player);
                    case 5 -> EchoManager.allToGroup(player, p.a());
                    case 6 -> EchoManager.groupByType(player);
                    case 7 -> EchoManager.setPersonalOrder(player, p.a(), p.b());
                    default -> {}
                }
                // Runs after every kind, including unknown ones, so the client always gets a fresh
                // roster after an order.
                EchoManager.sendRoster(player, false);
            });
        });
        Compat.registerC2S(EchoBindPayload.TYPE, EchoBindPayload.CODEC, (message, context) ->
                context.queue(() -> {
                    if (context.getPlayer() instanceof ServerPlayer player) {
                        // The entity id and group come straight from the client message, and there
                        // is no alive check.
                        EchoManager.bindCorpse(player, message.entityId(), message.group());
                    }
                }));
        Compat.registerC2S(EchoWheelPickPayload.TYPE, EchoWheelPickPayload.CODEC, (message, context) ->
                context.queue(() -> {
                    if (context.getPlayer() instanceof ServerPlayer player && player.isAlive()) {
                        EchoManager.wheelPick(player, message.entityId(), message.choice());
                    }
                }));
        // Passing a supplier of a runnable to runInEnv means the EchoClient call is only built in
        // the client environment. The same pattern repeats for each server-to-client payload
        // below.
        Compat.registerS2C(EchoWheelPayload.TYPE, EchoWheelPayload.CODEC, (message, context) ->
                context.queue(() -> EnvExecutor.runInEnv(Env.CLIENT, () ->
                        () -> EchoClient.onWheel(message))));
        Compat.registerS2C(EchoBindMenuPayload.TYPE, EchoBindMenuPayload.CODEC, (message, context) ->
                context.queue(() -> EnvExecutor.runInEnv(Env.CLIENT, () ->
                        () -> EchoClient.onBindMenu(message))));
        Compat.registerS2C(EchoViewPayload.TYPE, EchoViewPayload.CODEC, (message, context) ->
                context.queue(() -> EnvExecutor.runInEnv(Env.CLIENT, () ->
                        () -> EchoClient.onView(message))));
        Compat.registerS2C(EchoRosterPayload.TYPE, EchoRosterPayload.CODEC, (message, context) ->
                context.queue(() -> EnvExecutor.runInEnv(Env.CLIENT, () ->
                        () -> EchoClient.onRoster(message))));
    }
}
