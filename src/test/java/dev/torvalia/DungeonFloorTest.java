package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Entering the Spire's floors and gate dungeons, and what a cleared floor or a slain guardian gives. */
class DungeonFloorTest {
    /** No tower of its own, no gates opening or leaking by themselves: only what the test does. */
    static final String QUIET = "\"towerEnabled\":false,\"naturalSpawn\":false,\"gateLeaks\":false";

    static void config(Path dir, String dungeon) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // The whole file is overwritten and only the dungeon section is written, so every other
        // setting keeps its default.
        Files.writeString(dir.resolve("config/torvalia.json"), "{\"dungeon\":{" + dungeon + "}}");
    }

    /** Each text appears after the one before it. */
    static void inOrder(String out, String... texts) {
        int at = 0;
        for (String t : texts) {
            // The search goes on from the end of the last match, so one occurrence can't satisfy
            // two entries.
            at = out.indexOf(t, at);
            assertTrue(at >= 0, "missing in order: " + t + "\n" + out);
            at += t.length();
        }
    }

    /**
     * Rounds of hits on the entity ids from..to, where a fresh world's first floor puts its mobs (ids are handed out
     * in spawn order); the strength that fells a mob a hit is spent once the floor is built, so its mobs are not
     * scaled to the player's level.
     */
    static List<String> attacks(int rounds, int from, int to, int pause) {
        List<String> lines = new ArrayList<>(List.of("/torvalia level set 100", "/torvalia stat strength 200"));
        for (int r = 0; r < rounds; r++) {
            // Both bounds are included: from 2 to 9 is eight ids per round.
            for (int id = from; id <= to; id++) lines.add("attack " + id);
            lines.add("wait " + pause);
        }
        return lines;
    }

    /**
     * The player walks into the tower's entrance; the other walks are /tp into the portal's cell. The tower is
     * entered again at the highest floor reached.
     */
    @Test
    void gateTowerAndExitPortalsLeadInOutUpAndDownAndTheScrollLeads(@TempDir Path dir) throws Exception {
        config(dir, QUIET);
        // The second leave and the scroll used in the overworld must both be refused, so the
        // scroll is still held for the last use inside the tower.
        String out = HostRun.run(dir, "close", "/tp 200.5 64 200.5", "/torvalia gate spawn e", "wait 120",
                "/torvalia gate leave", "/torvalia gate leave", "/tp 0.5 64 40.5", "/give torvalia:gate_leave", "use",
                "/torvalia tower build", "wait 60", "/tp 70.5 64 -3.5", "key key.forward 25", "wait 105",
                "/tp 4247.5 41 25.5", "wait 130", "/tp 8197.5 41 49.5", "wait 70", "/tp 4102.5 41 120.5", "wait 2",
                "/tp 70.5 64 0.5", "wait 70", "use", "inv");

        inOrder(out, "[chat Player] [Torvalia] You are pulled through the gate into a E-Rank dungeon!",
                "built (Catacombs, BOSS)", "[chat Player] [Torvalia] E-Rank gate dungeon.",
                "[chat Player] [Torvalia] You return from the Spire.", "[error] You are not inside a dungeon",
                "[overlay Player] The scroll only works inside a dungeon.",
                "[chat Player] You pass beneath the arch of the Spire.", "Floor 1 built (Catacombs, NORMAL)",
                "[chat Player] Floor 1 / 42", "[chat Player] Floor 2 / 42", "[chat Player] Floor 1 / 42",
                "[chat Player] [Torvalia] You return from the Spire.",
                "[chat Player] You pass beneath the arch of the Spire.", "[chat Player] Floor 2 / 42",
                "[chat Player] [Torvalia] You return from the Spire.");
        // No inv lines means the inventory is empty.
        assertFalse(out.contains("[inv]"), "the scroll is used up\n" + out);
    }

    @Test
    void theLastMobSlainClearsTheFloorAndABrokenChestSpills(@TempDir Path dir) throws Exception {
        // One base mob and none added per floor leave one mob, which ids 2 to 9 are sure to
        // include.
        config(dir, QUIET + ",\"mobBase\":1,\"mobPerFloor\":0.0");
        List<String> lines = new ArrayList<>(List.of("close", "/torvalia tower floor 1", "wait 70"));
        lines.addAll(attacks(1, 2, 9, 1));
        lines.addAll(List.of("inv", "/tp 4119.5 41 49.5", "break 4119 41 48", "wait 15", "inv"));
        String out = HostRun.run(dir, lines.toArray(String[]::new));

        inOrder(out, "Floor 1 built (Catacombs, NORMAL): ", " 1 mobs", "[overlay Player] Monsters slain: 1/1",
                "[chat Player] [Torvalia] Floor 1 cleared. The monsters will return in time.");
        // This teleport comes just before the chest is broken; nothing may be held before it.
        int broken = out.indexOf("Teleported Player to (4119.5");
        assertFalse(out.substring(0, broken).contains("[inv] 0: "), out);
        assertTrue(out.substring(broken).contains("[inv] 0: "), "the chest's contents are picked up\n" + out);
    }

    @Test
    void theGuardianRewardsOnceAndOpensTheWayUp(@TempDir Path dir) throws Exception {
        config(dir, QUIET + ",\"mobBase\":1,\"mobPerFloor\":0.0");
        List<String> lines = new ArrayList<>(List.of("close", "/torvalia tower floor 10", "wait 70"));
        // Twelve rounds with 14-tick pauses give the guardian time to fall.
        lines.addAll(attacks(12, 2, 9, 14));
        lines.addAll(List.of("inv", "/tp 41098.5 41 70.5", "wait 45", "entities"));
        String out = HostRun.run(dir, lines.toArray(String[]::new));

        inOrder(out, "[chat Player] A guardian lairs on this floor. The way up is sealed until it falls.",
                "[chat Player] [Torvalia] The guardian of floor 10 has fallen!",
                "[chat Player] [Torvalia] First clear reward: ", "[inv] 0: 5 torvalia:gate_shard",
                "[inv] 1: 1 torvalia:echo_shard", "\"Up to Floor 11\"");
        // Hits go on after the guardian falls, yet reward and message must come only once.
        assertEquals(1, HostRun.count(out, "First clear reward"), out);
        assertEquals(1, HostRun.count(out, "has fallen"), out);
    }

    /** A crystal that can't be mined at all shows its state: weakened or whole. */
    @Test
    void aRebuiltGuardianFloorStaysSealedWithWholeCrystals(@TempDir Path dir) throws Exception {
        // A hardness of -1 makes both crystal states unbreakable, so the break reports the state.
        config(dir, QUIET + ",\"mobBase\":1,\"mobPerFloor\":0.0,\"crystalHardness\":-1,\"crystalWeakHardness\":-1,"
                + "\"buildMillisPerTick\":1000");
        List<String> lines = new ArrayList<>(List.of("close", "/torvalia tower floor 10", "wait 70"));
        lines.addAll(attacks(12, 2, 9, 14));
        // Regen rebuilds floor 10 with its guardian; 450 ticks leave time for the rebuild before
        // the way up is checked.
        lines.addAll(List.of("/torvalia tower regen 10", "/torvalia tower floor 10", "wait 450", "/tp 41098.5 41 70.5",
                "wait 45", "entities", "break 41060 41 54"));
        String out = HostRun.run(dir, lines.toArray(String[]::new));

        inOrder(out, "The guardian of floor 10 has fallen!", "Floor 10 rebuilt (", "\"Guardian of Floor 10\"",
                "mana_crystal}[weakened=false] can't be broken");
        // After the rebuild the way up must be sealed again.
        assertFalse(out.substring(out.indexOf("Floor 10 rebuilt (")).contains("\"Up to Floor 11\""), out);
    }
}
