/*
 * Checks party commands between the host Player and a joined player, Bob, and that a party enters
 * one gate together. It also runs the built-in self-test with its bot and reads the SELFTEST lines
 * it logs.
 */
package dev.torvalia;

import static dev.torvalia.DungeonFloorTest.QUIET;
import static dev.torvalia.DungeonFloorTest.config;
import static dev.torvalia.DungeonFloorTest.inOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Parties of two players, and the self-test with its bot. */
class DungeonPartyTest {
    /** Both step into the gate at once; without a party the second would get another rift than the first. */
    @Test
    void partyCommandsAndMembersEnterOneGateTogether(@TempDir Path dir) throws Exception {
        config(dir, QUIET);
        // The script first hits the error cases: inviting oneself, and accepting with no pending
        // invite. It then goes through a kick, a leave and a fresh invite, and finally both step
        // onto the gate's spot after Player has waited 30 blocks away from it.
        String out = HostRun.run(dir, "close", "join Bob", "/torvalia party invite Player",
                "as Bob /torvalia party accept", "/torvalia party invite Bob", "as Bob /torvalia party accept",
                "/torvalia party list", "/torvalia party kick Bob", "/torvalia party invite Bob",
                "as Bob /torvalia party accept", "as Bob /torvalia party leave", "/torvalia party leave",
                "/torvalia party invite Bob", "as Bob /torvalia party accept", "/tp 200.5 64 200.5",
                "/torvalia gate spawn e", "/tp 230.5 64 200.5", "wait 70", "/tp 200.5 64 200.5",
                "as Bob /tp 200.5 64 200.5", "wait 60", "entities");

        // Bob's leave empties the party, so Player's own leave afterwards finds none and fails.
        inOrder(out, "[chat Player] [Party] You cannot invite yourself.", "[chat Bob] [Party] You have no pending invite.",
                "[chat Bob] [Party] Player invited you to a party.", "[chat Player] [Party] Bob joined the party.",
                "[chat Player] [Party] Player (leader), Bob", "[chat Bob] [Party] You were removed from the party.",
                "[chat Player] [Party] The party disbanded.", "[chat Bob] [Party] You left the party.",
                "[error] You are not in a party", "[chat Player] [Party] Bob joined the party.");
        assertTrue(out.contains("[chat Bob] [Torvalia] You are pulled through the gate into a E-Rank dungeon!"), out);
        assertTrue(out.contains("[chat Player] [Torvalia] You are pulled through the gate into a E-Rank dungeon!"), out);
        // Only one entity dump is taken, so the first match for each name is that player's
        // position after entering.
        Matcher bob = Pattern.compile("\"Bob\" at (\\S+ \\S+ \\S+)").matcher(out);
        Matcher player = Pattern.compile("\"Player\" at (\\S+ \\S+ \\S+)").matcher(out);
        assertTrue(bob.find() && player.find(), out);
        String[] p = player.group(1).split(" "), b = bob.group(1).split(" ");
        // The gate itself stands at x 200, so an x past a million is taken as a position inside
        // the dungeon.
        assertTrue(Double.parseDouble(p[0]) > 1e6, "in the dungeon\n" + out);
        // The same rift (a mob may already have shoved one of them a little).
        assertEquals(Double.parseDouble(p[0]), Double.parseDouble(b[0]), 1.5, out);
        assertEquals(Double.parseDouble(p[2]), Double.parseDouble(b[2]), 1.5, out);
    }

    @Test
    void theSelfTestBuildsAndVerifiesFloorsAndItsBotWalksItsSteps(@TempDir Path dir) throws Exception {
        // Equal minimum and maximum fix the tower at twelve floors, and the bot is switched on.
        // The long wait gives the self-test and its bot time to finish.
        config(dir, "\"selfTest\":true,\"selfTestBot\":true,\"towerMinFloors\":12,\"towerMaxFloors\":12,"
                + "\"floorSize\":96");
        String out = HostRun.run(dir, "close", "wait 1400");

        // The bot's second kill leaves the shard count at 5, which shows that the guardian's
        // reward is paid only once.
        inOrder(out, "SELFTEST start: 12 floors", "SELFTEST plans: 12 floors", "unreachable=0, nondeterministic=0",
                "SELFTEST verify floor 1: ", "-> OK", "SELFTEST verify floor 12: ", "-> OK", "SELFTEST DONE",
                "SELFTEST BOT joined as SpireBot", "SELFTEST BOT pull active", "SELFTEST BOT boss reward: shards 0 -> 5",
                "SELFTEST BOT second kill gives shards 5 -> 5", "SELFTEST BOT after DOWN on floor 1: minecraft:overworld",
                "SELFTEST BOT DONE");
        assertFalse(out.contains("-> PROBLEM"), out);
    }
}
