/*
 * Checks usable items through host runs: strength tomes capped at five reads, respec tokens
 * refunding only spent points, the info scroll naming the nearest foe, and trail markers that work
 * only on a dungeon floor, where kills drop gate shards. The tome reads are also checked in the
 * saved world data.
 */
package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemUsablesTest {
    @Test
    void tomesAddUpToFivePointsRespecRefundsTheRestAndTheScrollReports(@TempDir Path dir) throws Exception {
        // Six tomes are used and the sixth is refused; 200 experience then brings level 3, and two
        // points go to agility before two tokens are used.
        String out = HostRun.run(dir, "click Warrior", "/give torvalia:tome_of_strength 6",
                "use", "use", "use", "use", "use", "use",
                "/torvalia xp add 200", "/torvalia stat agility 2", "/give torvalia:respec_token 2",
                "select 1", "use", "use", "/torvalia status",
                "/summon minecraft:zombie 5 64 5", "/give torvalia:info_scroll", "select 2", "use", "inv");

        assertTrue(out.contains("Your strength is now 13 (5/5 tomes read)."), out);
        assertTrue(out.contains("[overlay Player] You can learn no more from this tome (5/5)."), out);
        // The tomes' points stay, the two spent on agility come back; a second token finds nothing to refund.
        assertTrue(out.contains("[chat Player] [Torvalia] Your stats unravel. 2 points refunded"), out);
        assertTrue(out.contains("[overlay Player] You have no spent stat points to refund."), out);
        assertTrue(out.contains("6 stat points\nstrength: 13  agility: 5"), out);
        assertTrue(out.contains("[chat Player] Level 3 Warrior, 6 unspent points"), out);
        // The zombie at 5, 5 stands about 6.36 blocks from the player at 0.5, 0.5, printed as 6.
        assertTrue(out.contains("[chat Player] Nearest foe: Zombie (6 blocks)."), out);
        // One token remains because the second refunded nothing, and the scroll was used up.
        assertTrue(out.contains("1: 1 torvalia:respec_token") && !out.contains("torvalia:info_scroll"), out);
        // Whitespace is stripped so the match does not depend on how the file is formatted.
        assertTrue(Files.readString(dir.resolve("world/data/trade_data.json")).replaceAll("\\s", "").contains("[5,0,0,0,0]"));
    }

    /** The first run learns the id the zombie summoned on floor 1 gets; the second (same lines) kills it. */
    @Test
    void markersOnlyGoDownInTheDungeonWhereKillsDropGateShards(@TempDir Path dir) throws Exception {
        String[] start = {"close", "/give torvalia:trail_marker 2", "use", "/torvalia tower floor 1", "wait 200",
                "/summon minecraft:zombie"};
        // Both runs share the same start lines, so the zombie gets the same id, which the second
        // run then attacks.
        String out = HostRun.run(dir.resolve("a"), start);
        Matcher id = Pattern.compile("Summoned new Zombie \\(id (\\d+)\\)").matcher(out);
        assertTrue(out.contains("[chat Player] Floor 1 / ") && id.find(), out);

        Files.createDirectories(dir.resolve("b/config"));
        // A drop chance of 1.0 makes a shard drop from the kill certain.
        Files.writeString(dir.resolve("b/config/torvalia.json"), "{\"trade\": {\"shardDropChance\": 1.0}}");
        String[] kill = {"use", "entities", "/give torvalia:netherite_knife", "select 1", "attack " + id.group(1),
                "wait 12", "attack " + id.group(1), "wait 12", "attack " + id.group(1), "wait 12",
                "attack " + id.group(1), "wait 12", "inv"};
        out = HostRun.run(dir.resolve("b"), java.util.stream.Stream.of(start, kill).flatMap(java.util.Arrays::stream)
                .toArray(String[]::new));

        // The use in the start lines comes before the teleport to floor 1 and is refused; the one
        // in the kill lines places an armor stand named X.
        assertTrue(out.contains("[overlay Player] Trail markers only work inside the dungeon."), out);
        assertTrue(out.matches("(?s).*\\[entity] \\d+ minecraft:armor_stand \"X\" at .*"), out);
        assertTrue(out.contains("torvalia:gate_shard \"Gate Shard\""), out);
    }
}
