// Stand-in for Minecraft's StructureTags: the structure tags the mod looks for, each with its vanilla structures.
package net.minecraft.tags;

import net.minecraft.world.level.levelgen.structure.Structure;

public final class StructureTags {
    public static final TagKey<Structure> VILLAGE = TagKey.vanilla("village", "village_plains", "village_desert",
            "village_savanna", "village_snowy", "village_taiga");

    private StructureTags() {}
}
