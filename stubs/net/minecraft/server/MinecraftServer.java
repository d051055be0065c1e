// Stand-in for Minecraft's MinecraftServer: levels, players, commands and tick count; run by the host.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.TickEvent;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.scores.Scoreboard;

public class MinecraftServer {
    /** The world seed; fixed, so the world (and what the mod derives from the seed) is the same on every start. */
    private static final long SEED = 20240917L;
    private static final Pattern DIMENSION_FILE = Pattern.compile("data/([^/]+)/dimension/(.+)\\.json");

    private final Path runDir = Path.of(System.getProperty("host.runDir", "run"));
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final Scoreboard scoreboard = new Scoreboard();
    private Commands commands;
    private int tickCount;

    /** Host-facing. */
    public MinecraftServer() {
    }

    // ---- lifecycle (host-facing) ----

    /** Makes the levels and the commands, fires command registration, then SERVER_STARTED. */
    public void startServer() {
        Path world = runDir.resolve("world");
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, true, SEED, world.resolve("data")));
        for (Identifier id : dimensionFiles()) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
            if (levels.containsKey(key)) continue;
            Path data = world.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath()).resolve("data");
            levels.put(key, new ServerLevel(this, key, false, SEED, data));
        }
        commands = new Commands();
        // Null goes in for the command build context and the command selection, both of which
        // Architectury's event supplies on a real server.
        CommandRegistrationEvent.EVENT.invoker().register(commands.getDispatcher(), null, null);
        LifecycleEvent.SERVER_STARTED.invoker().stateChanged(this);
    }

    /** One tick: the count, every level, then SERVER_POST. */
    public void tickServer() {
        // Only SERVER_POST fires here; Architectury on a real server also fires SERVER_PRE before
        // the levels tick.
        tickCount++;
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tick();
        TickEvent.SERVER_POST.invoker().tick(this);
    }

    /** SERVER_STOPPING, every player quits, the saved data is written, SERVER_STOPPED. */
    public void stopServer() {
        LifecycleEvent.SERVER_STOPPING.invoker().stateChanged(this);
        for (ServerPlayer p : new ArrayList<>(playerList.getPlayers())) playerList.remove(p);
        saveEverything();
        LifecycleEvent.SERVER_STOPPED.invoker().stateChanged(this);
    }

    /** Writes every level's dirty saved data. */
    public void saveEverything() {
        for (ServerLevel level : levels.values()) level.getDataStorage().saveAndJoin();
    }

    /** The ids of the data/<ns>/dimension/<name>.json files on the classpath, sorted. */
    private static List<Identifier> dimensionFiles() {
        TreeSet<String> found = new TreeSet<>();
        try {
            Enumeration<URL> roots = MinecraftServer.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("file")) {
                    Path root = Path.of(url.toURI()).getParent();
                    try (Stream<Path> files = Files.walk(root.resolve("data"))) {
                        files.forEach(f -> found.add(root.relativize(f).toString().replace('\\', '/')));
                    }
                } else if (url.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) found.add(e.nextElement().getName());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        List<Identifier> ids = new ArrayList<>();
        for (String name : found) {
            Matcher m = DIMENSION_FILE.matcher(name);
            if (m.matches()) ids.add(Identifier.fromNamespaceAndPath(m.group(1), m.group(2)));
        }
        return ids;
    }

    // ---- what the mod asks for ----

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getTickCount() {
        return tickCount;
    }

    public Commands getCommands() {
        return commands;
    }

    /** The server itself as a command source (in the overworld, at its origin). */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this);
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }
}
