package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemBowTest {
    @Test
    void onlyRangersDrawItAndItsShotsFlyHarderAndFlat(@TempDir Path dir) {
        // The first draw, made before any class, is refused; after "click Ranger" the shot is
        // listed twice.
        String out = HostRun.run(dir, "/give torvalia:compound_bow", "/give minecraft:arrow 4", "use 20",
                "click Ranger", "use 20", "entities", "wait 5", "entities");

        assertTrue(out.contains("[overlay Player] Only Rangers can use the compound bow."), out);
        // Each pair is {y, z}, taken from the fields after " at ".
        List<double[]> arrow = out.lines().filter(l -> l.contains(" minecraft:arrow \"Arrow\" at "))
                .map(l -> l.replaceAll(".* at ", "").split(" "))
                .map(p -> new double[] {Double.parseDouble(p[1]), Double.parseDouble(p[2])}).toList();
        assertEquals(2, arrow.size(), out);
        // Six ticks apart: no drop, and faster than a plain bow's 3 blocks a tick (x1.15).
        assertEquals(arrow.get(0)[0], arrow.get(1)[0], 0.01, out);
        // 3 × 1.15 = 3.45 blocks a tick; six ticks give 20.7, and 19.5 leaves slack.
        assertTrue(arrow.get(1)[1] - arrow.get(0)[1] > 19.5, out);
    }

    /** A grave block 12 ahead, at eye height of a player standing at y 63, is the spot aimed at. */
    @Test
    void crouchAimSetsTheAnchorAndAShotReelsInUntilAJump(@TempDir Path dir) {
        // The grave placed at 0 63 12 is the aim target; the teleport puts the player facing it.
        String out = HostRun.run(dir, "click Ranger", "/give torvalia:compound_bow", "/give torvalia:grave",
                "select 1", "useon 0 63 12", "select 0", "/tp 0.5 63 0.5",
                "key key.sneak 3 use", "key key.sneak 20", "key key.sneak 3 use", "wait 20", "entities",
                "key key.jump", "wait 25", "/tp 0.5 63 0.5", "key key.sneak 20");

        assertTrue(out.contains("[overlay Player] Crouch and hold your aim on a spot to set the anchor."), out);
        // The nested searches require the order: anchor set, then reeling in, then hanging.
        int hang = out.indexOf("[overlay Player] Hanging. Jump to let go.",
                out.indexOf("[overlay Player] Reeling in.", out.indexOf("[overlay Player] Anchor set.")));
        assertTrue(hang > 0, out);
        // Field 7 of the player's line is z; past 9 means reeled from 0.5 toward the anchor at 12.
        String at = out.substring(out.indexOf("[entity] 1 minecraft:player", hang)).split(" ")[7];
        assertTrue(Double.parseDouble(at) > 9, out);
        // The jump let go of the line, so after the cooldown a new anchor can be aimed.
        assertTrue(out.indexOf("[overlay Player] Anchor set.", hang) > 0, out);
    }
}
