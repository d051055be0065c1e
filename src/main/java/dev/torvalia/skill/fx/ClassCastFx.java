package dev.torvalia.skill.fx;

import dev.torvalia.compat.Compat;
import dev.torvalia.data.TorvaliaClass;
import dev.torvalia.skill.Skill;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

/** Cast effects for warrior, ranger and summoner skills below level 100; "quiet" skills get a
 *  smaller show. */
public final class ClassCastFx {

    private ClassCastFx() {}

    /** Skills that get the quiet variant of their class's cast effect. */
    private static final Set<String> WARRIOR_QUIET =
            Set.of("iron_skin", "bulwark", "second_wind", "berserker_rage");
    private static final Set<String> SUMMONER_QUIET =
            Set.of("scouts_eye", "rally", "soul_swap", "sacrifice", "soul_link");
    private static final Set<String> RANGER_QUIET =
            Set.of("eagle_eye", "hunters_quarry", "evasive_roll", "hunters_trance");

    /** Skills of level 100 and above get no effect here. */
    public static void cast(ServerPlayer p, Skill skill) {
        // Level 100+ skills are rejected before the class dispatch, so they get no effect here
        // even for the three classes.
        if (skill.minLevel() >= 100) return;
        TorvaliaClass cls = skill.owner();
        if (cls == TorvaliaClass.WARRIOR) {
            warrior(p, skill);
        } else if (cls == TorvaliaClass.RANGER) {
            RangerFx.cast(p, RANGER_QUIET.contains(skill.id()));
        } else if (cls == TorvaliaClass.SUMMONER) {
            SummonerFx.cast(p, SUMMONER_QUIET.contains(skill.id()));
        }
    }

    // --- Warrior: battle-runes settling under the feet ---

    private static void warrior(ServerPlayer p, Skill skill) {
        var level = p.level();
        Palette pal = Palette.of("warrior");
        boolean quiet = WARRIOR_QUIET.contains(skill.id());

        // Quiet skills get no swing.
        if (!quiet) Compat.swing(p, InteractionHand.MAIN_HAND, true);
        // Quiet skills use a smaller, shorter circle, 2.4 over 12 ticks instead of 3.0 over 14.
        Circles.ground(level, "warrior", p.position(), quiet ? 2.4 : 3.0, quiet ? 12 : 14);
        // Quiet casts are softer and higher-pitched, volume 0.4 and pitch 1.4.
        Tasks.sound(level, p.position(), pal.cast(), quiet ? 0.4F : 0.7F, quiet ? 1.4F : 1.1F);
    }
}
