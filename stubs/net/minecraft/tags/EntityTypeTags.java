// Stand-in for Minecraft's EntityTypeTags: the entity type tags the mod checks, each with its vanilla types.
package net.minecraft.tags;

import net.minecraft.world.entity.EntityType;

public final class EntityTypeTags {
    public static final TagKey<EntityType<?>> UNDEAD = TagKey.vanilla("undead", "zombie", "husk", "drowned",
            "zombie_villager", "zombified_piglin", "zoglin", "skeleton", "stray", "wither_skeleton", "bogged",
            "skeleton_horse", "zombie_horse", "phantom", "wither");

    private EntityTypeTags() {}
}
