// Stand-in for Minecraft's EntityDataAccessor: the key of one synched value of an entity class
// (equal only to itself).
package net.minecraft.network.syncher;

/**
 * Holds no id or serializer, unlike Minecraft's record.
 */
public final class EntityDataAccessor<T> {
    EntityDataAccessor() {}
}
