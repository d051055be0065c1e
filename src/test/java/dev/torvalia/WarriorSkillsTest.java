/*
 * Checks Warrior skills cast from the wheel and the Warrior's hooks. The hooks covered are the
 * weapon check that refuses a cast, fx props that vanish after their lifetime, the rage bar that
 * ends at death, and Bulwark reflecting a melee hit. Results are read from [hud], [overlay Player]
 * and entity listing lines, using indexOf positions to pin down the order of events.
 */
package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Warrior's skills and hooks. */
class WarriorSkillsTest {
    @Test
    void shockwaveHitsTheMobsAroundButNeedsAMeleeWeapon(@TempDir Path dir) {
        // The first cast, made with an empty hand, is refused. The second, after the fire staff is
        // given, goes through and costs 12 (52 to 40). The two ravagers stand about 3 blocks off
        // along different axes.
        String out = HostRun.run(dir, "click Warrior", "/summon minecraft:ravager 0.5 64 3",
                "/summon minecraft:ravager 3 64 0.5", "/torvalia mana set 52",
                "key key.torvalia.wheel", "wait 5", "hud",
                "/give torvalia:fire_staff", "key key.torvalia.wheel", "wait 5", "hud", "entities");

        int refused = out.indexOf("[overlay Player] A Warrior's strikes need a melee weapon in hand.");
        // Searching from the refusal's position makes sure that full mana is shown after the
        // refusal, not before it.
        assertTrue(refused >= 0 && out.indexOf("[hud] 52 / 52 MP", refused) > refused, "nothing spent: " + out);
        assertTrue(out.contains("[hud] 40 / 52 MP"), out);
        Matcher ravager = Pattern.compile("minecraft:ravager \"Ravager\" at .* health ([0-9.]+)/100.0").matcher(out);
        int hurt = 0;
        while (ravager.find()) if (Float.parseFloat(ravager.group(1)) < 100f) hurt++;
        assertTrue(hurt == 2, out);
    }

    @Test
    void shockwaveShowsItsFxPropsForTheirLifetime(@TempDir Path dir) {
        String out = HostRun.run(dir, "click Warrior", "/give torvalia:fire_staff", "/torvalia mana set 52",
                "key key.torvalia.wheel", "wait 2", "entities", "wait 60", "entities");

        // Each listing starts with the player, entity 1.
        String[] listings = out.split("\\[entity\\] 1 minecraft:player");
        // The crack prop sits 0.1 above the player's feet at 0.5 64 0.5 and carries the
        // torvalia_fx tag.
        assertTrue(listings[1].contains("minecraft:item_display \"Item Display\" at 0.5 64.1 0.5 model torvalia:fx/crack"
                + " tags [torvalia_fx]"), out);
        assertTrue(!listings[2].contains("torvalia_fx") && !out.contains("Prop command failed"), out);
    }

    @Test
    void berserkerRageShowsItsBarUntilDeath(@TempDir Path dir) {
        // At level 60 Berserker Rage is the last of twelve skills: up and left of the middle.
        String out = HostRun.run(dir, "click Warrior", "/torvalia level set 60", "mouse 172 68",
                "key key.torvalia.wheel 8", "/torvalia mana set 52", "key key.torvalia.wheel", "wait 5", "hud",
                "/kill", "wait 5", "hud");

        // The bar must appear only after the hud has shown Berserker Rage selected.
        int rage = out.indexOf("[hud] RAGE");
        assertTrue(rage > out.indexOf("[hud] [V] Berserker Rage"), out);
        int killed = out.indexOf("[feedback] Killed Player");
        // Cutting the transcript at the death line means any RAGE line after it fails the test.
        assertTrue(killed > rage && !out.substring(killed).contains("[hud] RAGE"), out);
    }

    @Test
    void bulwarkReflectsPartOfAMeleeBlow(@TempDir Path dir) {
        // At level 20 Bulwark is the last of eight skills: up and left of the middle.
        String out = HostRun.run(dir, "click Warrior", "/torvalia level set 20", "mouse 156 78",
                "key key.torvalia.wheel 8", "/torvalia mana set 52", "key key.torvalia.wheel",
                "/summon minecraft:ravager 0.5 64 2", "wait 40", "entities");

        // The player only stands still, so any damage on the ravager has to come from its own blow
        // being reflected.
        Matcher ravager = Pattern.compile("minecraft:ravager \"Ravager\" at .* health ([0-9.]+)/100.0").matcher(out);
        assertTrue(ravager.find() && Float.parseFloat(ravager.group(1)) < 100f, "it struck and was struck back: " + out);
    }
}
