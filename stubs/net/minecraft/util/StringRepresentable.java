// Stand-in for Minecraft's StringRepresentable: a value with a name for saving (e.g. block state properties).
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
