package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemQuiverTest {
    @Test
    void packsUpTo640AndGivesAStackBackWhenCrouching(@TempDir Path dir) {
        // 700 arrows: two uses pack 640 and then report full; the crouched use takes one stack of
        // 64 back.
        String out = HostRun.run(dir, "close", "/give torvalia:quiver", "/give minecraft:arrow 700",
                "use", "use", "key key.sneak 3 use", "inv");

        assertTrue(out.contains("[overlay Player] Packed 640 arrows."), out);
        assertTrue(out.contains("[overlay Player] The quiver is full."), out);
        assertTrue(out.contains("[overlay Player] Took 64 arrows."), out);
    }

    /** Slot 1 holds the quiver of 100 (the bow in slot 0); the grave is at 0 64 0. */
    @Test
    void lendsArrowsToTheBowAndIsHandedBackBeforeDeath(@TempDir Path dir) {
        String out = HostRun.run(dir, "click Ranger", "/give torvalia:compound_bow", "/give torvalia:quiver",
                "/give minecraft:arrow 100", "select 1", "use", "select 0", "wait 8", "inv",
                "use 20", "wait 8", "inv", "select 5", "wait 8", "inv",
                "select 0", "wait 8", "/kill", "wait 2", "select 5", "useon 0 64 0", "wait 8", "inv");

        // Piece i is the i-th inventory listing; piece 0 is the text before the first.
        String[] inv = out.split("\\[inv\\] 0: ");
        // Lent with no arrows in the inventory, topped up from the reserve, back to a quiver when the bow is put away.
        assertTrue(inv[1].contains("1: 64 minecraft:arrow") && !inv[1].contains("quiver"), out);
        // One shot from the 64-arrow loan leaves 63.
        assertTrue(inv[2].contains("1: 63 minecraft:arrow"), out);
        assertTrue(inv[3].contains("1: 1 torvalia:quiver") && !inv[3].contains("minecraft:arrow"), out);
        // Buried as a quiver, not as loan arrows.
        assertTrue(inv[4].contains("1: 1 torvalia:quiver") && !inv[4].contains("minecraft:arrow"), out);
    }
}
