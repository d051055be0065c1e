package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Rogue's skills and its hurt rules. */
class RogueSkillsTest {
    @Test
    void backstabStepsBehindTheFoeAndStabsHarderThanFromTheFront(@TempDir Path dir) {
        // Level 15: Backstab is the last of seven skills, up and left of the middle.
        String out = HostRun.run(dir, "click Rogue", "/torvalia level set 15", "/summon minecraft:ravager 0.5 64 5",
                "mouse 150 83", "key key.torvalia.wheel 8", "/torvalia mana set 52", "key key.torvalia.wheel",
                "entities", "hud");

        // The cast costs 52 - 38 = 14 mana.
        assertTrue(out.contains("[hud] 38 / 52 MP"), out);
        // From the front the stab deals (6 + 0.1 * 8 agility) * 1.15 = 7.8; from behind 1.5 times that. The
        // ravager hunts the rogue, so it is no ambush.
        float dealt = 100f - HostRun.health(out, "minecraft:ravager \"Ravager\"").get(0);
        // From behind 7.8 × 1.5 = 11.7, inside the bounds. A front stab of 7.8 falls below them.
        assertTrue(dealt > 10.5f && dealt < 13f, "dealt " + dealt + ": " + out);
    }

    @Test
    void aBlowOutOfVanishIsAnAmbush(@TempDir Path dir) {
        // Level 100: Vanish is the third of fourteen skills, up and right of the middle.
        String out = HostRun.run(dir, "click Rogue", "/torvalia level set 100", "/summon minecraft:zombie 0.5 64 2.5",
                "wait 30", "attack 3", "entities", "wait 20",
                "mouse 276 83", "key key.torvalia.wheel 8", "/torvalia mana set 52", "key key.torvalia.wheel",
                "wait 5", "attack 3", "entities");

        List<Float> zombie = HostRun.health(out, "minecraft:zombie \"Zombie\"");
        // One health reading before the vanish and one after.
        assertEquals(2, zombie.size(), out);
        float seen = 20f - zombie.get(0);
        float unseen = zombie.get(0) - zombie.get(1);
        // An ambush at level 100 multiplies by 3.5; a chance crit alone is at most 1.6.
        assertTrue(seen > 0 && unseen > 2f * seen, seen + " then " + unseen + ": " + out);
    }
}
