// Stand-in for Minecraft's EntityDataSerializer: names the value type of a synched value (nothing is
// serialized: client and server read the same entity).
package net.minecraft.network.syncher;

public final class EntityDataSerializer<T> {
    EntityDataSerializer() {}
}
