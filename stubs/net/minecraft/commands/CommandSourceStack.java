// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the server), where, and where feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.Host;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    /** An operator's permission level. */
    private static final int OPERATOR = 4;

    private final MinecraftServer server;
    private final Entity entity;
    private final ServerLevel level;
    private final Vec3 position;
    final int permissionLevel;
    private final boolean silent;

    /** Host-facing: a player running a command, as an operator, at the player's place. */
    public CommandSourceStack(ServerPlayer player) {
        // Every player gets operator level here, where Minecraft uses the player's own permission
        // level.
        this(player.level().getServer(), player, player.level(), player.position(), OPERATOR, false);
    }

    /** Host-facing: the server itself (no entity), in the overworld at 0, 0, 0. */
    public CommandSourceStack(MinecraftServer server) {
        this(server, null, server.overworld(), Vec3.ZERO, OPERATOR, false);
    }

    private CommandSourceStack(MinecraftServer server, Entity entity, ServerLevel level, Vec3 position,
                               int permissionLevel, boolean silent) {
        this.server = server;
        this.entity = entity;
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.silent = silent;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** The entity running the command, or null for the server. */
    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    /** The same source, but its feedback and errors are not shown. */
    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, entity, level, position, permissionLevel, true);
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(server, entity, level, position, permissionLevel, silent);
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(server, entity, level, position, permissionLevel, silent);
    }

    /** Prints {@code [feedback] text} unless suppressed ({@code broadcastToAdmins} changes nothing here). */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) Host.say("[feedback] " + message.get().getString());
    }

    /** Prints {@code [error] text} unless suppressed. */
    public void sendFailure(Component message) {
        if (!silent) Host.say("[error] " + message.getString());
    }
}
