// Stand-in for Minecraft's VillagerProfession: the keys of the professions the project names.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Holds only three keys here; Minecraft defines a key and data for every profession.
 */
public final class VillagerProfession {
    private static final ResourceKey<Registry<VillagerProfession>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "villager_profession"));

    public static final ResourceKey<VillagerProfession> NONE = key("none");
    public static final ResourceKey<VillagerProfession> ARMORER = key("armorer");
    public static final ResourceKey<VillagerProfession> LIBRARIAN = key("librarian");

    private VillagerProfession() {}

    private static ResourceKey<VillagerProfession> key(String path) {
        return ResourceKey.create(REGISTRY, Identifier.fromNamespaceAndPath("minecraft", path));
    }
}
