/*
 * Starts the host once and checks three things: the mod's initialisation log line, that the config
 * it wrote to config/torvalia.json has each of the eight named sections, and that the awakening
 * stone is registered, by giving one and listing the inventory.
 */
package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @Test
    void startRunsTheModInitWritesTheConfigAndRegistersItems(@TempDir Path dir) throws Exception {
        String out = HostRun.run(dir, "/give torvalia:awakening_stone", "inv");

        assertTrue(out.contains("Torvalia initialised"), out);
        JsonObject config = JsonParser.parseString(Files.readString(dir.resolve("config/torvalia.json")))
                .getAsJsonObject();
        // Each section is checked separately, so a failure names the missing one.
        for (String section : new String[] {"combat", "magic", "echo", "trade", "dungeon", "rogue", "warrior", "ranger"}) {
            assertTrue(config.has(section), section + " missing in " + config);
        }
        assertTrue(out.contains("torvalia:awakening_stone \"Awakening Stone\""), out);
    }
}
