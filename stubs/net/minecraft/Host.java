// The host: does for the mod what Minecraft and Fabric do (loads its entrypoints, runs a server with one
// player and a client, and reads what the player types). Holds none of the mod's own logic.
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Drives the mod from standard input: it loads the main and then the client entrypoints listed in
 * fabric.mod.json, starts the server, joins one player with a client, then runs each typed line
 * followed by the ticks that line asks for. Lines starting with a slash go to the command
 * dispatcher; other first words act for the player (keys, screens, using and breaking blocks,
 * attacking, listing) and print what they show. Each tick runs the server, then the client, then
 * respawns dead players. `as` runs a line for another joined player, and `quit` ends the loop
 * before the server stops.
 */
public final class Host {
    static {
        // The mod's log goes where the player reads, without the thread name.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
    }

    private static PrintStream out = System.out;

    private final MinecraftServer server = new MinecraftServer();
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private ServerPlayer player;
    private Minecraft client;
    private boolean quit;

    private Host() {}

    /** Prints one line of what the player is told or shown (chat, overlay, feedback, screens). */
    public static synchronized void say(String line) {
        out.println(line);
    }

    public static void main(String[] args) throws Exception {
        out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        Host host = new Host();
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!host.quit && (line = in.readLine()) != null) {
            host.run(line.trim());
        }
        host.stop();
    }

    /** Loads the mod as Fabric does, starts the server and lets the player join with a client. */
    private void start() throws Exception {
        JsonObject mod;
        try (var stream = Host.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (stream == null) throw new IllegalStateException("fabric.mod.json is not on the classpath");
            mod = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (String name : entrypoints(entrypoints, "main")) {
            ((ModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitialize();
        }
        // A physical client, as in single player.
        for (String name : entrypoints(entrypoints, "client")) {
            ((ClientModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        server.startServer();
        player = join("Player", true);
        say("[host] " + mod.get("id").getAsString() + " loaded; " + player.getName().getString() + " joined");
    }

    private static Iterable<String> entrypoints(JsonObject entrypoints, String side) {
        JsonArray list = entrypoints == null ? null : entrypoints.getAsJsonArray(side);
        java.util.List<String> names = new java.util.ArrayList<>();
        // Only the plain string form of an entrypoint is read, whereas Fabric also accepts an
        // object naming a value and a language adapter.
        if (list != null) for (JsonElement e : list) names.add(e.getAsString());
        return names;
    }

    /** A player joins as the project's own SelfTestBot does: a server-side connection on an in-memory channel. */
    private ServerPlayer join(String name, boolean withClient) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer joined = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        // The client is there before the player joins, so what the server sends on joining reaches it.
        if (withClient) client = Minecraft.start(joined);
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        server.getPlayerList().placeNewPlayer(connection, joined, CommonListenerCookie.createInitial(profile, false));
        players.put(name, joined);
        return joined;
    }

    private void stop() {
        server.stopServer();
        say("[host] stopped");
    }

    /** Runs one line, then the ticks it takes (one, unless it says otherwise). */
    private void run(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        try {
            int ticks = act(player, line);
            for (int i = 0; i < ticks; i++) tick();
        } catch (RuntimeException e) {
            say("[host] " + line + ": " + e);
            e.printStackTrace(out);
        }
    }

    private int act(ServerPlayer who, String line) {
        String[] w = line.split(" +");
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
        if (line.startsWith("/")) {
            try {
                server.getCommands().getDispatcher().execute(line.substring(1), new CommandSourceStack(who));
            } catch (CommandSyntaxException e) {
                say("[error] " + e.getMessage());
            }
            return 1;
        }
        switch (w[0]) {
            case "wait" -> {
                return Integer.parseInt(w[1]);
            }
            case "key" -> {
                int held = w.length > 2 ? Integer.parseInt(w[2]) : 1;
                if (!KeyMapping.hostHold(w[1], held)) say("[host] no key mapping " + w[1]);
                // A line after the ticks runs one tick in, while the key is held (`key key.sneak 20 use`).
                if (w.length > 3) {
                    tick();
                    for (int i = 0, n = act(who, line.split(" +", 4)[3]); i < n; i++) tick();
                }
                // The ticks it is held, and one more in which it is let go.
                return held + 1;
            }
            case "screen" -> client.describeScreen().forEach(s -> say("[screen] " + s));
            case "click" -> {
                if (!client.clickButton(rest)) say("[host] no button " + rest);
            }
            case "close" -> client.closeScreen();
            case "mouse" -> client.movePointer(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            case "hud" -> client.hudTexts().forEach(s -> say("[hud] " + s));
            case "use" -> {
                int held = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                ItemStack stack = who.getMainHandItem();
                InteractionResult result = stack.use(who.level(), who, InteractionHand.MAIN_HAND);
                if (!who.isUsingItem()) return 1;
                for (int i = 0; i < held; i++) tick();
                who.releaseUsingItem();
            }
            case "useon" -> useOn(who, pos(w, 1));
            case "break" -> {
                return breakBlock(who, pos(w, 1));
            }
            case "interact" -> {
                Entity target = entity(who, w[1]);
                if (target != null) target.interact(who, InteractionHand.MAIN_HAND);
            }
            case "attack" -> {
                Entity target = entity(who, w[1]);
                if (target != null) {
                    who.swing(InteractionHand.MAIN_HAND, true);
                    who.attack(target);
                }
            }
            case "entities" -> listEntities(who);
            case "select" -> who.getInventory().setSelectedSlot(Integer.parseInt(w[1]));
            case "inv" -> {
                for (int slot = 0; slot < who.getInventory().getContainerSize(); slot++) {
                    ItemStack stack = who.getInventory().getItem(slot);
                    if (!stack.isEmpty()) say("[inv] " + slot + ": " + stack + " \"" + stack.getHoverName().getString() + "\"");
                }
                if (who.totalExperience > 0) {
                    say("[inv] experience level " + who.experienceLevel + " (" + who.totalExperience + " points)");
                }
            }
            case "look" -> {
                who.setYRot(Float.parseFloat(w[1]));
                who.setYHeadRot(Float.parseFloat(w[1]));
                if (w.length > 2) who.setXRot(Float.parseFloat(w[2]));
            }
            case "join" -> join(w[1], false);
            case "as" -> {
                ServerPlayer other = players.get(w[1]);
                if (other == null) {
                    say("[host] no player " + w[1]);
                    return 1;
                }
                return act(other, rest.substring(rest.indexOf(' ') + 1));
            }
            case "quit" -> {
                quit = true;
                return 0;
            }
            default -> say("[host] unknown line: " + line);
        }
        return 1;
    }

    /** One tick: the server, then the client; a dead player respawns on the host's respawn step. */
    private void tick() {
        server.tickServer();
        client.tick();
        for (ServerPlayer p : players.values()) {
            // The respawn happens on the next tick without the player asking, whereas Minecraft
            // waits for the client to request it from the death screen.
            if (p.isDeadOrDying() && server.getPlayerList().getPlayers().contains(p)) {
                server.getPlayerList().respawn(p);
            }
        }
    }

    /** Uses the held item on a block: the block's own use first, else a held block is placed on top of it. */
    private void useOn(ServerPlayer who, BlockPos pos) {
        ServerLevel level = who.level();
        BlockState state = level.getBlockState(pos);
        // The hit is always on the top face and a held block goes above it, whereas Minecraft uses
        // the face the player looks at and places against that face.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        if (state.useWithoutItem(level, who, hit) != InteractionResult.PASS) return;
        ItemStack stack = who.getMainHandItem();
        if (stack.getItem() instanceof net.minecraft.world.item.BlockItem item) {
            BlockPos at = pos.above();
            BlockState placed = item.getBlock().defaultBlockState();
            if (dev.architectury.event.events.common.BlockEvent.PLACE.invoker()
                    .placeBlock(level, at, placed, who).interruptsFurtherEvaluation()) return;
            level.setBlock(at, placed, 3);
            stack.shrink(1);
        }
    }

    /** Mines a block as the player's hand would: as many ticks as its hardness takes, then it breaks. */
    private int breakBlock(ServerPlayer who, BlockPos pos) {
        ServerLevel level = who.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return 1;
        float progress = who.isCreative() ? 1.0f : state.getDestroyProgress(who, level, pos);
        if (progress <= 0) {
            say("[host] " + state + " can't be broken");
            return 1;
        }
        int ticks = (int) Math.ceil(1.0f / progress);
        for (int i = 1; i < ticks; i++) tick();
        if (dev.architectury.event.events.common.BlockEvent.BREAK.invoker()
                .breakBlock(level, pos, state, who).interruptsFurtherEvaluation()) return 1;
        var blockEntity = level.getBlockEntity(pos);
        level.removeBlock(pos, false);
        if (!who.isCreative() && who.hasCorrectToolForDrops(state)) {
            state.getBlock().playerDestroy(level, who, pos, state, blockEntity, who.getMainHandItem());
        }
        return 1;
    }

    private Entity entity(ServerPlayer who, String id) {
        Entity e = who.level().getEntity(Integer.parseInt(id));
        if (e == null) say("[host] no entity " + id);
        return e;
    }

    private void listEntities(ServerPlayer who) {
        AABB box = who.getBoundingBox().inflate(48);
        for (Entity e : who.level().getEntities((Entity) null, box, x -> true)) {
            String line = e.getId() + " " + net.minecraft.world.entity.EntityType.getKey(e.getType())
                    + " \"" + e.getName().getString() + "\""
                    + String.format(" at %.1f %.1f %.1f", e.getX(), e.getY(), e.getZ());
            if (e instanceof LivingEntity living) {
                line += String.format(" health %.1f/%.1f", living.getHealth(), living.getMaxHealth());
                // What the player would see on it: its effects (level, ticks left) and flames.
                for (var fx : living.getActiveEffects()) {
                    line += " " + net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getKey(fx.getEffect().value())
                            .getPath() + " " + (fx.getAmplifier() + 1) + " " + fx.getDuration() + "t";
                }
            }
            if (e.getRemainingFireTicks() > 0) line += " burning " + e.getRemainingFireTicks() + "t";
            if (e instanceof Display display) line += " " + display.shows() + " tags " + e.entityTags();
            say("[entity] " + line);
        }
    }

    private static BlockPos pos(String[] w, int from) {
        return new BlockPos(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }
}
