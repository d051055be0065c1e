// Stand-in for Minecraft's Commands: the server's command dispatcher and the helpers that build command nodes.
package net.minecraft.commands;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Registers only locate structure, give, summon, tp, kill and data merge entity, while Minecraft's
 * Commands registers the full vanilla command set.
 */
public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Host-facing: created by the server when it starts, with the few vanilla nodes a player trying the mod needs;
     * the mod's nodes are added by CommandRegistrationEvent.
     */
    public Commands() {
        // The mod attaches its structures under this node.
        dispatcher.register(literal("locate").then(literal("structure")));
        dispatcher.register(literal("give").requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(argument("item", ResourceArgument.resource(null, Registries.ITEM))
                        .executes(ctx -> give(ctx, 1))
                        .then(argument("count", IntegerArgumentType.integer(1, 6400))
                                .executes(ctx -> give(ctx, IntegerArgumentType.getInteger(ctx, "count"))))));
        dispatcher.register(literal("summon").requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(argument("entity", ResourceArgument.resource(null, Registries.ENTITY_TYPE))
                        .executes(ctx -> summon(ctx, ctx.getSource().getPosition(), null))
                        .then(position(ctx -> summon(ctx, xyz(ctx), null), argument("nbt", NBT)
                                .executes(ctx -> summon(ctx, xyz(ctx), ctx.getArgument("nbt", CompoundTag.class)))))));
        // With no targets, only a player source can be teleported; vanilla /tp moves whatever
        // entity runs the command.
        dispatcher.register(literal("tp").requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(position(ctx -> teleport(ctx, List.of(ctx.getSource().getPlayerOrException())), null))
                .then(argument("targets", EntityArgument.entities())
                        .then(position(ctx -> teleport(ctx, EntityArgument.getEntities(ctx, "targets")), null))));
        // With no targets, only a player source can be killed; vanilla /kill acts on any entity
        // that runs it.
        dispatcher.register(literal("kill").requires(hasPermission(LEVEL_GAMEMASTERS))
                .executes(ctx -> kill(ctx, List.of(ctx.getSource().getPlayerOrException())))
                .then(argument("targets", EntityArgument.entities())
                        .executes(ctx -> kill(ctx, EntityArgument.getEntities(ctx, "targets")))));
        dispatcher.register(literal("data").requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(literal("merge").then(literal("entity").then(argument("target", EntityArgument.entities())
                        .then(argument("nbt", NBT).executes(ctx -> {
                            Entity entity = EntityArgument.getEntity(ctx, "target");
                            // The tag is loaded even when the target is a player, whereas vanilla
                            // /data merge entity refuses players.
                            entity.load(ctx.getArgument("nbt", CompoundTag.class));
                            ctx.getSource().sendSuccess(() -> Component.literal("Modified entity data of "
                                    + entity.getName().getString()), true);
                            return 1;
                        }))))));
    }

    /** One coordinate: a number, or {@code ~} with an optional offset from the source's own. */
    private record Coordinate(boolean relative, double value) {
        double from(double own) {
            return relative ? own + value : value;
        }
    }

    private static final ArgumentType<Double> NUMBER = DoubleArgumentType.doubleArg(-3.0E7, 3.0E7);
    /**
     * Accepts only plain numbers and ~ offsets, so there are no ^ local coordinates, and whole x
     * and z values are not centred by 0.5 as vanilla does.
     */
    private static final ArgumentType<Coordinate> COORDINATE = word -> word.startsWith("~")
            ? new Coordinate(true, word.length() == 1 ? 0 : NUMBER.parse(word.substring(1)))
            : new Coordinate(false, NUMBER.parse(word));
    private static final ArgumentType<CompoundTag> NBT = TagParser::parseCompoundFully;

    /** The nodes {@code <x> <y> <z>}, running {@code command}, with {@code next} (if any) after them. */
    private static RequiredArgumentBuilder<CommandSourceStack, Coordinate> position(Command<CommandSourceStack> command,
            ArgumentBuilder<CommandSourceStack, ?> next) {
        var z = argument("z", COORDINATE).executes(command);
        if (next != null) z.then(next);
        return argument("x", COORDINATE).then(argument("y", COORDINATE).then(z));
    }

    private static Vec3 xyz(CommandContext<CommandSourceStack> ctx) {
        Vec3 own = ctx.getSource().getPosition();
        return new Vec3(ctx.getArgument("x", Coordinate.class).from(own.x),
                ctx.getArgument("y", Coordinate.class).from(own.y), ctx.getArgument("z", Coordinate.class).from(own.z));
    }

    private static String who(List<Entity> entities) {
        return entities.size() == 1 ? entities.get(0).getName().getString() : entities.size() + " entities";
    }

    private static int teleport(CommandContext<CommandSourceStack> ctx, List<Entity> entities) {
        Vec3 to = xyz(ctx);
        for (Entity entity : entities) entity.teleportTo(to.x, to.y, to.z);
        ctx.getSource().sendSuccess(() -> Component.literal("Teleported " + who(entities) + " to " + to), true);
        return entities.size();
    }

    /** A living target dies as from /kill's damage; anything else is removed. */
    private static int kill(CommandContext<CommandSourceStack> ctx, List<Entity> entities) {
        for (Entity entity : entities) {
            if (entity instanceof LivingEntity living && entity.level() instanceof ServerLevel level) {
                living.hurtServer(level, level.damageSources().genericKill(), Float.MAX_VALUE);
            } else {
                entity.discard();
            }
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Killed " + who(entities)), true);
        return entities.size();
    }

    @SuppressWarnings("unchecked")
    private static int give(CommandContext<CommandSourceStack> ctx, int count) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Item item = ((Holder<Item>) ctx.getArgument("item", Holder.class)).value();
        ItemStack stack = new ItemStack(item, count);
        String name = stack.getHoverName().getString();
        // The result of add is ignored, so items that do not fit are not dropped at the player as
        // vanilla /give does.
        player.getInventory().add(stack);
        ctx.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + name + "] to "
                + player.getName().getString()), true);
        return 1;
    }

    private static int summon(CommandContext<CommandSourceStack> ctx, Vec3 at, CompoundTag nbt)
            throws CommandSyntaxException {
        EntityType<?> type = ResourceArgument.getSummonableEntityType(ctx, "entity").value();
        Entity entity = type.create(ctx.getSource().getLevel(), EntitySpawnReason.COMMAND);
        if (entity == null) throw new CommandSyntaxException("Unable to summon entity");
        if (nbt != null) entity.load(nbt);
        entity.snapTo(at.x, at.y, at.z, 0.0f, 0.0f);
        if (!ctx.getSource().getLevel().addFreshEntity(entity)) throw new CommandSyntaxException("Unable to summon entity");
        ctx.getSource().sendSuccess(() -> Component.literal("Summoned new " + entity.getName().getString()
                + " (id " + entity.getId() + ")"), true);
        return 1;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** True for sources whose permission level is at least {@code level}. */
    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.permissionLevel >= level;
    }
}
