// Stand-in for Minecraft's EntityArgument: a player (a name or @s), or entities (a UUID or @e[tag=NAME]).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Parses the word as given; the player or entities are looked up when the command asks for them. */
public class EntityArgument implements ArgumentType<String> {
    private static final String UUID = "\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12}";
    private static final String TAGGED = "@e[tag=";

    private final boolean player;

    private EntityArgument(boolean player) {
        this.player = player;
    }

    public static EntityArgument player() {
        return new EntityArgument(true);
    }

    public static EntityArgument entities() {
        return new EntityArgument(false);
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

    /** The entities of every level that have the UUID or carry the tag (none found is no error). */
    public static List<Entity> getEntities(CommandContext<CommandSourceStack> context, String name) {
        // Vanilla's getEntities throws when nothing matches; here kill and tp then act on no one
        // and report 0 entities.
        String target = context.getArgument(name, String.class);
        String tag = target.startsWith(TAGGED) ? target.substring(TAGGED.length(), target.length() - 1) : null;
        List<Entity> found = new ArrayList<>();
        for (ServerLevel level : context.getSource().getServer().getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                if (tag != null ? e.entityTags().contains(tag) : e.getUUID().toString().equalsIgnoreCase(target)) {
                    found.add(e);
                }
            }
        }
        return found;
    }

    /** The one entity the target names. */
    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<Entity> found = getEntities(context, name);
        if (found.isEmpty()) throw new CommandSyntaxException("No entity was found");
        if (found.size() > 1) throw new CommandSyntaxException("Only one entity is allowed, but " + found.size() + " were found");
        return found.get(0);
    }

    @Override
    public String parse(String word) throws CommandSyntaxException {
        if (player) {
            if (word.isEmpty()) throw new CommandSyntaxException("Expected a player name");
            // Of the selectors, only @s is accepted; vanilla also accepts others such as @p and
            // @r.
            if (word.startsWith("@") && !word.equals("@s")) {
                throw new CommandSyntaxException("Unsupported selector '" + word + "' (use a player name or @s)");
            }
        } else if (!word.matches(UUID) && !word.matches("@e\\[tag=[\\w.+-]+]")) {
            throw new CommandSyntaxException("Invalid entity '" + word + "' (use a UUID or @e[tag=NAME])");
        }
        return word;
    }
}
