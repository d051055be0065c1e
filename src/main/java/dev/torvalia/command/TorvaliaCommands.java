/*
 * Assembles the torvalia command tree and registers it with the dispatcher each time the command
 * registration event fires. Most branches act on the player who ran the command, reading or
 * changing their PlayerData and saving it through Progression; others write server-wide static
 * settings in CombatConfig and MagicConfig or hand off to the locate, combat-tuning and dungeon
 * builders. Each branch defined in this file is gated on gamemaster permission, on its own literal
 * or on a parent it must pass through. Two combat literals go onto the root, and Brigadier merges
 * same-named children, so tune, telegraph and stamina sit beside debug, window and posture.
 */
package dev.torvalia.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.networking.NetworkManager;
import dev.torvalia.combat.CombatConfig;
import dev.torvalia.combat.CombatState;
import dev.torvalia.data.Element;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.data.Progression;
import dev.torvalia.data.Stat;
import dev.torvalia.dungeon.DungeonCommands;
import dev.torvalia.network.PingPayload;
import dev.torvalia.skill.MagicConfig;
import dev.torvalia.skill.ManaState;
import dev.torvalia.skill.SkillHandler;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The {@code /torvalia} command tree. */
public final class TorvaliaCommands {

    private TorvaliaCommands() {}

