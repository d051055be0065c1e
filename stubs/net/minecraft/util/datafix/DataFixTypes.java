// Stand-in for Minecraft's DataFixTypes: the data kind a saved-data type names (no fixing is done).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_COMMAND_STORAGE
}
