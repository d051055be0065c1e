/*
 * Checks the Summoner's echo binding through scripted sessions. With the bind chance set by
 * command, a kill leaves a soul body, and right-clicking it opens the bind screen, whose choice
 * lands in the roster and in world/data/player_data.json. A shared kill helper raises the player's
 * level and strength, then strikes one summoned zombie by id.
 */
package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Summoner's kill leaves a soul body (by the bind chance) that binds into the roster. */
class EchoBindTest {
    /** The player (prefix "" or "as NAME ") grows strong and kills a zombie in front of them, entity {@code id}. */
    static List<String> kill(String as, int id) {
        List<String> lines = new ArrayList<>(List.of(as + "/torvalia level set 40", as + "/torvalia stat strength 30",
                as + "/summon minecraft:zombie 0.5 64 2.5"));
        // Eight blows ten ticks apart, followed by a dump that shows whether a soul body stayed
        // behind.
        for (int i = 0; i < 8; i++) lines.addAll(List.of(as + "attack " + id, "wait 10"));
        lines.add("entities");
        return lines;
    }

    static String run(Path dir, List<String> lines) {
        return HostRun.run(dir, lines.toArray(String[]::new));
    }

    @Test
    void aSummonersKillLeavesASoulBodyThatTheBindPopupBindsIntoTheSavedRoster(@TempDir Path dir) throws Exception {
        List<String> lines = new ArrayList<>(List.of("click Summoner", "/torvalia echo chance 100"));
        lines.addAll(kill("", 3));
        // Entity 4 is the one spawned after zombie 3, where the soul body is expected.
        lines.addAll(List.of("interact 4", "screen", "click Group 2", "wait 2", "/torvalia echo list"));
        String out = run(dir, lines);
        assertTrue(out.contains("The Zombie leaves a soul body. Right-click it to bind it as an echo."), out);
        assertTrue(out.contains("[screen] EchoBindScreen: Bind Zombie"), out);
        assertTrue(out.contains("Free slots: 2"), out);
        assertTrue(out.contains("[chat Player] Zombie is bound to you as an echo."), out);
        assertTrue(out.contains("Echoes 1/2") && out.contains("1. Zombie"), out);
        // Whitespace is stripped so the match does not depend on how the JSON file is laid out.
        String saved = Files.readString(dir.resolve("world/data/player_data.json")).replaceAll("\\s", "");
        assertTrue(saved.contains("\"entries\":[{\"type\":\"minecraft:zombie\",\"name\":\"Zombie\",\"group\":1}]"), saved);
    }

    @Test
    void theBindChanceDecidesTheBodyZeroNeverHundredAlways(@TempDir Path dir) {
        List<String> lines = new ArrayList<>(List.of("click Summoner", "/torvalia echo chance 0", "/torvalia echo list"));
        lines.addAll(kill("", 3));
        lines.add("/torvalia echo chance 100");
        lines.addAll(kill("", 4));
        String out = run(dir, lines);
        // The feedback of the second chance command splits the output into the part at 0% and the
        // part at 100%.
        int at = out.indexOf("bind chance fixed at 100.0%");
        String never = out.substring(0, at), always = out.substring(at);
        assertTrue(never.contains("bind chance 0.0%)"), never);
        assertFalse(never.contains("soul") || never.contains("\"Zombie\""), never);
        assertTrue(always.contains("The Zombie leaves a soul body."), always);
        assertTrue(always.contains("torvalia:soul_body \"Soul of Zombie"), always);
    }

    @Test
    void onlyASummonerWithAFreeSlotBinds(@TempDir Path dir) {
        List<String> lines = new ArrayList<>(List.of("/torvalia echo chance 100", "join Bob"));
        // Bob is not a Summoner, so his kill of zombie 4 must leave no body. Player then becomes
        // one, kills zombie 5 and fills both slots by command before right-clicking the body,
        // entity 6, once plainly and once while sneaking.
        lines.addAll(kill("as Bob ", 4));
        lines.add("click Summoner");
        lines.addAll(kill("", 5));
        lines.addAll(List.of("/torvalia echo add minecraft:zombie", "/torvalia echo add minecraft:spider", "interact 6", "screen", "key key.sneak 3 interact 6", "/torvalia echo list"));
        String out = run(dir, lines);
        String bob = out.substring(0, out.indexOf("You awakened as a Summoner"));
        assertTrue(bob.contains("Summoned new Zombie (id 4)") && !bob.contains("\"Zombie\""), bob);
        assertFalse(bob.contains("soul"), bob);
        // With no free slot, the group button is shown inactive.
        assertTrue(out.contains("[screen] button [Group 1: Guard (2)] (inactive)"), out);
        assertTrue(out.contains("No free echo slot. Use an Echo Shard or release an echo."), out);
        assertTrue(out.contains("Echoes 2/2"), out);
    }
}
