/*
 * Drives the host through the Summoner's echoes with scripted input lines and checks the printed
 * output. It covers the toggle key summoning and dismissing the roster against mana, the HUD's
 * echo list, the notice when an echo dies, shards raising the slot count, and the /torvalia echo
 * subcommands and their refusals. Each test runs its own host in a fresh temporary folder.
 */
package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Summoning and dismissing the roster, the HUD, fallen echoes, shards, commands. */
class EchoRosterTest {
    /**
     * Input line pressing the echo toggle key; the same press summons when nothing is out and
     * dismisses when echoes are.
     */
    static final String TOGGLE = "key key.torvalia.echo_toggle";

    @Test
    void theToggleKeySummonsTheRosterForManaAndDismissesIt(@TempDir Path dir) {
        // The first toggle comes with an empty roster, the second summons both added echoes, the
        // third dismisses them, and the fourth, with mana cut to 12, summons again.
        String out = HostRun.run(dir, "click Summoner", TOGGLE, "/torvalia echo add minecraft:zombie",
                "/torvalia echo add minecraft:skeleton", TOGGLE, "wait 2", "entities", "hud", TOGGLE, "wait 2",
                "entities", "/torvalia mana set 12", TOGGLE, "wait 2", "entities");
        assertTrue(out.contains("[overlay Player] No echoes in your roster yet."), out);
        assertTrue(out.contains("[overlay Player] Summoned 2 echo(es)"), out);
        assertTrue(out.contains("torvalia:echo \"Echo: Zombie\"") && out.contains("torvalia:echo \"Echo: Skeleton\""), out);
        // Accepts either 24 or 25 remaining of the 52-point pool while both echoes are out.
        assertTrue(out.matches("(?s).*\\[hud\\] 2[45] / 52 MP.*"), out);
        assertTrue(out.contains("[overlay Player] Dismissed 2 echo(es)"), out);
        // Only output after the mana change is searched, so the earlier two-echo summon cannot
        // satisfy these checks.
        String poor = out.substring(out.indexOf("Mana set to 12"));
        assertTrue(poor.contains("[overlay Player] Not enough mana (need 8)"), poor);
        // With 12 mana the Zombie, added first, is still summoned while the Skeleton is refused
        // for needing 8.
        assertTrue(poor.contains("Summoned 1 echo(es)") && poor.contains("\"Echo: Zombie\"")
                && !poor.contains("\"Echo: Skeleton\""), poor);
    }

    @Test
    void theHudListsEchoesAFallenEchoIsToldAndAShardAddsASlot(@TempDir Path dir) {
        // A frail echo (a magma cube's) against a vindicator, which strikes back at it.
        String out = HostRun.run(dir, "click Summoner", "/torvalia echo add minecraft:magma_cube", TOGGLE, "wait 2",
                "hud", "/summon minecraft:vindicator 0.5 64 8", "wait 60", "hud", "/give torvalia:echo_shard", "use",
                "/torvalia echo list");
        assertTrue(out.contains("[hud] Echoes (1)\n[hud] Magma Cube"), out);
        String after = out.substring(out.indexOf("Summoned new Vindicator"));
        assertTrue(after.matches("(?s).*\\[chat Player\\] Your echo .* has fallen\\..*"), after);
        // Once the only echo has fallen, the HUD's echo section is absent rather than shown with a
        // zero count.
        assertFalse(after.contains("[hud] Echoes ("), after);
        assertTrue(out.contains("The shard dissolves into you. You can now hold 3 echoes."), out);
        // Two starting slots plus one shard make three, and the fallen magma cube echo still
        // counts in the roster.
        assertTrue(out.contains("Echoes 1/3"), out);
    }

    @Test
    void aFallenEchoIsToldByItsMobsName(@TempDir Path dir) {
        String out = HostRun.run(dir, "click Summoner", "/torvalia echo add minecraft:magma_cube", TOGGLE, "wait 2",
                "/summon minecraft:vindicator 0.5 64 8", "wait 60");
        assertTrue(out.contains("[chat Player] Your echo Magma Cube has fallen."), out);
    }

    @Test
    void echoCommandsDoWhatTheyPrint(@TempDir Path dir) {
        // Debug on an empty roster adds a test Zombie and summons it, so the later add makes two
        // entries in two slots.
        String out = HostRun.run(dir, "click Summoner", "/torvalia echo debug", "/torvalia echo add minecraft:skeleton",
                "/torvalia echo list", "/torvalia echo summon", "wait 2", "entities", "/torvalia echo dismiss", "wait 2",
                "entities", "/torvalia echo release 1", "/torvalia echo mode attack", "/torvalia echo chance 42.5",
                "/torvalia echo list", "/torvalia echo chance reset", "/torvalia echo list");
        assertTrue(out.contains("(roster was empty: added a test Zombie) -> summoned 1, active now 1"), out);
        assertTrue(out.contains("Added Skeleton to your echoes (2 in roster, 2 slots)"), out);
        assertTrue(out.contains("Echoes 2/2 (mode: per-echo orders (press H), bind chance 9.1%)\n  1. Zombie\n  2. Skeleton"), out);
        // Slicing between the listing and the dismiss message confines the check to the listing
        // taken while both were summoned.
        String summoned = out.substring(out.indexOf("2. Skeleton"), out.indexOf("Dismissed 2 echo(es)"));
        assertTrue(summoned.contains("\"Echo: Zombie\"") && summoned.contains("\"Echo: Skeleton\""), summoned);
        String dismissed = out.substring(out.indexOf("Dismissed 2 echo(es)"), out.indexOf("Echo 1 released."));
        assertFalse(dismissed.contains("torvalia:echo"), dismissed);
        assertTrue(out.contains("[chat Player] All echoes will now attack nearby enemies."), out);
        // Releasing index 1 removed the Zombie, so the Skeleton is now entry 1; the listing shows
        // the 42.5% override.
        assertTrue(out.contains("Echoes 1/2 (mode: per-echo orders (press H), bind chance 42.5%)\n  1. Skeleton"), out);
        String reset = out.substring(out.indexOf("Echo bind chance back to the formula"));
        // After reset the chance is back to the same 9.1% shown before the override.
        assertTrue(reset.contains("bind chance 9.1%)\n  1. Skeleton"), reset);
    }

    @Test
    void badEchoCommandsAndSpentShardsAreRefused(@TempDir Path dir) {
        List<String> lines = new ArrayList<>(List.of("/torvalia echo summon", "/torvalia echo add torvalia:echo",
                "/torvalia echo release 1", "/torvalia echo chance 101", "click Summoner", "/give torvalia:echo_shard 20"));
        lines.addAll(Collections.nCopies(16, "use"));
        lines.addAll(List.of("select 1", "use", "use", "use", "/torvalia echo list"));
        String out = HostRun.run(dir, lines.toArray(String[]::new));
        assertTrue(out.contains("summon for Player refused: class is ''"), out);
        assertTrue(out.contains("[error] That entity cannot be an echo."), out);
        assertTrue(out.contains("[error] No echo at index 1"), out);
        // 101 fails the chance argument's upper bound of 100.0.
        assertTrue(out.contains("[error] Double must not be more than 100.0"), out);
        // Two starting slots plus the cap of 18 shards give 20, and no 21st slot is granted.
        assertTrue(out.contains("You can now hold 20 echoes.") && !out.contains("hold 21 echoes"), out);
        assertTrue(out.contains("[overlay Player] You can hold no more echo shards (18/18)."), out);
        assertTrue(out.contains("Echoes 0/20"), out);
    }
}
