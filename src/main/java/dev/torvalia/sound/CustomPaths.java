package dev.torvalia.sound;

/**
 * Custom (non-vanilla) sounds Torvalia adds: its item, chest, dungeon and
 * gate audio plus dedicated sounds for some skills. Kept here, apart
 * from the vanilla list in {@link SoundPaths}.
 */
final class CustomPaths {

    /**
     * Entries are registered in the torvalia namespace. Skill entries must be named "skill." plus
     * the skill id so TorvaliaSounds.skill finds them, and none may share a path with SoundPaths,
     * as the map would keep only the later one.
     */
    static final String[] PATHS = {
            // items
            "item.mana_potion", "item.scroll", "item.tome", "item.echo_shard",
            "item.respec_token", "item.trail_marker",
            // dungeon / chest / boss
            "grave.open", "chest.smash", "boss.spawn", "boss.death", "gate.ambient",
            // skill sounds
            "skill.shockwave", "skill.war_cry", "skill.leap_slam", "skill.earthbreaker",
            "skill.shadow_step", "skill.vanish", "skill.thousand_cuts", "skill.rain_of_arrows",
            "skill.apex_predator", "skill.fireball", "skill.meteor", "skill.inferno",
            "skill.absolute_zero", "skill.thunderstrike", "skill.tornado", "skill.earthquake",
            "skill.holy_smite", "skill.resurrection", "skill.black_hole",
            "skill.soul_storm", "skill.legion_call"
    };

    private CustomPaths() {
    }
}