    /**
     * Registers the whole /torvalia tree each time command registration fires. Every subcommand
     * requires gamemaster permission.
     */
    public static void init() {
        // The lambda runs on every registration and builds fresh nodes each time; the registry and
        // selection parameters go unused.
        CommandRegistrationEvent.EVENT.register((dispatcher, registry, selection) -> {
            // The root literal carries no permission check of its own; the children attached below
            // add theirs.
            var root = Commands.literal("torvalia");

            // /torvalia ping — sends a custom payload to the issuing player.
            root.then(Commands.literal("ping")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(ctx -> {
                        // The payload goes to this player only; the reply confirms sending, not
                        // that the client received it.
                        ServerPlayer player = ctx.getSource().getPlayerOrException();
                        NetworkManager.sendToPlayer(player, new PingPayload("pong from the server"));
                        ctx.getSource().sendSuccess(() -> Component.literal("Ping sent"), false);
                        return 1;
                    }));

            // /torvalia locate [spire|gate] — where the Spire and open gates are.
            root.then(LocateCommand.build());
            // This grafts the two structure names onto the dispatcher's existing locate structure
            // node rather than onto this root; if that node is not there, nothing is added.
            LocateCommand.attachToVanilla(dispatcher);

            // /torvalia status — the player's level, stats, XP.
            root.then(Commands.literal("status")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().getPlayerOrException();
                        PlayerData d = PlayerDataStore.of(player);
                        // The header reads like Level 5 (120/300 XP), 2 stat points, with xpToNext
                        // giving the XP needed for the current level.
                        StringBuilder sb = new StringBuilder("Level " + d.level + " ("
                                + d.xp + "/" + d.xpToNext() + " XP), " + d.statPoints + " stat points\n");
                        // Every stat follows on one line as id: value, separated by two spaces, in
                        // enum declaration order.
                        for (Stat s : Stat.values()) {
                            sb.append(s.id()).append(": ").append(d.get(s)).append("  ");
                        }
                        ctx.getSource().sendSuccess(() -> Component.literal(sb.toString()), false);
                        return 1;
                    }));

            // /torvalia stat <stat> <points> — spend stat points.
            LiteralArgumentBuilder<CommandSourceStack> stat = Commands.literal("stat")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
            // One literal per stat, each lambda holding its own stat; points must be at least 1,
            // so zero or negative spends are rejected by the parser.
            for (Stat s : Stat.values()) {
                stat.then(Commands.literal(s.id())
                        .then(Commands.argument("points", IntegerArgumentType.integer(1))
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    PlayerData d = PlayerDataStore.of(player);
                                    int points = IntegerArgumentType.getInteger(ctx, "points");
                                    // When spend reports false, nothing is saved and the command
                                    // fails with the remaining balance in the message.
                                    if (!d.spend(s, points)) {
                                        ctx.getSource().sendFailure(Component.literal(
                                                "Not enough stat points (" + d.statPoints + " left)"));
                                        return 0;
                                    }
                                    // Data is saved only after a successful spend.
                                    Progression.save(player, d);
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            s.id() + " is now " + d.get(s)), false);
                                    return 1;
                                })));
            }
            root.then(stat);

            // /torvalia level set <n> — set the player's level directly.
            root.then(Commands.literal("level")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.literal("set").then(Commands.argument("level",
                            IntegerArgumentType.integer(1, 100)).executes(ctx -> {
                        ServerPlayer player = ctx.getSource().getPlayerOrException();
                        PlayerData d = PlayerDataStore.of(player);
                        // The level comes straight from the argument, bounded 1 to 100; setLevel
                        // decides what else changes with it.
                        d.setLevel(IntegerArgumentType.getInteger(ctx, "level"));
                        Progression.save(player, d);
                        // A new level may make a spell pick due, so the check runs after the data
                        // is saved.
                        Progression.openSpellPickIfNeeded(player);
                        ctx.getSource().sendSuccess(() -> Component.literal("Level set to " + d.level), false);
                        return 1;
                    }))));

            // xp add <amount> hands at least 1 XP to Progression.giveXp; this branch sends no
            // reply of its own.
            root.then(Commands.literal("xp")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.literal("add").then(Commands.argument("amount",
                            IntegerArgumentType.integer(1)).executes(ctx -> {
                        ServerPlayer player = ctx.getSource().getPlayerOrException();
                        Progression.giveXp(player, IntegerArgumentType.getInteger(ctx, "amount"));
                        return 1;
                    }))));

            // /torvalia awaken — open the class choice if it is pending.
            root.then(Commands.literal("awaken")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(ctx -> {
                        // Nothing opens when no awakening is pending, yet the command still
                        // returns success.
                        Progression.openAwakeningIfNeeded(ctx.getSource().getPlayerOrException());
                        return 1;
                    }));

            // /torvalia spells — open the spell pick if it is pending.
            root.then(Commands.literal("spells")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(ctx -> {
                        // The same pattern for the spell pick: the result is 1 whether or not
                        // anything opened.
                        Progression.openSpellPickIfNeeded(ctx.getSource().getPlayerOrException());
                        return 1;
                    }));

            // /torvalia class reset.
            root.then(Commands.literal("class")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.literal("reset").executes(ctx -> {
                        // Runs against the calling player; a non-player source fails before any
                        // reset.
                        Progression.resetClass(ctx.getSource().getPlayerOrException());
                        ctx.getSource().sendSuccess(() -> Component.literal("Class reset"), false);
                        return 1;
                    })));

            // /torvalia combat debug / window / posture.
            root.then(Commands.literal("combat")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.literal("debug").executes(ctx -> {
                        ServerPlayer player = ctx.getSource().getPlayerOrException();
                        // toggleDebug flips a flag keyed by the player's UUID and returns the new
                        // state shown in the reply.
                        boolean on = CombatState.toggleDebug(player.getUUID());
                        ctx.getSource().sendSuccess(
                                () -> Component.literal("Combat debug " + (on ? "on" : "off")), false);
                        return 1;
                    }))
                    .then(Commands.literal("window").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                            .then(Commands.argument("ticks", IntegerArgumentType.integer(1, 40))
                                    .executes(ctx -> {
                                        // The parry window accepts 1 to 40 ticks, applies
                                        // server-wide, and is broadcast to operators.
                                        CombatConfig.parryWindowTicks =
                                                IntegerArgumentType.getInteger(ctx, "ticks");
                                        ctx.getSource().sendSuccess(() -> Component.literal(
                                                "Parry window is now " + CombatConfig.parryWindowTicks + " ticks"), true);
                                        return 1;
                                    })))
                    .then(Commands.literal("posture").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                            .then(Commands.argument("max", IntegerArgumentType.integer(10, 1000))
                                    .executes(ctx -> {
                                        // The reply casts postureMax to int for display, so no
                                        // decimal part shows.
                                        CombatConfig.postureMax = IntegerArgumentType.getInteger(ctx, "max");
                                        ctx.getSource().sendSuccess(() -> Component.literal(
                                                "Max posture is now " + (int) CombatConfig.postureMax), true);
                                        return 1;
                                    }))));

            // /torvalia combat tune … / telegraph / stamina.
            root.then(CombatCommands.node());

            // /torvalia element grant <element> — add an element to the player.
            LiteralArgumentBuilder<CommandSourceStack> grant = Commands.literal("grant");
            // One literal per element under grant; grant has no permission check of its own, but
            // the element node it hangs from does.
            for (Element element : Element.values()) {
                grant.then(Commands.literal(element.id()).executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    PlayerData d = PlayerDataStore.of(player);
                    // Duplicates are skipped, yet the save and the spell-pick check still run when
                    // the element was already held.
                    if (!d.hasElement(element)) d.elements.add(element.id());
                    Progression.save(player, d);
                    Progression.openSpellPickIfNeeded(player);
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            "Elements: " + String.join(", ", d.elements)), false);
                    return 1;
                }));
            }
            root.then(Commands.literal("element").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(grant));

            // /torvalia mana set <n> — fill or empty the mana bar.
            root.then(Commands.literal("mana").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.literal("set").then(Commands.argument("amount",
                            IntegerArgumentType.integer(0, 10000)).executes(ctx -> {
                        ServerPlayer player = ctx.getSource().getPlayerOrException();
                        // The new mana is pushed to the client with sendMana, and the reply reads
                        // the value back from ManaState instead of echoing the argument.
                        ManaState.set(player, IntegerArgumentType.getInteger(ctx, "amount"));
                        SkillHandler.sendMana(player, true);
                        ctx.getSource().sendSuccess(() -> Component.literal(
                                "Mana set to " + (int) ManaState.get(player)), false);
                        return 1;
                    }))));

            // /torvalia magic odds <second%> <third%> — extra-element chances.
            root.then(Commands.literal("magic").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.literal("odds")
                            .then(Commands.argument("second", IntegerArgumentType.integer(0, 100))
                                    .then(Commands.argument("third", IntegerArgumentType.integer(0, 100))
                                            .executes(ctx -> {
                                                // Percent arguments become fractions, so 25 stores
                                                // 0.25; both chances are set from one command.
                                                MagicConfig.secondElementChance =
                                                        IntegerArgumentType.getInteger(ctx, "second") / 100.0;
                                                MagicConfig.thirdElementChance =
                                                        IntegerArgumentType.getInteger(ctx, "third") / 100.0;
                                                // The reply converts back by multiplying by 100 and
                                                // casting to int, so 0.25 shows as 25%.
                                                ctx.getSource().sendSuccess(() -> Component.literal(
                                                        "Extra element odds: second "
                                                                + (int) (MagicConfig.secondElementChance * 100) + "%, third "
                                                                + (int) (MagicConfig.thirdElementChance * 100) + "%"), true);
                                                return 1;
                                            })))));

            // Dungeon subcommands.
            root.then(DungeonCommands.build());

            // Registration comes after every child is attached, so the whole tree, including the
            // merged combat branch, reaches the dispatcher at once.
            dispatcher.register(root);
        });
    }
}
