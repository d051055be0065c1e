/*
 * Checks that the config file and the saved player data carry over from one host run to the next.
 * Each test calls HostRun.run in a fresh JUnit temporary directory and reads back two things: the
 * returned transcript, and the files the run left behind (config/torvalia.json and
 * world/data/player_data.json). A second HostRun.run on the same directory starts from what the
 * first one wrote, so the order of the runs inside a test is what proves persistence. Some tests
 * write these files by hand before any run, to feed in malformed or out-of-range input.
 */
package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The config file and the saved progression, across a stop and a new start. */
class ProgressionPersistenceTest {
    /**
     * The hand-written save in the last test is keyed by this id; that test expects the host's
     * player to load the entry, so it has to be that player's id.
     */
    private static final String PLAYER = "a01e3843-e521-3998-958a-f459800e4d11";

    /**
     * Parses the file anew on each call, so it sees whatever the most recent run rewrote, and
     * returns only its "magic" section.
     */
    private static JsonObject magic(Path dir) throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("config/torvalia.json"))).getAsJsonObject()
                .getAsJsonObject("magic");
    }

    @Test
    void aConfigValueChangedInTheFileIsInForceAfterTheNextStart(@TempDir Path dir) throws Exception {
        // A bare run that only closes the opening screen, so that the default config file exists
        // before it is edited.
        HostRun.run(dir, "close");
        Path file = dir.resolve("config/torvalia.json");
        // The patterns expect a space after each colon, as in the file the run wrote; if they
        // match nothing, the file stays unchanged and the assertions below fail rather than pass.
        Files.writeString(file, Files.readString(file).replaceAll("\"secondElementChance\": [0-9.]+",
                "\"secondElementChance\": 1.0").replaceAll("\"thirdElementChance\": [0-9.]+",
                "\"thirdElementChance\": 0.0"));
        String out = HostRun.run(dir, "click Mage", "wait 2", "click Fire", "wait 2");
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences even when the phrase ends the text; certain second odds and zero
        // third odds give exactly one.
        assertEquals(1, out.split("Rare awakening!", -1).length - 1, out);
        // The second run rewrites the file on start, and the edited value must survive that
        // rewrite unchanged.
        assertEquals(1.0, magic(dir).get("secondElementChance").getAsDouble());
    }

    @Test
    void aBadConfigValueIsDroppedWhileTheOthersApply(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // Two bad inputs at different depths: "combat" is a number instead of an object, and one
        // magic chance is a string.
        Files.writeString(dir.resolve("config/torvalia.json"),
                "{\"combat\": 5, \"magic\": {\"secondElementChance\": \"often\", \"thirdElementChance\": 0.5}}");
        String out = HostRun.run(dir, "close");
        assertTrue(out.contains("Ignoring bad config value magic.secondElementChance"), out);
        JsonObject config = JsonParser.parseString(Files.readString(dir.resolve("config/torvalia.json")))
                .getAsJsonObject();
        // The bad value is left out of the rewritten file (its default stays in force).
        assertFalse(config.getAsJsonObject("magic").has("secondElementChance"), config.toString());
        assertEquals(0.5, config.getAsJsonObject("magic").get("thirdElementChance").getAsDouble());
        // Although "combat" was given as a number, the rewrite emits it as a full object of
        // defaults.
        assertTrue(config.getAsJsonObject("combat").has("parryWindowTicks"), config.toString());
    }

    @Test
    void aConfigFileThatCannotBeParsedIsLeftAsItIs(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // The braces are left unclosed, so the JSON cannot be parsed at all.
        String broken = "{\"magic\": {\"thirdElementChance\": 0.5";
        Files.writeString(dir.resolve("config/torvalia.json"), broken);
        String out = HostRun.run(dir, "close");
        assertTrue(out.contains("Could not read"), out);
        // The file must match byte for byte, so nothing is written over input that could not be
        // read.
        assertEquals(broken, Files.readString(dir.resolve("config/torvalia.json")));
    }

    @Test
    void classLevelStatsAndRosterAreThereAfterARestart(@TempDir Path dir) {
        // The first run sets level, stats and roster; the second run below only reads them back.
        HostRun.run(dir, "click Summoner", "wait 2", "/torvalia level set 5", "/torvalia stat intellect 2",
                "/torvalia echo add minecraft:zombie");
        String out = HostRun.run(dir, "/torvalia status", "/torvalia echo list", "entities",
                "key key.torvalia.status", "screen");
        // Summoner adds 2 vitality and 3 intellect on top of the 2 points spent here, giving 7 and
        // 10.
        assertTrue(out.contains("Level 5 (0/300 XP), 5 stat points\n"
                + "strength: 5  agility: 5  vitality: 7  intellect: 10  luck: 5"), out);
        assertTrue(out.contains("1. Zombie"), out);
        // Stat effects are applied again on joining.
        assertTrue(out.contains("\"Player\" at 0.5 64.0 0.5 health 20.0/22.0"), out);
        assertTrue(out.contains("[screen] text Class: Summoner"), out);
    }

    @Test
    void anOldSaveLoadsClampedAndPaddedAndReoffersTheElement(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("world/data"));
        Files.writeString(dir.resolve("world/data/player_data.json"),
                "{\"" + PLAYER + "\": {\"level\": 500, \"xp\": -4, \"class\": \"mage\", \"stats\": [7]}}");
        String out = HostRun.run(dir, "/torvalia status");
        // Level 500 is clamped to 100 (which needs 10·100²+50 = 100050 XP), the negative xp to 0,
        // and the one-entry stat array is padded with the default 5s.
        assertTrue(out.contains("Level 100 (0/100050 XP), 0 stat points\n"
                + "strength: 7  agility: 5  vitality: 5  intellect: 5  luck: 5"), out);
        // The save names the mage class but holds no element, so loading it offers the element
        // choice again.
        assertTrue(out.contains("[screen] ChoiceScreen: Choose an Element"), out);
    }
}
