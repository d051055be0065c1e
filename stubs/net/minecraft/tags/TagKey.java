// Stand-in for Minecraft's TagKey: a tag's id plus a fixed set of the vanilla ids in it ("minecraft:dirt", ...).
package net.minecraft.tags;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

public record TagKey<T>(Identifier location, Set<String> members) {
    /** A vanilla tag (minecraft namespace) holding the given vanilla paths. */
    static <T> TagKey<T> vanilla(String path, String... memberPaths) {
        return new TagKey<>(Identifier.fromNamespaceAndPath("minecraft", path),
                Stream.of(memberPaths).map(p -> "minecraft:" + p).collect(Collectors.toUnmodifiableSet()));
    }

    /** Whether the id (e.g. "minecraft:dirt") is in the tag (host-facing: the owners of is(TagKey) ask this). */
    public boolean contains(Identifier id) {
        return members.contains(id.getNamespace() + ":" + id.getPath());
    }
}
