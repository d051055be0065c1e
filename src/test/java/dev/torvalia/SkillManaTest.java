/*
 * Checks how a Ranger's mana comes back: slowly over time, in full after sleeping, and by drinking
 * the mana potion. The amounts are read from [hud] and [overlay Player] lines in the transcript.
 * The potion test raises level and agility between drinks so that it can show both the minimum
 * floor and the 60 % rule.
 */
package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mana over time and the mana potion (a Ranger: 48 mana, 128 with agility 27). */
class SkillManaTest {
    @Test
    void manaRegeneratesOverTimeAndARespawnHealsInFull(@TempDir Path dir) {
        // The whole reserve refills over 12000 ticks: 1500 ticks give 48 / 8 = 6.
        String out = HostRun.run(dir, "click Ranger", "/torvalia mana set 0", "wait 1500", "hud",
                "/kill", "wait 3", "entities");

        // Loops over every hud line and keeps only the last match, which is the value after the
        // long wait.
        Matcher mana = Pattern.compile("\\[hud\\] (\\d+) / 48 MP").matcher(out);
        int last = -1;
        while (mana.find()) last = Integer.parseInt(mana.group(1));
        // A range rather than an exact 6, since the regeneration may round down across the 1500
        // ticks.
        assertTrue(last >= 5 && last <= 6, out);
        // After /kill and the respawn, health is back at its max of 20, with instant_health still
        // listed on the player.
        assertTrue(out.contains("\"Player\" at 0.5 64.0 0.5 health 20.0/20.0 instant_health"), out);
    }

    @Test
    void aNightsSleepRefillsTheMana(@TempDir Path dir) {
        // The bed is placed on the block at 0 63 3 and used from 0 64 3. The hud after 95 ticks is
        // still at 0, while the one after 10 more ticks is full.
        String out = HostRun.run(dir, "click Ranger", "/give minecraft:red_bed", "useon 0 63 3",
                "/torvalia mana set 0", "useon 0 64 3", "wait 95", "hud", "wait 10", "hud");

        assertTrue(out.contains("[hud] 0 / 48 MP"), out);
        assertTrue(out.contains("[overlay Player] You wake with your mana restored."), out);
        assertTrue(out.contains("[hud] 48 / 48 MP"), out);
    }

    @Test
    void thePotionRestoresSixtyPercentOfTheMaxAtLeastThirtyAndIsUsedUp(@TempDir Path dir) {
        // Only two potions are given, so the third use finds none; level 30 and 20 more agility
        // raise the max mana to 128 between the drinks.
        String out = HostRun.run(dir, "click Ranger", "/give torvalia:mana_potion 2",
                "/torvalia mana set 0", "use",
                "/torvalia level set 30", "/torvalia stat agility 20", "/torvalia mana set 0", "use",
                "/torvalia mana set 0", "use", "inv");

        // 60 % of 48 is below the floor of 30; 60 % of 128 is 77.
        assertTrue(out.contains("[overlay Player] +30 mana"), out);
        assertTrue(out.contains("[overlay Player] +77 mana"), out);
        // Exactly two "+" overlays: the third use must not restore anything.
        assertEquals(2, out.split("\\[overlay Player\\] \\+", -1).length - 1, "two potions, two drinks: " + out);
        // No inventory line at all means both potions were consumed.
        assertTrue(!out.contains("[inv]"), out);
    }
}
