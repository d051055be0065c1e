package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Summoner (level 7: Spirit Ward, Scout's Eye, Soul Drain, Rally). */
class SummonerSkillsTest {
    @Test
    void rallyCallsTheEchoesOutAndRefundsWhenNoneIsOut(@TempDir Path dir) {
        String out = HostRun.run(dir, "click Summoner", "/torvalia level set 7", "/torvalia stat intellect 10",
                "/torvalia echo chance 100", "/summon minecraft:zombie 0.5 64 3",
                // Soul Drain (pointer below the middle) twice kills the zombie; its soul body is entity 16, after the
                // casts' fx props.
                "mouse 213 180", "key key.torvalia.wheel 8", "/torvalia mana set 92", "key key.torvalia.wheel",
                "wait 10", "key key.torvalia.wheel", "interact 16", "click Group 1", "key key.torvalia.echo_toggle",
                // Rally: pointer left of the middle.
                "mouse 132 120", "key key.torvalia.wheel 8", "/torvalia mana set 92", "key key.torvalia.wheel",
                "wait 5", "hud",
                "key key.torvalia.echo_toggle", "/torvalia mana set 92", "key key.torvalia.wheel", "wait 5", "hud");

        // Rally with one echo out costs 10 mana, so the hud after it reads 82 of 92.
        int rally = out.indexOf("[overlay Player] Rally! 1 echoes return to your side.");
        assertTrue(rally >= 0 && out.indexOf("[hud] 82 / 92 MP", rally) > rally, out);
        // Searched from the Rally message on, so this must come later; a cast with no echo out
        // gives its mana back, leaving 92 of 92.
        int none = out.indexOf("[overlay Player] You have no echoes out.", rally);
        assertTrue(none > rally && out.indexOf("[hud] 92 / 92 MP", none) > none, "refunded: " + out);
    }
}
