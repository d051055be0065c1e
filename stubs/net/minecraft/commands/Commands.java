// Stand-in for Minecraft's Commands: the server's command dispatcher and the helpers that build command nodes.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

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
                        .executes(ctx -> summon(ctx, ctx.getSource().getPosition()))
                        .then(argument("x", DoubleArgumentType.doubleArg(-3.0E7, 3.0E7))
                                .then(argument("y", DoubleArgumentType.doubleArg(-3.0E7, 3.0E7))
                                        .then(argument("z", DoubleArgumentType.doubleArg(-3.0E7, 3.0E7))
                                                .executes(ctx -> summon(ctx, xyz(ctx))))))));
        dispatcher.register(literal("tp").requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(argument("x", DoubleArgumentType.doubleArg(-3.0E7, 3.0E7))
                        .then(argument("y", DoubleArgumentType.doubleArg(-3.0E7, 3.0E7))
                                .then(argument("z", DoubleArgumentType.doubleArg(-3.0E7, 3.0E7)).executes(ctx -> {
                                    Entity entity = ctx.getSource().getPlayerOrException();
                                    Vec3 to = xyz(ctx);
                                    entity.teleportTo(to.x, to.y, to.z);
                                    ctx.getSource().sendSuccess(() -> Component.literal("Teleported "
                                            + entity.getName().getString() + " to " + to), true);
                                    return 1;
                                })))));
        dispatcher.register(literal("kill").requires(hasPermission(LEVEL_GAMEMASTERS)).executes(ctx -> {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            player.hurtServer(player.level(), player.level().damageSources().genericKill(), Float.MAX_VALUE);
            ctx.getSource().sendSuccess(() -> Component.literal("Killed " + player.getName().getString()), true);
            return 1;
        }));
    }

    private static Vec3 xyz(CommandContext<CommandSourceStack> ctx) {
        return new Vec3(DoubleArgumentType.getDouble(ctx, "x"), DoubleArgumentType.getDouble(ctx, "y"),
                DoubleArgumentType.getDouble(ctx, "z"));
    }

    @SuppressWarnings("unchecked")
    private static int give(CommandContext<CommandSourceStack> ctx, int count) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Item item = ((Holder<Item>) ctx.getArgument("item", Holder.class)).value();
        ItemStack stack = new ItemStack(item, count);
        String name = stack.getHoverName().getString();
        player.getInventory().add(stack);
        ctx.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + name + "] to "
                + player.getName().getString()), true);
        return 1;
    }

    private static int summon(CommandContext<CommandSourceStack> ctx, Vec3 at) throws CommandSyntaxException {
        EntityType<?> type = ResourceArgument.getSummonableEntityType(ctx, "entity").value();
        Entity entity = type.create(ctx.getSource().getLevel(), EntitySpawnReason.COMMAND);
        if (entity == null) throw new CommandSyntaxException("Unable to summon entity");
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
