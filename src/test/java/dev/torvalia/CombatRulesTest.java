/*
 * Runs scripted sessions through HostRun and checks their output for three combat rules. A parry
 * fails against a heavy strike or an attacker standing to the side, a staggered mob's blows are
 * cancelled, and a second dodge on cooldown costs nothing. Values are read through
 * CombatJobsTest.last.
 */
package dev.torvalia;

import static dev.torvalia.CombatJobsTest.LIGHT;
import static dev.torvalia.CombatJobsTest.ZOMBIE;
import static dev.torvalia.CombatJobsTest.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under combat (what a parry can't stop, stagger and strikes, dodge cooldown). */
class CombatRulesTest {
    @Test
    void aHeavyStrikeOrAnAttackerAsideCannotBeParried(@TempDir Path dir) {
        String heavy = HostRun.run(dir.resolve("heavy"), "close", "/torvalia combat tune heavychance 1", ZOMBIE,
                "wait 22", "key key.torvalia.parry", "wait 5", "entities");
        assertTrue(heavy.contains("[overlay Player] This attack can't be parried!"), heavy);
        assertEquals(17.0, last(heavy, "Player")[3], heavy);
        String aside = HostRun.run(dir.resolve("aside"), "close", "/torvalia combat debug", LIGHT,
                "/summon minecraft:zombie 2.5 64 0.5", "wait 16", "key key.torvalia.parry", "wait 5", "entities");
        assertTrue(aside.contains("Parry missed: attacker was not in front"), aside);
        assertFalse(aside.contains("PARRY!"), aside);
        // Both runs must end on the same 17.0 at index 3, whether the parry was refused because of
        // the heavy strike or missed because of the attacker's position.
        assertEquals(17.0, last(aside, "Player")[3], aside);
    }

    @Test
    void aStaggeredMobsHitsOutsideItsStrikeAreCancelled(@TempDir Path dir) {
        // Seventeen lines are built: close, the zombie, thirteen attacks, the wait and the entity
        // dump.
        String[] lines = new String[17];
        lines[0] = "close";
        lines[1] = ZOMBIE;
        for (int i = 2; i < 15; i++) lines[i] = "attack 3";
        lines[15] = "wait 40";
        lines[16] = "entities";
        String out = HostRun.run(dir, lines);
        assertTrue(out.contains("POSTURE BROKEN"), out);
        // Index 3 of the player's last entry must still read 20.0 after forty ticks beside the mob
        // whose posture broke.
        assertEquals(20.0, last(out, "Player")[3], out);
    }

    @Test
    void aDodgeOnCooldownSpendsNothing(@TempDir Path dir) {
        String out = HostRun.run(dir, "close", "key key.torvalia.dodge", "key key.torvalia.dodge", "hud");
        // The second press falls within the cooldown, so the HUD must show the stamina left after
        // one dodge only.
        assertTrue(out.contains("[hud] 45 / 65 ST"), out);
    }
}
