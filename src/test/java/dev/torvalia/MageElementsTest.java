package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each element's representative spell and its passive, cast from the skill wheel on summoned mobs. */
class MageElementsTest {
    static final String CAST = "key key.torvalia.wheel";
    static final String HOLD = "key key.torvalia.wheel 10";

    /** A Mage of the element (class screen) at the level, with extra intellect and full mana; then the lines. */
    static String mage(Path dir, String element, int level, int intellect, String... lines) {
        List<String> all = new ArrayList<>(List.of("/torvalia magic odds 0 0", "click Mage", "click " + element,
                "/torvalia level set " + level));
        if (intellect > 0) all.add("/torvalia stat intellect " + intellect);
        all.add("/torvalia mana set 1000");
        all.addAll(List.of(lines));
        return HostRun.run(dir, all.toArray(String[]::new));
    }

    /** The pointer line that makes the held wheel pick slot i of n (slot 0 on top, then clockwise). */
    static String slot(int i, int n) {
        double a = -Math.PI / 2 + 2 * Math.PI * i / n;
        return "mouse " + Math.round(213 + Math.cos(a) * 81) + " " + Math.round(120 + Math.sin(a) * 60);
    }

    /** {z, health} of the mob of that type in each `entities` listing that shows it. */
    static List<double[]> mob(String out, String type) {
        List<double[]> seen = new ArrayList<>();
        Matcher m = Pattern.compile("\\[entity] \\d+ minecraft:" + type + " \\S+ at \\S+ \\S+ (\\S+) health ([\\d.]+)/")
                .matcher(out);
        while (m.find()) seen.add(new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))});
        return seen;
    }

    @Test
    void fireballSetsAlightAndABurningFoeTakesMoreFire(@TempDir Path dir) {
        String out = mage(dir, "Fire", 1, 0, "/summon minecraft:ravager 0.5 64 34",
                CAST, "wait 35", "entities", CAST, "wait 35", "entities");
        List<double[]> r = mob(out, "ravager");
        double first = 100 - r.get(0)[1], second = r.get(0)[1] - r.get(1)[1];
        assertTrue(out.contains("burning") && first > 5 && second > first * 1.2, out);
    }

    @Test
    void aFoeCombustionKillsDoesNotAlsoBurstOnDeath(@TempDir Path dir) {
        // A fireball sets the evoker alight; Combustion kills it. The vindicator stands 3.2 away: past
        // Combustion's 3-block splash, inside the 3.5-block death burst of a burning, marked foe.
        String out = mage(dir, "Fire", 40, 0, "/summon minecraft:evoker 0.5 64 18",
                "/summon minecraft:vindicator 3.7 64 18", slot(0, 6), HOLD, CAST, "wait 25", "entities",
                slot(5, 6), HOLD, CAST, "wait 3", "entities");
        assertTrue(mob(out, "evoker").size() == 1 && out.contains("burning"), out);
        assertEquals(24.0, mob(out, "vindicator").get(1)[1], out);
    }

    @Test
    void frostShardsChillIntoAFreezeThatOnlyThenShatters(@TempDir Path dir) {
        // Two shards (two chills) from afar, Shatter from close: nothing frozen; a third shard freezes it.
        String out = mage(dir, "Ice", 40, 13, "/summon minecraft:ravager 0.5 64 36",
                slot(0, 6), HOLD, CAST, "wait 20", CAST, "wait 25",
                "/tp 0.5 64 19", slot(5, 6), HOLD, CAST, "wait 20",
                "/tp 0.5 64 0.5", slot(0, 6), HOLD, CAST, "wait 25",
                "/tp 0.5 64 8", slot(5, 6), HOLD, "entities", CAST, "wait 3", "entities");
        assertEquals(1, HostRun.count(out, "No target."), out);
        assertTrue(out.contains("slowness 11"), out); // frozen
        assertEquals(1, mob(out, "ravager").size(), out); // shattered in the last listing
    }

    @Test
    void arcBoltChargesAndTheNextStrikeJumpsToANeighbour(@TempDir Path dir) {
        String out = mage(dir, "Lightning", 1, 0, "/summon minecraft:evoker 0.5 64 20",
                "/summon minecraft:vindicator 3 64 20", CAST, "wait 20", "entities", CAST, "wait 20", "entities");
        double hit = 24 - mob(out, "evoker").get(0)[1];
        List<double[]> near = mob(out, "vindicator");
        assertEquals(24.0, near.get(0)[1], out);
        assertEquals(hit * 0.6, 24 - near.get(1)[1], 0.5, out);
    }

    @Test
    void gustHurlsAChasingFoeBack(@TempDir Path dir) {
        String out = mage(dir, "Wind", 1, 0, "/summon minecraft:zombie 0.5 64 9", "wait 10", "entities",
                CAST, "wait 4", "entities");
        List<double[]> z = mob(out, "zombie");
        assertTrue(z.get(1)[1] < 20 && z.get(1)[0] > z.get(0)[0] + 2, out);
    }

    @Test
    void stoneWallHidesTheCasterUntilItsBlocksAreTakenBack(@TempDir Path dir) {
        String out = mage(dir, "Earth", 10, 0, slot(2, 3), HOLD, "/summon minecraft:zombie 0.5 64 8", CAST,
                "wait 60", "entities", "wait 200", "entities");
        List<double[]> z = mob(out, "zombie");
        assertTrue(z.get(0)[0] > 7.5 && z.get(1)[0] < 3, out);
    }

    @Test
    void radiantBoltSmitesTheUndeadHarder(@TempDir Path dir) {
        String out = mage(dir, "Light", 1, 0, "/summon minecraft:skeleton 0.5 64 20",
                "/summon minecraft:evoker 4.5 64 20", CAST, "wait 25", "/tp 4.5 64 0.5", CAST, "wait 25", "entities");
        double undead = 20 - mob(out, "skeleton").get(0)[1], living = 24 - mob(out, "evoker").get(0)[1];
        assertEquals(1.5, undead / living, 0.05, out);
    }

    @Test
    void shadowBoltCursesAndACursedDeathRepaysMana(@TempDir Path dir) {
        String out = mage(dir, "Dark", 1, 0, "/summon minecraft:evoker 0.5 64 20",
                CAST, "wait 25", "entities", CAST, "wait 25", "entities", CAST, "wait 25", "entities", "hud");
        List<double[]> e = mob(out, "evoker");
        assertEquals(2, e.size(), out); // dead after the third bolt
        assertTrue(e.get(0)[1] - e.get(1)[1] > (24 - e.get(0)[1]) * 1.15, out);
        Matcher mana = Pattern.compile("\\[hud] (\\d+) / 56 MP").matcher(out.substring(out.lastIndexOf("[entity]")));
        assertTrue(mana.find() && Integer.parseInt(mana.group(1)) >= 30, out); // 56 - 3 * 10, +8 % of 56
    }
}
