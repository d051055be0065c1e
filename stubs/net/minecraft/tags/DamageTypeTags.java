// Stand-in for Minecraft's DamageTypeTags: the damage type tags the mod checks, each with its vanilla types.
package net.minecraft.tags;

import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = TagKey.vanilla("bypasses_invulnerability",
            "out_of_world", "generic_kill");

    private DamageTypeTags() {}
}
