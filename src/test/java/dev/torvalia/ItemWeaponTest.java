/*
 * Checks that a Mage's melee lands only with a staff and that knives add their damage, by reading
 * the zombie's health after each blow.
 */
package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemWeaponTest {
    @Test
    void mageMeleeOnlyLandsWithAStaffAndKnivesCarryTheirDamage(@TempDir Path dir) {
        String out = HostRun.run(dir, "click Mage", "click Fire",
                "/give torvalia:iron_knife", "/give torvalia:fire_staff", "/summon minecraft:zombie 1.5 64 0.5",
                "attack 3", "wait 25", "entities",
                "select 1", "attack 3", "wait 25", "entities",
                "/torvalia class reset", "close", "select 0", "attack 3", "entities");

        // A Mage's knife hit is cancelled; the staff deals 1 + 2; without a class the iron knife deals 1 + 1.5 + 2.
        List<String> zombie = out.lines().filter(l -> l.startsWith("[entity] 3 minecraft:zombie"))
                .map(l -> l.replaceAll(".* health ", "")).toList();
        // Health stays at 20 after the knife, drops by 3 to 17 after the staff, and by 4.5 to 12.5
        // after the classless knife.
        assertEquals(List.of("20.0/20.0", "17.0/20.0", "12.5/20.0"), zombie, out);
    }
}
