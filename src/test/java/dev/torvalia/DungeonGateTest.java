/*
 * Drives sessions that place gates by command or let them open on their own. The output is checked
 * for labels, pulls into the dungeon, leaked mobs, the guardian's reward, the collapse and the
 * locate commands. Config comes from DungeonFloorTest.config, mostly with its QUIET settings, and
 * most checks go through DungeonFloorTest.inOrder.
 */
package dev.torvalia;

import static dev.torvalia.DungeonFloorTest.QUIET;
import static dev.torvalia.DungeonFloorTest.config;
import static dev.torvalia.DungeonFloorTest.inOrder;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Gates: placed by command or by themselves, labelled, pulling, leaking, cleared and collapsing; and locate. */
class DungeonGateTest {
    @Test
    void spawnedGatesCarryLabelsAndPullANearPlayerIn(@TempDir Path dir) throws Exception {
        config(dir, QUIET);
        // The floor-30 and village requests are made from x 300. The C-Rank gate is then placed at
        // 200, and the player waits four blocks from it so the gate can pull them in.
        String out = HostRun.run(dir, "close", "/tp 300.5 64 200.5", "/torvalia gate spawn floor 30",
                "/torvalia gate spawn village", "/tp 200.5 64 200.5", "/torvalia gate spawn c", "/tp 204.5 64 200.5",
                "wait 50", "entities", "wait 200");

        inOrder(out, "[feedback] Placed a gate of that floor's rank",
                "[error] No free spot found in a village within range (or that village already has a gate).",
                "[feedback] Placed a C-Rank gate", "\"C-Rank Gate\" at 200.5 65.2 200.5", "\"A dungeon lies beyond\"",
                "[chat Player] [Torvalia] You are pulled through the gate into a C-Rank dungeon!",
                "[chat Player] [Torvalia] C-Rank gate dungeon.");
    }

    @Test
    void gatesOpenByThemselvesAndAnUnattendedOneLeaksMobs(@TempDir Path dir) throws Exception {
        // A chance of 1.0, a check every 20 ticks and a limit of one natural gate let a single
        // gate open within the 60-tick wait. Village gates are turned off by their 0.0 chance.
        config(dir, "\"towerEnabled\":false,\"spawnChance\":1.0,\"spawnCheckTicks\":20,\"villageGateChance\":0.0,"
                + "\"maxNaturalGates\":1,\"spawnMaxDistance\":36");
        String out = HostRun.run(dir, "close", "/tp 500.5 64 500.5", "wait 60", "entities");

        inOrder(out, "[chat Player] [Torvalia] A gate has appeared...", "gate (floor ",
                "[chat Player] [Torvalia] Monsters are pouring out of the gate!");
        // A leaked mob shows up as an entity line with health that belongs to neither the player
        // nor an armor stand.
        assertTrue(out.lines().anyMatch(l -> l.startsWith("[entity] ") && l.contains(" health ")
                && !l.contains("minecraft:player") && !l.contains("armor_stand")), out);
    }

    /**
     * The gate's guardian gives the clear reward and weakens the crystals: one is mined in 90 ticks (at a weak
     * hardness of 3) while the collapse of 36 s runs, where an unweakened one would take 4500. The collapse then
     * kills who stayed; the cleared gate no longer pulls and goes once nobody stands at it.
     */
    @Test
    void theGateGuardianWeakensCrystalsThenTheGateCollapses(@TempDir Path dir) throws Exception {
        // Every gateMobCounts entry is 1, so the gate holds one mob whatever its rank.
        config(dir, QUIET + ",\"gateMobCounts\":[1,1,1,1,1,1],\"crystalWeakHardness\":3.0,\"gateCollapseScale\":0.2");
        List<String> lines = new ArrayList<>(List.of("close", "/tp 200.5 64 200.5", "/torvalia gate spawn e",
                "wait 130"));
        lines.addAll(DungeonFloorTest.attacks(12, 2, 20, 10));
        // After the guardian falls, the player is sent to a crystal and breaks it. The inventory
        // is dumped before and after the long wait in which the collapse runs out.
        lines.addAll(List.of("/tp 16252966.5 41 74.5", "break 16252966 41 73", "wait 12", "inv", "wait 700",
                "inv", "wait 100", "/tp 206.5 64 200.5", "wait 45", "entities", "/torvalia locate gate"));
        String out = HostRun.run(dir, lines.toArray(String[]::new));

        inOrder(out, "[chat Player] [Torvalia] The dungeon is unstable! It collapses in 0:36.",
                "[chat Player] [Torvalia] The gate guardian has fallen!",
                "[chat Player] [Torvalia] Clear reward: 200 XP, 3 Gate Shards and mana crystals.",
                "Teleported Player to (1.62529665E7", " torvalia:mana_crystal",
                "[overlay Player] DUNGEON COLLAPSING  0:1", "[overlay Player] THE GATE HAS COLLAPSED",
                "The dungeon collapsed around you. Everything you carried is lost.",
                "[chat Player] [Torvalia] You return from the Spire.", "[feedback] No open gate in this dimension.");
        // One crystal from the reward, one or two from the mined one.
        assertTrue(out.matches("(?s).*\\[inv\\] \\d: [23] torvalia:mana_crystal.*"), out);
        // From the collapse message on, no inventory line may appear, and the gate's label and a
        // closing notice must be gone. The player, set down beside the old gate, must stay where
        // they were put.
        String after = out.substring(out.indexOf("THE GATE HAS COLLAPSED"));
        assertFalse(after.contains("[inv]") || after.contains("E-Rank Gate") || after.contains("has been closed"), out);
        assertTrue(after.contains("\"Player\" at 206.5 64.0 200.5"), "not pulled back to the closed gate\n" + out);
    }

    @Test
    void locatePrintsWhereAndHowFar(@TempDir Path dir) throws Exception {
        config(dir, QUIET);
        // The first two locate calls run before anything exists and must find nothing. The later
        // ones, made from 0.5 64 100.5, must give the same position and distance for the spire and
        // for the C-Rank gate through /torvalia locate and through the vanilla /locate structure.
        String out = HostRun.run(dir, "close", "/torvalia locate spire", "/locate structure torvalia:gate",
                "/torvalia tower build", "wait 60", "/tp 30.5 64 40.5", "/torvalia gate spawn c", "/tp 0.5 64 100.5",
                "/torvalia locate", "/locate structure torvalia:spire", "/locate structure torvalia:gate");

        inOrder(out, "[feedback] The Spire has not been built yet.",
                "[error] Could not find a structure of type \"torvalia:gate\" in this dimension",
                "[feedback] The Spire at [70, 64, 27], 101 blocks north-east",
                "[feedback] C-Rank gate at [30, 64, 40], 67 blocks north-east",
                "[feedback] The nearest torvalia:spire is at [70, 64, 27] (101 blocks away)",
                "[feedback] The nearest torvalia:gate is at [30, 64, 40] (67 blocks away)");
    }
}
