/*
 * Checks casting from the skill wheel. Holding the wheel key with a tick count while the pointer
 * sits over a slot selects that skill, and a bare press of the key then casts the selected skill.
 * Mana is set by command just before each cast, so the cost can be read off the next [hud] line.
 * The second test repeats casts in a loop to show that only casts that connect raise a skill's
 * rank, while misses still pay their mana.
 */
package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Casting from the skill wheel (a Summoner at level 5: Spirit Ward, Scout's Eye, Soul Drain). */
class SkillCastTest {
    /** The pointer lower left, where the third of three slots sits. */
    private static final String POINT_AT_SOUL_DRAIN = "mouse 143 150";

    @Test
    void aTapCastsTheSkillTheHeldWheelPickedAndTooLittleManaCastsNothing(@TempDir Path dir) {
        // Soul Drain costs 16 (52 to 36). The later cast with only 3 mana must be refused and
        // leave the mana untouched.
        String out = HostRun.run(dir, "click Summoner", "/torvalia level set 5",
                "/summon minecraft:zombie 0.5 64 4",
                POINT_AT_SOUL_DRAIN, "key key.torvalia.wheel 8", "hud",
                "/torvalia mana set 52", "key key.torvalia.wheel", "hud", "entities",
                "/torvalia mana set 3", "key key.torvalia.wheel", "wait 5", "hud");

        assertTrue(out.contains("[hud] [V] Soul Drain"), out);
        assertTrue(out.contains("[hud] 36 / 52 MP"), "16 mana spent and synced: " + out);
        // Captures the zombie's current health; a value below its max of 20 shows that the drain
        // landed.
        Matcher zombie = Pattern.compile("minecraft:zombie \"Zombie\" at .* health ([0-9.]+)/20.0").matcher(out);
        assertTrue(zombie.find() && Float.parseFloat(zombie.group(1)) < 20f, "the drain hit: " + out);
        assertTrue(out.contains("[overlay Player] Not enough mana."), out);
        // Whatever the last hud line is, it must be the 3-mana one, and it must follow the
        // refusal, so the refused cast spent nothing.
        assertTrue(out.trim().endsWith("[host] stopped") && out.lastIndexOf("[hud] 3 / 52 MP") > out.indexOf("Not enough"),
                "nothing spent: " + out);
    }

    @Test
    void onlyConnectedCastsTrainTheRankWhileMissesArePaid(@TempDir Path dir) {
        // Mana is reset to 52 before each press, so no cast in either loop fails for lack of mana.
        List<String> lines = new ArrayList<>(List.of("click Summoner", "/torvalia level set 5"));
        // Slot 0, Spirit Ward, is selected at first; it always connects.
        for (int i = 0; i < 10; i++) lines.addAll(List.of("/torvalia mana set 52", "key key.torvalia.wheel"));
        lines.addAll(List.of(POINT_AT_SOUL_DRAIN, "key key.torvalia.wheel 8"));
        // Soul Drain with nothing in sight misses.
        for (int i = 0; i < 10; i++) lines.addAll(List.of("/torvalia mana set 52", "key key.torvalia.wheel"));
        lines.addAll(List.of("wait 5", "hud"));
        String out = HostRun.run(dir, lines.toArray(String[]::new));

        assertTrue(out.contains("[overlay Player] Spirit Ward reached rank 2!"), out);
        // Every one of the ten Soul Drain casts must print a miss; the split with limit -1 counts
        // them all, including one at the very end.
        assertEquals(10, out.split("\\[overlay Player\\] No target\\.", -1).length - 1, out);
        assertFalse(out.contains("Soul Drain reached rank"), out);
        // The last miss still took Soul Drain's 16 from the refilled 52.
        assertTrue(out.contains("[hud] 36 / 52 MP"), "a miss still costs its mana: " + out);
    }
}
