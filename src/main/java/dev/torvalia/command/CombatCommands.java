/*
 * Builds the gamemaster-only combat subtree: a tune branch that writes numbers straight into
 * static CombatConfig fields, a telegraph switch for mob wind-ups, and a stamina setter for the
 * calling player. Each tunable is a name paired with a setter, and one loop turns every pair into
 * a literal with a bounded value argument, so a new setting needs only a new map entry. Changes
 * apply at once to the whole server rather than to one player or mob, and tune and telegraph
 * changes are broadcast to operators.
 */
package dev.torvalia.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.torvalia.combat.CombatConfig;
import dev.torvalia.combat.PlayerCombat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.DoubleConsumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** Combat tunables and the mob wind-up toggle. */
public final class CombatCommands {

    private CombatCommands() {}

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Insertion order is kept, so the tune literals are registered in the order written here.
        Map<String, DoubleConsumer> tunables = new LinkedHashMap<>();
        tunables.put("dodgecost", v -> CombatConfig.dodgeCost = v);
        // Integer settings truncate the parsed double, so an argument of 12.9 stores 12 ticks; the
        // shared value argument accepts fractions for every key.
        tunables.put("dodgecooldown", v -> CombatConfig.dodgeCooldownTicks = (int) v);
        tunables.put("iframes", v -> CombatConfig.iframeTicks = (int) v);
        tunables.put("dodgespeed", v -> CombatConfig.dodgeSpeed = v);
        tunables.put("perfectrefund", v -> CombatConfig.perfectDodgeRefund = v);
        tunables.put("perfectcooldowncut", v -> CombatConfig.perfectDodgeCooldownCut = (int) v);
        tunables.put("staminaregen", v -> CombatConfig.staminaRegenPerTick = v);
        tunables.put("windup", v -> CombatConfig.windupTicks = (int) v);
        tunables.put("heavywindup", v -> CombatConfig.heavyWindupTicks = (int) v);
        tunables.put("heavychance", v -> CombatConfig.heavyChance = v);
        tunables.put("recover", v -> CombatConfig.attackRecoverTicks = (int) v);
        tunables.put("playerposture", v -> CombatConfig.playerPostureMax = v);
        tunables.put("lateparryposture", v -> CombatConfig.lateParryPosture = v);
        tunables.put("heavyparryposture", v -> CombatConfig.heavyParryPosture = v);
        tunables.put("staggerticks", v -> CombatConfig.playerStaggerTicks = (int) v);

        LiteralArgumentBuilder<CommandSourceStack> tune = Commands.literal("tune")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // Each entry becomes tune <name> <value>, with value bounded 0 to 10000 for every key;
        // each loop pass has its own entry variable, so each lambda calls its own setter and
        // echoes its own name.
        for (Map.Entry<String, DoubleConsumer> e : tunables.entrySet()) {
            tune.then(Commands.literal(e.getKey()).then(
                    Commands.argument("value", DoubleArgumentType.doubleArg(0, 10000))
                            .executes(ctx -> {
                                double v = DoubleArgumentType.getDouble(ctx, "value");
                                e.getValue().accept(v);
                                // Passing true broadcasts the change to other operators as well as
                                // replying to the sender.
                                ctx.getSource().sendSuccess(
                                        () -> Component.literal(e.getKey() + " = " + v), true);
                                return 1;
                            })));
        }

        return Commands.literal("combat")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(tune)
                .then(Commands.literal("telegraph").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("on", BoolArgumentType.bool()).executes(ctx -> {
                            // The flag is a single static value shared by all mobs and players.
                            CombatConfig.telegraphEnabled = BoolArgumentType.getBool(ctx, "on");
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "Mob wind-ups " + (CombatConfig.telegraphEnabled ? "on" : "off")), true);
                            return 1;
                        })))
                .then(Commands.literal("stamina").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("value", DoubleArgumentType.doubleArg(0, 1000))
                                .executes(ctx -> {
                                    // Only the command's own player is affected; a non-player
                                    // source such as the console makes getPlayerOrException throw,
                                    // so the command fails with no change. Stamina accepts 0 to
                                    // 1000 here, and no reply is sent on success.
                                    PlayerCombat.setStamina(ctx.getSource().getPlayerOrException(),
                                            DoubleArgumentType.getDouble(ctx, "value"));
                                    return 1;
                                })));
    }
}
