/*
 * Drives the progression rules end to end through HostRun.run scripts and checks the lines in the
 * transcript. Classes are chosen by clicking screen buttons, and /torvalia commands set level, xp,
 * stats, mana, elements and the extra-element odds. The status screen is opened with its key. The
 * prefix on each output line ([screen], [feedback], [error], [chat Player], [overlay Player])
 * tells which channel printed it. The expected numbers all follow one curve: level L needs
 * 10·L²+50 XP (60, 90, 140, 300, 9050), and each level gained adds 3 stat points.
 */
package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Awakening, status, stats, levels and xp, the core commands, ping. */
class ProgressionTest {
    @Test
    void newPlayerAwakensOnceWithTheClassBonus(@TempDir Path dir) {
        // The first "screen" lists the class screen before any click; the second, after /torvalia
        // awaken, shows whether the screen came back.
        String out = HostRun.run(dir, "screen", "click Warrior", "wait 2", "/torvalia awaken", "wait 1", "screen",
                "/torvalia status");
        assertTrue(out.contains("[screen] button [Summoner]"), out);
        assertTrue(out.contains("[chat Player] [Torvalia] You awakened as a Warrior."), out);
        // Chosen once: awaken no longer offers the class screen.
        assertTrue(out.contains("[screen] no screen"), out);
        // Warrior adds 3 strength and 2 vitality to the base of 5 in every stat.
        assertTrue(out.contains("strength: 8  agility: 5  vitality: 7  intellect: 5  luck: 5"), out);
    }

    @Test
    void mageGetsElementExtrasByTheOddsThenTheSpellPick(@TempDir Path dir) {
        // Odds 100 and 0 make the second element certain and the third impossible, so exactly one
        // extra appears.
        String out = HostRun.run(dir, "/torvalia magic odds 100 0", "click Mage", "wait 2", "screen", "click Ice",
                "wait 2", "screen", "/torvalia status");
        assertTrue(out.contains("[screen] ChoiceScreen: Choose an Element"), out);
        assertTrue(out.contains("Your primary affinity is Ice."), out);
        assertEquals(1, HostRun.count(out, "Rare awakening! You also gained"), out);
        assertTrue(out.contains("[screen] button [Ice: Frost Shard]"), out);
        // Mage adds 4 intellect and 1 luck to the base of 5.
        assertTrue(out.contains("intellect: 9  luck: 6"), out);
    }

    @Test
    void extraElementsStopAtZeroOddsAndWhenAllAreOwned(@TempDir Path dir) {
        // The first awakening uses zero odds, so every rare-awakening line counted below comes
        // from the second one.
        String out = HostRun.run(dir, "/torvalia magic odds 0 0", "click Mage", "wait 2", "click Fire", "wait 2",
                "screen", "/torvalia class reset", "wait 1", "/torvalia magic odds 100 100", "click Mage", "wait 2",
                "click Fire", "wait 2", "screen");
        // One school: no pick to make. Then a reset clears the elements and certain odds give all the others.
        assertTrue(out.contains("[screen] no screen"), out);
        assertEquals(6, HostRun.count(out, "Rare awakening! You also gained"), out);
        assertTrue(out.contains("[screen] button [Dark:"), out);
    }

    @Test
    void statusPrintsLevelXpPointsAndEachStat(@TempDir Path dir) {
        // A fresh player is level 1, which needs 10+50 = 60 XP.
        String out = HostRun.run(dir, "/torvalia status");
        assertTrue(out.contains("[feedback] Level 1 (0/60 XP), 0 stat points\n"
                + "strength: 5  agility: 5  vitality: 5  intellect: 5  luck: 5"), out);
    }

    @Test
    void statPointsAreSpentByCommandAndByTheStatusScreen(@TempDir Path dir) {
        // Level 4 gives 9 points. Spending 4 on vitality leaves 5, so asking for 6 luck is
        // refused. The +5 click spends the remaining 5 on strength (5 to 10), and the status key
        // toggles the open screen shut.
        String out = HostRun.run(dir, "close", "/torvalia level set 4", "/torvalia stat vitality 4", "entities",
                "/torvalia stat luck 6", "key key.torvalia.status", "click +5", "wait 2", "click +1", "screen",
                "key key.torvalia.status", "screen", "/torvalia status");
        assertTrue(out.contains("[feedback] vitality is now 9"), out);
        // Vitality 9 gives a max health of 20 plus the 4 points over 5.
        assertTrue(out.contains("\"Player\" at 0.5 64.0 0.5 health 20.0/24.0"), out);
        assertTrue(out.contains("[error] Not enough stat points (5 left)"), out);
        // +5 spent the last five points on strength; +1 is then inactive and the key closes the screen.
        assertTrue(out.contains("[host] no button +1"), out);
        assertTrue(out.contains("[screen] text 10"), out);
        assertTrue(out.contains("[screen] no screen"), out);
        assertTrue(out.contains("0 stat points\nstrength: 10  agility: 5  vitality: 9  intellect: 5  luck: 5"), out);
    }

