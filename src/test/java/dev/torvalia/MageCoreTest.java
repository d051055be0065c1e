/*
 * Tests Mage rules shared by every element, using MageElementsTest's helpers to set class,
 * element, level, intellect and full mana before each script. It covers the staff gate on melee,
 * the penalty for casting with no stamina, the configured gap between casts, the Light blessing
 * that cancels one death, and the Ifrit form.
 */
package dev.torvalia;

import static dev.torvalia.MageElementsTest.CAST;
import static dev.torvalia.MageElementsTest.HOLD;
import static dev.torvalia.MageElementsTest.mage;
import static dev.torvalia.MageElementsTest.mob;
import static dev.torvalia.MageElementsTest.slot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Mage's shared rules: the staff gate and stamina strain, light's blessing, and the forms. */
class MageCoreTest {
    @Test
    void meleeLandsOnlyWithAStaffAndCastingWithoutStaminaHurts(@TempDir Path dir) {
        String out = mage(dir, "Fire", 1, 0, "/give torvalia:iron_knife", "/give torvalia:fire_staff",
                "/summon minecraft:evoker 0.5 64 2", "attack 3", "entities", "select 1", "wait 20", "attack 3",
                "entities", "/torvalia combat tune staminaregen 0", "/torvalia combat stamina 0", CAST, "wait 12", "entities");
        List<double[]> e = mob(out, "evoker");
        assertEquals(24.0, e.get(0)[1], out); // the knife's blow never lands
        assertTrue(e.get(1)[1] < 24, out);
        assertTrue(out.contains("Your body rebels against the strain!"), out);
        assertTrue(out.contains(" slowness 2 "), out); // spent: heavily slowed
    }

    @Test
    void theCastGapIsSetInTheConfigFilesMageSection(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/torvalia.json"), "{\"mage\": {\"castGapTicks\": 200}}");
        // 40 ticks after the first cast is inside the 200-tick gap, so the second cast is refused.
        String out = mage(dir, "Fire", 1, 0, CAST, "wait 40", CAST);
        assertTrue(out.contains("[overlay Player] Your magic is still settling."), out);
    }

    @Test
    void resurrectionBlessingCancelsOneDeath(@TempDir Path dir) {
        String out = mage(dir, "Light", 85, 11, slot(7, 8), HOLD, CAST, "wait 2",
                "/kill", "wait 2", "entities", "/kill", "wait 3");
        // The second kill, after the blessing is spent, is not cancelled, so the message appears
        // once.
        assertEquals(1, HostRun.count(out, "The light refuses to let you fall."), out);
        // The saved player is left at spawn with 10 of 20 health.
        assertTrue(out.contains("\"Player\" at 0.5 64.0 0.5 health 10.0/20.0"), out);
    }

    @Test
    void ifritFormThrowsFireballsAndRefundsFireSpells(@TempDir Path dir) {
        // The evoker stands beyond the form's aura: only the form's own fireballs reach it.
        String out = mage(dir, "Fire", 100, 11, "/summon minecraft:evoker 0.5 64 13",
                slot(8, 9), HOLD, CAST, "wait 40", "entities", slot(0, 9), HOLD, "hud", CAST, "wait 2", "hud");
        List<double[]> e = mob(out, "evoker");
        // The evoker may already be dead and absent from the listing; otherwise it must be below
        // its full 24.
        assertTrue(e.isEmpty() || e.get(0)[1] < 24, out);
        int at = out.indexOf("You become Ifrit.");
        // Both HUD lines after the change read 10 of 100, so the fire spell cast between them left
        // mana unchanged.
        assertTrue(at > 0 && HostRun.count(out.substring(at), "[hud] 10 / 100 MP") == 2, out);
    }
}
