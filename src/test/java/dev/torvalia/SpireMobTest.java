package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpireMobTest {
    /** Each type by its max health, which comes from the attributes of the vanilla mob it is built on. */
    private static final Map<String, Integer> TYPES = Map.ofEntries(Map.entry("crypt_shambler", 20),
            Map.entry("bone_warden", 20), Map.entry("crypt_lord", 20), Map.entry("cavern_lurker", 16),
            Map.entry("mossback", 20), Map.entry("hollow_knight", 24), Map.entry("drowned_husk", 20),
            Map.entry("tide_stalker", 20), Map.entry("deep_warden", 20), Map.entry("magma_brute", 24),
            Map.entry("ember_witch", 26), Map.entry("cinder_magus", 24), Map.entry("ash_revenant", 20),
            Map.entry("cinder_archer", 20), Map.entry("ashen_colossus", 100), Map.entry("void_walker", 24),
            Map.entry("rift_caster", 24), Map.entry("void_sovereign", 20), Map.entry("spire_sovereign", 20));

    @Test
    void everyTypeIsSummonedWithItsStats(@TempDir Path dir) {
        List<String> lines = new ArrayList<>(List.of("close"));
        // Mobs are spaced 4 blocks apart from x = -41 so they do not overlap.
        int x = -45;
        for (String type : TYPES.keySet()) lines.add("/summon torvalia:" + type + " " + (x += 4) + " 64 40");
        lines.add("entities");
        String out = HostRun.run(dir, lines.toArray(String[]::new));

        // Each mob must show its full health over its max, and a capitalised display name.
        TYPES.forEach((type, health) -> assertTrue(out.matches("(?s).*\\[entity] \\d+ torvalia:" + type
                + " \"[A-Z][A-Za-z ]+\" at [-0-9. ]+ health " + health + ".0/" + health + ".0\n.*"), type + out));
    }

    /** Each mob is met alone, 100 blocks from the last; their hits land within 40 ticks. */
    @Test
    void theirHitsPutTheirEffectOrFireOnPlayers(@TempDir Path dir) {
        // Each teleport moves 100 blocks, so only the new mob is near the player.
        String out = HostRun.run(dir, "close", "/summon torvalia:cavern_lurker 1.5 64 0.5", "wait 40", "entities",
                "/tp 100.5 64 0.5", "/summon torvalia:crypt_lord 101.5 64 0.5", "wait 40", "entities",
                "/tp 200.5 64 0.5", "/summon torvalia:magma_brute 201.5 64 0.5", "wait 40", "entities");

        // The player is entity 1, and there is one line per dump.
        String[] player = out.lines().filter(l -> l.startsWith("[entity] 1 minecraft:player")).toArray(String[]::new);
        // Three dumps, in the order the mobs were met.
        assertTrue(player.length == 3 && player[0].contains(" poison 1 "), out);
        // The boss lays its effect on at level II.
        assertTrue(player[1].contains(" weakness 2 "), out);
        assertTrue(player[2].contains(" burning "), out);
    }

    /** The echo goes for the lurker, which turns on it (the stand-in's AI) and lays its poison on it. */
    @Test
    void theirAbilityCarriesTheEffectToWhatElseTheyHit(@TempDir Path dir) {
        // The echo is put in attack mode so it goes for the lurker.
        String out = HostRun.run(dir, "click Summoner", "/torvalia echo add minecraft:zombie", "/torvalia echo summon",
                "/torvalia echo mode attack", "/summon torvalia:cavern_lurker 4.5 64 4.5", "wait 40", "entities");

        // Band 1: (3 + 1) seconds of its poison, at level I (a regular, not a boss).
        assertTrue(out.matches("(?s).*\\[entity] \\d+ torvalia:echo \"Echo: Zombie\" at [-0-9. ]+ health [0-9./]+ poison 1 \\d+t\n.*"), out);
    }
}
