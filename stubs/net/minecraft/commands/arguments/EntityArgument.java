// Stand-in for Minecraft's EntityArgument: a player named on the command line (a player name or @s).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** Parses the word as given; the player is looked up when the command asks for it. */
public class EntityArgument implements ArgumentType<String> {
    private EntityArgument() {}

    public static EntityArgument player() {
        return new EntityArgument();
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        String target = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        if (target.equals("@s")) return source.getPlayerOrException();
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            if (player.getName().getString().equals(target)) return player;
        }
        throw new CommandSyntaxException("No player was found named '" + target + "'");
    }

    @Override
    public String parse(String word) throws CommandSyntaxException {
        if (word.isEmpty()) throw new CommandSyntaxException("Expected a player name");
        if (word.startsWith("@") && !word.equals("@s")) {
            throw new CommandSyntaxException("Unsupported selector '" + word + "' (use a player name or @s)");
        }
        return word;
    }
}
