/*
 * Runs scripted sessions through HostRun.run and checks the captured text for overlay, hud,
 * feedback, error and entity-dump lines. The scripts mix commands, key presses, attacks, tick
 * waits and dump requests. Each test uses its own temporary directory, and the telegraph test uses
 * one subdirectory per run. The last helper reads position and health from the final entity-dump
 * line for a name, so assertions see the state after the script.
 */
package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Parry, mob posture, dodge, stamina and player posture, telegraphs, commands, dungeon. */
class CombatJobsTest {
    /** The player faces +Z, so this zombie stands right in front of them. */
    static final String ZOMBIE = "/summon minecraft:zombie 0.5 64 2.5";
    /** Light strikes only, so the first strike lands at a known tick. */
    static final String LIGHT = "/torvalia combat tune heavychance 0";

    /** The last "[entity] ID ... at X Y Z health H/M" line of that name: {x, y, z, health}. */
    static double[] last(String out, String name) {
        // The groups are X, Y, Z as non-space tokens and the health up to the slash, so the
        // maximum health is ignored. The opening quote in the pattern keeps "Echo: Zombie" from
        // matching the name Zombie.
        Matcher m = Pattern.compile("\"" + name + "\" at (\\S+) (\\S+) (\\S+) health ([\\d.]+)/").matcher(out);
        double[] v = null;
        // Each match overwrites v, so the last dump wins; with no match the method returns null.
        while (m.find()) v = new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)),
                Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4))};
        return v;
    }

    @Test
    void parryAsTheHitLandsCancelsItPushesBackAndPays(@TempDir Path dir) {
        String out = HostRun.run(dir, "close", "/torvalia combat debug", LIGHT, "/torvalia mana set 10", ZOMBIE,
                "wait 16", "key key.torvalia.parry", "wait 10", "hud", "entities");
        assertTrue(out.contains("[overlay Player] PARRY!"), out);
        assertTrue(out.contains("[overlay Player] Posture 40 / 100"), out);
        // Mana was set to 10, so the parry has to raise it to between 16 and 19.
        assertTrue(out.matches("(?s).*\\[hud\\] 1[6-9] / 40 MP.*"), out);
        assertEquals(20.0, last(out, "Player")[3], out);
        // Index 2 is Z; the zombie spawned at 2.5, so more than 3.0 means it was pushed further
        // along +Z, away from the player.
        assertTrue(last(out, "Zombie")[2] > 3.0, out);
    }

    @Test
    void meleeHitsBreakMobPostureThenTheFinisherHits(@TempDir Path dir) {
        String[] lines = new String[22];
        lines[0] = "close";
        lines[1] = "/torvalia combat debug";
        lines[2] = ZOMBIE;
        // Thirteen light attacks fill indices 3 to 15 and build the zombie's posture up to the
        // break.
        for (int i = 3; i < 16; i++) lines[i] = "attack 3";
        lines[16] = "hud";
        lines[17] = "wait 10";
        lines[18] = "entities";
        lines[19] = "attack 3";
        lines[20] = "entities";
        lines[21] = "hud";
        String out = HostRun.run(dir, lines);
        assertTrue(out.contains("[overlay Player] Posture 96 / 100"), out);
        assertTrue(out.contains("POSTURE BROKEN - strike now!"), out);
        assertTrue(out.contains("[hud] Zombie\n[hud] STAGGERED"), out);
        assertTrue(out.contains("[overlay Player] FINISHER!"), out);
        String after = out.substring(out.lastIndexOf("FINISHER!"));
        // The health in the last dump before the final FINISHER, minus the final health, must be 7
        // within 0.01; that is the damage of the finisher hit.
        assertEquals(7.0, last(out.substring(0, out.lastIndexOf("FINISHER!")), "Zombie")[3]
                - last(out, "Zombie")[3], 0.01, out);
        assertFalse(after.contains("STAGGERED"), out);
    }

    @Test
    void dodgeSpendsStaminaMovesAndItsIFramesMakeAPerfectDodge(@TempDir Path dir) {
        String out = HostRun.run(dir, "close", "key key.right 4 key key.torvalia.dodge", "hud", "entities",
                "/tp 0.5 64 0.5", LIGHT, "/torvalia combat tune dodgespeed 0", ZOMBIE, "wait 15",
                "/torvalia combat stamina 30", "key key.torvalia.dodge", "wait 3", "entities", "hud", "/torvalia combat stamina 5",
                "key key.torvalia.dodge");
        // A dodge from 65 stamina leaves 45, so one dodge costs 20.
        assertTrue(out.contains("[hud] 45 / 65 ST"), out);
        // Facing +Z, the player's right is -X.
        assertTrue(out.contains("\"Player\" at -"), out);
        assertTrue(out.contains("[overlay Player] Perfect dodge!"), out);
        assertEquals(20.0, last(out, "Player")[3], out);
        // A reading in the twenties must follow the perfect dodge, although stamina was set to 30
        // just before it.
        assertTrue(out.matches("(?s).*Perfect dodge!.*\\[hud\\] 2\\d / 65 ST.*"), out);
        assertTrue(out.contains("[overlay Player] Not enough stamina."), out);
    }

    @Test
    void staminaComesBackAfterAPauseAndFullPostureStaggersThePlayer(@TempDir Path dir) {
        // With lateparryposture at 100, the parry in this script fills the player's posture and
        // staggers them.
        String out = HostRun.run(dir, "close", LIGHT, "/torvalia combat tune lateparryposture 100", ZOMBIE,
                "wait 12", "key key.torvalia.parry", "wait 10", "hud", "key key.torvalia.dodge", "wait 30",
                "/torvalia combat stamina 30", "key key.torvalia.dodge", "wait 10", "hud", "wait 30", "hud");
        assertTrue(out.contains("[overlay Player] Posture broken!"), out);
        assertTrue(out.contains("[hud] STAGGERED"), out);
        assertTrue(out.contains("[overlay Player] You are staggered!"), out);
        // 30 less the dodge's 20 holds for the pause after the spend, then climbs.
        Matcher m = Pattern.compile("\\[hud\\] (\\d+) / 65 ST").matcher(out);
        java.util.List<Integer> st = new java.util.ArrayList<>();
        while (m.find()) st.add(Integer.parseInt(m.group(1)));
        // The second-to-last reading is taken 10 ticks after the dodge and must still be near 10.
        // The last reading, 30 ticks later, must be at least 6 higher.
        int paused = st.get(st.size() - 2);
        assertTrue(paused >= 10 && paused <= 12 && st.get(st.size() - 1) >= paused + 6, out);
    }

    @Test
    void monstersWindUpBeforeTheyStrikeUnlessTelegraphIsOff(@TempDir Path dir) {
        // This zombie stands at Z 5.5, farther than ZOMBIE, so it has to walk in before it strikes
        // within the 30 ticks.
        String[] lines = {"close", LIGHT, "/torvalia combat telegraph true", "/summon minecraft:zombie 0.5 64 5.5",
                "wait 30", "entities"};
        assertEquals(20.0, last(HostRun.run(dir.resolve("on"), lines), "Player")[3]);
        // Only index 2 changes, so the two runs differ in the telegraph setting alone.
        lines[2] = "/torvalia combat telegraph false";
        String off = HostRun.run(dir.resolve("off"), lines);
        assertTrue(off.contains("[feedback] Mob wind-ups off"), off);
        // With wind-ups off, the player takes 3 damage in the same 30 ticks.
        assertEquals(17.0, last(off, "Player")[3], off);
    }

    @Test
    void combatCommandsChangeWhatTheyName(@TempDir Path dir) {
        String out = HostRun.run(dir, "close", "/torvalia combat debug", "/torvalia combat window 40",
                "/torvalia combat posture 16", "/torvalia combat telegraph false", ZOMBIE, "attack 3", "attack 3",
                "key key.torvalia.parry", "wait 30", "/torvalia combat tune dodgecost 30",
                "/torvalia combat stamina 35", "hud", "key key.torvalia.dodge", "hud", "/torvalia combat window 0");
        assertTrue(out.contains("[feedback] Combat debug on"), out);
        // Two light attacks fill a posture limit of 16 and break it at once.
        assertTrue(out.contains("[overlay Player] Posture 16 / 16\n[overlay Player] POSTURE BROKEN"), out);
        // A staggered mob's hit lands only with wind-ups off; the 40-tick window catches it.
        assertTrue(out.contains("[overlay Player] PARRY!"), out);
        assertTrue(out.contains("[feedback] dodgecost = 30.0"), out);
        // The dodge cost was tuned to 30, so 35 drops to 5, or to 6 if a tick of regeneration
        // comes first.
        assertTrue(out.matches("(?s).*\\[hud\\] 35 / 65 ST.*\\[hud\\] [56] / 65 ST.*"), out);
        // The final window 0 is rejected, because the command takes only integers of 1 or more.
        assertTrue(out.contains("[error] Integer must not be less than 1"), out);
    }

    @Test
    void inTheDungeonAnEchoStillHurtsMobs(@TempDir Path dir) {
        String out = HostRun.run(dir, "click Summoner", "/torvalia echo add minecraft:zombie",
                "/torvalia tower floor 1", "wait 120", "/torvalia echo summon", "wait 5",
                "/summon minecraft:zombie", "wait 100", "entities");
        assertTrue(out.contains("[overlay Player] Floor 1 - Catacombs"), out);
        assertTrue(out.contains("\"Echo: Zombie\""), out);
        // The dungeon zombie ends below 20 health, the damage the echo dealt.
        assertTrue(last(out, "Zombie")[3] < 20.0, out);
    }
}
