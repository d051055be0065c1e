// Stand-in for Minecraft's Holder: a value, with its registry id when it came from a registry
// (Registry#wrapAsHolder), so that tags can be checked.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    /** Whether the value's id is in the tag (a direct holder has no id, so never). */
    boolean is(TagKey<T> tag);

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** What direct(value) makes; equal when the values are equal. */
    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean is(TagKey<T> tag) {
            return false;
        }
    }

    /** A registered value with its id (made by Registry#wrapAsHolder). */
    record Reference<T>(Identifier id, T value) implements Holder<T> {
        @Override
        public boolean is(TagKey<T> tag) {
            return tag.contains(id);
        }
    }
}
