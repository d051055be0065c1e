/*
 * Checks graves through host runs: dying at spawn stores the player's items and experience in a
 * grave at 0 64 0, only the owner may open it at first, and others may after 6000 ticks. Opening
 * it returns everything and leaves no grave behind.
 */
package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraveTest {
    /** Dying at the spawn puts the grave at 0 64 0. */
    @Test
    void aDeadPlayersItemsRestInAGraveOnlyTheOwnerOpensAtFirst(@TempDir Path dir) {
        // Bob tries the grave before the owner; a third use after reclaiming checks that nothing
        // remains.
        String out = HostRun.run(dir, "close", "/give torvalia:iron_knife", "/give minecraft:arrow 10", "/kill",
                "wait 2", "inv", "join Bob", "as Bob useon 0 64 0", "as Bob inv", "useon 0 64 0", "inv",
                "useon 0 64 0");

        assertTrue(out.contains("[chat Player] [Grave] Your belongings rest in a grave at 0 64 0."), out);
        // 6000 ticks at 20 a second is five minutes, so just under that is left right after the
        // death.
        assertTrue(out.contains("[overlay Bob] This is Player's grave. It opens for others in 4m 59s."), out);
        String back = out.substring(out.indexOf("[overlay Player] You reclaim your belongings."));
        assertTrue(back.contains("[inv] 0: 1 torvalia:iron_knife") && back.contains("[inv] 1: 10 minecraft:arrow"), out);
        // Nothing in the inventory while it rests in the grave (Bob's is empty too), and the opened grave is gone.
        assertFalse(out.substring(0, out.indexOf("You reclaim")).contains("[inv]"), out);
        // The reclaim message appears once, so the third use found no grave.
        assertTrue(out.indexOf("You reclaim") == out.lastIndexOf("You reclaim"), out);
    }

    @Test
    void theExperienceRestsInTheGraveToo(@TempDir Path dir) {
        String out = HostRun.run(dir, "close", "/torvalia level set 30", "/torvalia stat strength 80",
                "/summon minecraft:zombie 0 64 2", "attack 3", "wait 12", "attack 3", "wait 20", "inv", "/kill",
                "wait 2", "inv", "useon 0 64 0", "inv");

        // The zombie kill leaves 5 experience points before death; none show until the grave is
        // opened.
        assertTrue(out.contains("[inv] experience level 0 (5 points)"), out);
        String dead = out.substring(out.indexOf("Killed Player"), out.indexOf("You reclaim"));
        assertFalse(dead.contains("experience"), out);
        assertTrue(out.substring(out.indexOf("You reclaim")).contains("[inv] experience level 0 (5 points)"), out);
    }

    @Test
    void othersMayTakeItAfter6000Ticks(@TempDir Path dir) {
        String out = HostRun.run(dir, "close", "/give torvalia:iron_knife", "/kill", "wait 2", "join Bob",
                "wait 5990", "as Bob useon 0 64 0", "wait 10", "as Bob useon 0 64 0", "as Bob inv");

        // At 2 + 5990 = 5992 ticks after death Bob is still refused; after 10 more, 6002, he takes
        // the items.
        assertTrue(out.contains("[overlay Bob] This is Player's grave. It opens for others in 0m "), out);
        assertTrue(out.contains("[overlay Bob] You take what Player left behind."), out);
        assertTrue(out.contains("[inv] 0: 1 torvalia:iron_knife"), out);
    }
}
