/*
 * Drives a Summoner's echo through orders given on the roster screen and the echo wheel, in a
 * world with gate leaks, natural gates and the tower switched off. Results are read from entity
 * dumps and chat. The at helper pulls x, z and health out of the last dump line for a name, and
 * cut narrows the output to the span between two markers so at sees only that moment.
 */
package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The roster screen's orders (H) and the echo wheel (C) reach the echoes' AI. */
class EchoOrdersTest {
    /** The pointer over the wheel's "Select" option (the sixth of seven) and the skill wheel's second slot. */
    static final String SELECT = "key key.torvalia.echo_select 6 mouse 113 143", EYE = "mouse 213 200";

    /** A quiet world: no gate leaks, no natural gates, no tower; then the lines. */
    static String run(Path dir, String... lines) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/torvalia.json"),
                "{\"dungeon\":{\"gateLeaks\":false,\"naturalSpawn\":false,\"towerEnabled\":false}}");
        return HostRun.run(dir, lines);
    }

    /** {x, z, health} of the last "[entity] ..." line of that name in the text. */
    static double[] at(String out, String name) {
        Matcher m = Pattern.compile("\"" + name + "\" at (\\S+) \\S+ (\\S+) health ([\\d.]+)").matcher(out);
        // Stays null when the name never appears; each later match overwrites the earlier one.
        double[] v = null;
        while (m.find()) v = new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)),
                Double.parseDouble(m.group(3))};
        return v;
    }

    static String cut(String out, String from, String to) {
        // Both markers must be present, with from coming first, or substring throws.
        return out.substring(out.indexOf(from), out.indexOf(to));
    }

    @Test
    void groupOrdersMakeEchoesGuardSeekGuideAndAttack(@TempDir Path dir) throws Exception {
        // The gate is placed where the player starts, at the origin. The player then walks away to
        // test guarding, Seek finds the gate, guiding starts by right-clicking entity 5, and
        // Attack is tried on an armor stand.
        String out = run(dir, "click Summoner", "/torvalia echo add minecraft:zombie", "/torvalia gate spawn e",
                "/tp 0.5 64 -30", "key key.torvalia.echo_toggle", "wait 2", "/tp 0.5 64 -42", "wait 60", "entities",
                "key key.torvalia.echo_menu", "wait 2", "click Seek", "wait 40", "click Guide", "close",
                "/tp 0.5 64 -20", "wait 60", "interact 5", "wait 200", "entities", "key key.torvalia.echo_menu",
                "wait 2", "click Attack", "close", "/summon minecraft:armor_stand 0.5 64 -12", "attack 18", "wait 80",
                "entities");
        // Between the teleport to z -42 and the found message, the echo must have followed the
        // player past z -36.
        assertTrue(at(cut(out, "(0.5, 64.0, -42.0)", "found:"), "Echo: Zombie")[1] < -36, out);
        assertTrue(out.contains("[chat Player] [Echo] Zombie found: E-Rank Gate at 0, 64, 0"), out);
        assertTrue(out.contains("[Echo] Zombie: E-Rank Gate found. Right-click me and I will lead the way."), out);
        assertTrue(out.contains("[overlay Player] Zombie: follow me to the E-Rank Gate."), out);
        assertTrue(out.contains("[overlay Player] Zombie reached the E-Rank Gate."), out);
        assertTrue(at(out, "Armor Stand")[2] < 17, out);
    }

    @Test
    void oneEchoHoldsThenGoesToTheGate(@TempDir Path dir) throws Exception {
        // Hold is ordered at z -30 after the wheel selects the echo. The player then moves to -45,
        // looks through the echo by way of the skill wheel, and orders Go to gate.
        String out = run(dir, "click Summoner", "/torvalia level set 3", "/torvalia echo add minecraft:zombie",
                "/torvalia gate spawn e", "/tp 0.5 64 -20", "key key.torvalia.echo_toggle", "wait 2", "/tp 0.5 64 -30",
                "wait 80", SELECT, "wait 2", "key key.torvalia.echo_menu", "wait 2", "click Hold", "close",
                "/tp 0.5 64 -45", "wait 60", "entities", EYE, "key key.torvalia.wheel 10", "mouse 213 120",
                "key key.torvalia.wheel", "wait 5", "key key.torvalia.echo_menu", "wait 2", "click Go to gate", "close",
                "wait 200", "entities");
        double held = at(cut(out, "(0.5, 64.0, -45.0)", "SkillWheelScreen"), "Echo: Zombie")[1];
        // The held echo must stay near the spot where it was ordered to hold, not near the player
        // at -45.
        assertTrue(held > -30 && held < -24, out);
        assertTrue(out.contains("You see through Zombie's eyes."), out);
        // After Go to gate, the echo must end near the gate at z 0.
        assertTrue(at(out, "Echo: Zombie")[1] > -4, out);
    }

    @Test
    void goToGateWithNoGateSelectedWarnsOnce(@TempDir Path dir) throws Exception {
        // No gate is ever placed, so Go to gate has nothing to head for.
        String out = run(dir, "click Summoner", "/torvalia level set 3", "/torvalia echo add minecraft:zombie",
                "key key.torvalia.echo_toggle", "wait 2", "/tp 0.5 64 -20", "wait 80", SELECT, "wait 2", EYE,
                "key key.torvalia.wheel 10", "mouse 213 120", "key key.torvalia.wheel", "wait 5",
                "key key.torvalia.echo_menu", "wait 2", "click Go to gate", "close", "wait 40");
        // The count covers the whole 40-tick wait, so a warning repeated on later ticks would fail
        // it.
        assertEquals(1, HostRun.count(out, "No gate selected. Find one first, then pick it on the H screen."), out);
    }

    @Test
    void theSelectKeyOpensTheWheelAndPicksAnEcho(@TempDir Path dir) throws Exception {
        // The first select press carries a screen dump, so the wheel's texts can be read before
        // SELECT picks the echo.
        String out = run(dir, "click Summoner", "/torvalia echo add minecraft:zombie", "key key.torvalia.echo_toggle",
                "wait 2", "/tp 0.5 64 -20", "wait 80", "key key.torvalia.echo_select 6 screen", "wait 2", SELECT,
                "wait 2", "key key.torvalia.echo_menu", "wait 2", "screen");
        assertTrue(out.contains("[screen] EchoWheelScreen: Zombie"), out);
        assertTrue(out.contains("[screen] text Select\n[screen] text Hold\n[screen] text Zombie\n"
                + "[screen] text Order for this echo"), out);
        assertTrue(out.contains("[overlay Player] Selected Zombie."), out);
        assertTrue(out.contains("[screen] text Selected: Zombie (follows its group)"), out);
    }
}
