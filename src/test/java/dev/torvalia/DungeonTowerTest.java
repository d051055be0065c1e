/*
 * Checks the Spire's life cycle through commands: a queued build that finishes over later ticks,
 * prebuilding, rebuilding and visiting floors along with their errors. It also checks that state
 * saved under world/data survives a second run on the same directory.
 */
package dev.torvalia;

import static dev.torvalia.DungeonFloorTest.QUIET;
import static dev.torvalia.DungeonFloorTest.config;
import static dev.torvalia.DungeonFloorTest.inOrder;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Spire in the overworld and its floors, built over the ticks; and what is kept over a restart. */
class DungeonTowerTest {
    @Test
    void theTowerIsBuiltOverTheTicksAndItsFloorsAreBuiltRebuiltAndVisited(@TempDir Path dir) throws Exception {
        config(dir, QUIET);
        // Building twice in a row shows that the first build is still queued. The player steps 40
        // blocks away before the wait. Regen 3 is sent twice so the second meets a floor still
        // being rebuilt, and floor 99 goes past the Spire's floors.
        String out = HostRun.run(dir, "close", "/torvalia tower info", "/tp 200.5 64 200.5",
                "/torvalia tower build here", "/torvalia tower build here", "/tp 200.5 64 240.5", "wait 80",
                "/torvalia tower info", "entities", "/torvalia tower prebuild 3", "wait 90", "/torvalia tower prebuild 99",
                "/torvalia tower regen 3", "/torvalia tower regen 3", "wait 420", "/torvalia tower floor 3",
                "/torvalia tower floor 99");

        inOrder(out, "Tower in the overworld: not built", "[feedback] Building the tower...",
                "[error] The tower is already being built", "[feedback] The tower stands at 200, 64, 200",
                "Tower in the overworld: built at 200, 64, 200", "\"Skill Broker\"", "\"Scholar\"",
                "[feedback] Floor 3 is ready", "[error] No such floor",
                "[feedback] Rebuilding floor 3 (players on it are sent home)",
                "[error] No such floor, or it is being built right now", "Floor 3 rebuilt (",
                "[feedback] Floor 3 has been rebuilt", "[chat Player] Floor 3 / 42",
                "[error] The Spire only has 42 floors");
        // The first info comes before the build: the build is queued, not done at once.
        assertFalse(out.substring(0, out.indexOf("Building the tower...")).contains("stands at"), out);
    }

    /** Blocks and entities are not kept by the host: the hall and its NPCs come back by themselves. */
    @Test
    void theDungeonStateIsThereAgainAfterARestartAndTheHallGetsItsNpcsBack(@TempDir Path dir) throws Exception {
        config(dir, QUIET);
        // The first run builds the tower, visits floor 2, leaves and places a B-Rank gate, so the
        // second run starts on the same directory with that state behind it.
        HostRun.run(dir, "close", "/tp 0.5 64 60.5", "/torvalia tower build", "wait 60", "/torvalia tower floor 2",
                "wait 80", "/torvalia gate leave", "/tp 300.5 64 300.5", "/torvalia gate spawn b");
        assertTrue(Files.exists(dir.resolve("world/data/spire.json")));

        // The second run issues no build or spawn command. The tower, the highest floor and the
        // gate must come from saved data, and the hall's NPCs must appear again while the player
        // stands near them.
        String out = HostRun.run(dir, "close", "/torvalia tower info", "/torvalia locate gate", "/tp 70.5 64 30.5",
                "wait 110", "entities");

        inOrder(out, "The Spire has 42 floors (1 generated). Tower in the overworld: built at 70, 64, 0. "
                        + "Your highest floor: 2", "[feedback] B-Rank gate at [300, 64, 300]", "\"Skill Broker\"");
    }
}
