/*
 * Registers the /torvalia echo command tree. The whole echo branch requires gamemaster permission,
 * and each subcommand is routed to EchoManager or to the caller's stored data. list reports the
 * roster size against the slot count, along with the bind chance. summon, dismiss and release act
 * on the caller's echoes. mode sets the order of every group, and chance sets or clears the global
 * override in EchoConfig. add creates a throwaway entity of the chosen type to test eligibility,
 * then appends a roster entry and raises bonus slots so that the roster fits.
 */
package dev.torvalia.echo;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.data.Stat;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** {@code /torvalia echo …} operator commands: inspect, add, dismiss, release, mode — and bind-chance overrides. */
final class EchoCommands {
    private EchoCommands() {}

    static void init() {
        CommandRegistrationEvent.EVENT.register((dispatcher, registry, selection) -> {
            // Every child of this node inherits the gamemaster requirement, so the extra requires
            // calls on debug, add and chance repeat the same check.
            var echo = Commands.literal("echo")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

            echo.then(Commands.literal("list").executes(ctx -> {
                ServerPlayer p = ctx.getSource().getPlayerOrException();
                var d = PlayerDataStore.of(p);
                int slots = EchoManager.slots(d);
                // With the formula defaults, intellect 10 and level 25 give 5 + 5 + 2.5 = 12.5,
                // shown as "bind chance 12.5%". When an override is set, that value is shown
                // instead.
                StringBuilder sb = new StringBuilder("Echoes " + d.echo.entries.size()
                        + "/" + slots + " (mode: "
                        + "per-echo orders (press H)"
                        + ", bind chance " + String.format("%.1f", EchoConfig.chancePercent(
                                d.get(Stat.INTELLECT), d.level)) + "%)");
                // Entries are numbered from 1, the same numbering the release command takes.
                for (int i = 0; i < d.echo.entries.size(); i++) {
                    sb.append("\n  ").append(i + 1).append(". ").append(d.echo.entries.get(i).name());
                }
                ctx.getSource().sendSuccess(() -> Component.literal(sb.toString()), false);
                return 1;
            }));

            echo.then(Commands.literal("summon").executes(ctx -> {
                EchoManager.summonAll(ctx.getSource().getPlayerOrException());
                return 1;
            }));

            // Operator diagnostic: sends the echo debug report.
            echo.then(Commands.literal("debug").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(ctx -> {
                        var report = EchoManager.debug(ctx.getSource().getPlayerOrException());
                        ctx.getSource().sendSuccess(() -> report, false);
                        return 1;
                    }));

            // Operator only: adds an eligible living entity type straight to the roster.
            echo.then(Commands.literal("add").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.argument("entity",
                                    ResourceArgument.resource(registry, Registries.ENTITY_TYPE))
                            .executes(ctx -> add(ctx.getSource(),
                                    ResourceArgument.getSummonableEntityType(ctx, "entity").value()))));

            echo.then(Commands.literal("dismiss").executes(ctx -> {
                EchoManager.dismissAll(ctx.getSource().getPlayerOrException(), true);
                return 1;
            }));

            echo.then(Commands.literal("release")
                    .then(Commands.argument("index", IntegerArgumentType.integer(1))
                            .executes(ctx -> {
                                ServerPlayer p = ctx.getSource().getPlayerOrException();
                                // The argument is at least 1 and is shifted to a 0-based index.
                                // When release returns false, the failure message is sent and the
                                // command returns 0.
                                int i = IntegerArgumentType.getInteger(ctx, "index") - 1;
                                if (!EchoManager.release(p, i)) {
                                    ctx.getSource().sendFailure(Component.literal("No echo at index " + (i + 1)));
                                    return 0;
                                }
                                ctx.getSource().sendSuccess(() -> Component.literal(
                                        "Echo " + (i + 1) + " released. Remaining echoes were dismissed; summon them again."), false);
                                return 1;
                            })));

            // `mode guard|attack` sets the order of ALL groups.
            echo.then(Commands.literal("mode")
                    .then(Commands.literal("guard").executes(ctx -> setMode(ctx.getSource().getPlayerOrException(), false)))
                    .then(Commands.literal("attack").executes(ctx -> setMode(ctx.getSource().getPlayerOrException(), true))));

            // Operator: set or clear a fixed bind chance.
            echo.then(Commands.literal("chance").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.argument("percent", DoubleArgumentType.doubleArg(0, 100))
                            .executes(ctx -> {
                                double v = DoubleArgumentType.getDouble(ctx, "percent");
                                // The value is stored in a static field, so it applies to every
                                // player's bind chance until reset. 0 is a valid fixed chance;
                                // only a negative value falls back to the formula.
                                EchoConfig.chanceOverridePercent = v;
                                ctx.getSource().sendSuccess(() -> Component.literal(
                                        "Echo bind chance fixed at " + v + "%"), true);
                                return 1;
                            }))
                    .then(Commands.literal("reset").executes(ctx -> {
                        // -1 is the negative value that chancePercent treats as "no override".
                        EchoConfig.chanceOverridePercent = -1;
                        ctx.getSource().sendSuccess(() -> Component.literal(
                                "Echo bind chance back to the formula"), true);
                        return 1;
                    })));

            // The echo branch is reachable only under the torvalia root literal.
            dispatcher.register(Commands.literal("torvalia").then(echo));
        });
    }

    private static int add(CommandSourceStack source, EntityType<?> type)
            throws CommandSyntaxException {
        var p = source.getPlayerOrException();
        // The probe exists only to be inspected, and it is discarded on both the eligible and the
        // refused path.
        var probe = type.create(p.level(), EntitySpawnReason.COMMAND);
        // A null probe or a non-living one fails the instanceof test and is refused.
        if (!(probe instanceof LivingEntity living) || !EchoManager.eligible(living)) {
            if (probe != null) probe.discard();
            source.sendFailure(Component.literal("That entity cannot be an echo."));
            return 0;
        }
        probe.discard();
        var d = PlayerDataStore.of(p);
        String id = EntityType.getKey(type).toString();
        String name = type.getDescription().getString();
        // The entry is added before the slot check, so need already includes it.
        d.echo.entries.add(new EchoRoster.Entry(id, name));
        // top the bonus slots up to cover the new entry
        int need = d.echo.entries.size();
        // Bonus slots grow only by the shortfall: with 5 entries and 4 slots, bonusSlots rises by
        // 1.
        if (EchoManager.slots(d) < need) d.echo.bonusSlots += need - EchoManager.slots(d);
        PlayerDataStore.markDirty(p);
        EchoManager.sendRoster(p, false);
        source.sendSuccess(() -> Component.literal(
                "Added " + name + " to your echoes (" + need + " in roster, "
                        + EchoManager.slots(d) + " slots). Press R to summon."), true);
        return 1;
    }

    private static int setMode(ServerPlayer p, boolean attack) {
        // Group -1 stands for all groups. Attack maps to mode 1 and guard to mode 0, the same
        // indexes the bind screen labels Attack and Guard.
        EchoManager.setGroupMode(p, -1, attack ? 1 : 0);
        p.sendSystemMessage(Component.literal("All echoes will now "
                + (attack ? "attack nearby enemies." : "guard you.")));
        return 1;
    }
}