    @Test
    void xpAndLevelsAndKillsRaiseTheLevel(@TempDir Path dir) {
        // 100 xp at level 1 fills the 60 needed and carries 40 into level 2. At level 30, spending
        // 80 of the 87 points leaves 7. Three attacks, spaced by waits, kill the zombie, and its
        // xp adds to the level-30 bar without levelling up.
        String out = HostRun.run(dir, "close", "/torvalia xp add 100", "/torvalia status", "/torvalia level set 30",
                "/torvalia stat strength 80", "/summon minecraft:zombie 1.5 64 0.5", "attack 3", "wait 12",
                "attack 3", "wait 12", "attack 3", "wait 2", "/torvalia status");
        assertTrue(out.contains("Level up! You are now level 2 (+3 stat points)"), out);
        assertTrue(out.contains("Level 2 (40/90 XP), 3 stat points"), out);
        assertTrue(out.contains("[feedback] Level set to 30"), out);
        // A 20-health zombie gives 10 xp.
        assertTrue(out.contains("Level 30 (10/9050 XP), 7 stat points"), out);
    }

    @Test
    void classResetRefundsAndTheCoreCommandsAnswer(@TempDir Path dir) {
        // Level 3 gives 6 points and 1 is spent; the reset hands it back and also removes the
        // class bonus, so every stat returns to 5.
        String out = HostRun.run(dir, "click Warrior", "/torvalia level set 3", "/torvalia stat strength 1",
                "/torvalia class reset", "wait 1", "screen", "/torvalia status", "/torvalia element grant fire",
                "/torvalia mana set 7", "/torvalia magic odds 25 10");
        assertTrue(out.contains("[feedback] Class reset"), out);
        assertTrue(out.contains("[screen] button [Warrior]"), out);
        assertTrue(out.contains("Level 3 (0/140 XP), 6 stat points\n"
                + "strength: 5  agility: 5  vitality: 5  intellect: 5  luck: 5"), out);
        assertTrue(out.contains("[feedback] Elements: fire"), out);
        assertTrue(out.contains("[feedback] Mana set to 7"), out);
        assertTrue(out.contains("[feedback] Extra element odds: second 25%, third 10%"), out);
    }

    @Test
    void aSpellPickIsKeptAndOneNoLongerOnOfferIsRefused(@TempDir Path dir) throws Exception {
        // Reaching level 5 after the first pick opens the next tier's screen. Dropping back to
        // level 1 and re-offering through /torvalia spells lets the test click a tier that is no
        // longer unlocked.
        String out = HostRun.run(dir, "/torvalia magic odds 100 0", "click Mage", "wait 2", "click Ice", "wait 2",
                "/torvalia level set 5", "click Ice:", "wait 2", "screen", "/torvalia level set 1", "/torvalia spells",
                "click Ice:", "wait 2");
        // The next tier's screen follows the pick; once the level drops below that tier its pick is refused.
        assertTrue(out.contains("[screen] button [Ice: Frost Nova]"), out);
        assertTrue(out.contains("[Torvalia] That spell is not on offer."), out);
        // The save file is read after the run has returned, so it holds what the run saved when it
        // stopped.
        String saved = Files.readString(dir.resolve("world/data/player_data.json"));
        assertTrue(saved.contains("\"frost_shard\""), saved);
        assertFalse(saved.contains("\"frost_nova\""), saved);
    }

    @Test
    void pingIsShownAndThePongLogged(@TempDir Path dir) {
        // The two-tick wait gives the ping time to reach the server and the pong time to come back
        // before the host stops.
        String out = HostRun.run(dir, "/torvalia ping", "wait 2");
        assertTrue(out.contains("[chat Player] [Torvalia] Server says: pong from the server"), out);
        assertTrue(out.contains("Received pong from Player"), out);
    }
}
