package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Ranger (level 5: Eagle Eye, Homing Shot, Piercing Shot; the pointer lower left picks the last). */
class RangerSkillsTest {
    @Test
    void piercingShotPrimesTheNextArrowWhichHitsEveryFoeInLine(@TempDir Path dir) {
        // The two ravagers stand one behind the other. The cast takes 16 of the 48 mana, and "use
        // 20" draws and releases the bow.
        String out = HostRun.run(dir, "click Ranger", "/torvalia level set 5", "/give torvalia:compound_bow",
                "/give minecraft:arrow 4", "/summon minecraft:ravager 0.5 64 8", "/summon minecraft:ravager 0.5 64 12",
                "mouse 143 150", "key key.torvalia.wheel 8", "/torvalia mana set 48", "key key.torvalia.wheel",
                "wait 5", "hud", "use 20", "wait 5", "entities");

        assertTrue(out.contains("[overlay Player] Your next arrow is imbued: Piercing"), out);
        assertTrue(out.contains("[hud] 32 / 48 MP"), out);
        List<Float> ravagers = HostRun.health(out, "minecraft:ravager \"Ravager\"");
        // A ravager has 100 health, so any value below 100 was hit. Two hits means the arrow
        // passed through the first.
        assertEquals(2, ravagers.stream().filter(h -> h < 100f).count(), out);
    }

    @Test
    void aBowSkillWithoutABowIsRefundedAndADrawnBowWardsOffBlows(@TempDir Path dir) {
        // The skill is cast before any bow is given.
        String out = HostRun.run(dir, "click Ranger", "/torvalia level set 5",
                "mouse 143 150", "key key.torvalia.wheel 8", "/torvalia mana set 48", "key key.torvalia.wheel",
                "wait 5", "hud",
                "/give torvalia:compound_bow", "/give minecraft:arrow 4", "/summon minecraft:zombie 0.5 64 2",
                "wait 25", "entities", "use 60", "entities");

        assertTrue(out.contains("[overlay Player] You need a bow in your hand."), out);
        // The mana is still 48, so the refused cast was refunded in full.
        assertTrue(out.contains("[hud] 48 / 48 MP"), "refunded in full: " + out);
        List<Float> player = HostRun.health(out, "minecraft:player \"Player\"");
        // The first value is read after 25 idle ticks, the second after the 60-tick draw.
        assertTrue(player.get(0) < 20f, "the zombie strikes: " + out);
        // Three strikes of 3 fall in 60 ticks; the one on the tick the bow is let go may land.
        assertTrue(player.get(0) - player.get(1) <= 3f, "not while the bow is drawn: " + out);
    }

    /** Level 60: the pointer upper left picks Hunter's Trance, upper right Homing Shot, right Hunter's Quarry. */
    @Test
    void aMissWhileTrancedIsRefundedOnlyOnce(@TempDir Path dir) {
        // The first cast sets the trance. The next two are made at 20 mana with nothing to target.
        String out = HostRun.run(dir, "click Ranger", "/torvalia level set 60", "/give torvalia:compound_bow",
                "mouse 172 68", "key key.torvalia.wheel 8", "/torvalia mana set 48", "key key.torvalia.wheel",
                "mouse 253 68", "key key.torvalia.wheel 8", "/torvalia mana set 20", "key key.torvalia.wheel",
                "wait 6", "hud",
                "mouse 273 120", "key key.torvalia.wheel 8", "/torvalia mana set 20", "key key.torvalia.wheel",
                "wait 6", "hud");

        // Both casts missed; the existing check counts two huds at 20 mana.
        assertTrue(out.contains("[overlay Player] Nothing to lock onto"), out);
        assertTrue(out.contains("[overlay Player] No target to mark."), out);
        // Each miss costs nothing while tranced, and gains nothing either.
        assertEquals(2, out.split("\\[hud\\] 20 / 48 MP", -1).length - 1, out);
    }
}
