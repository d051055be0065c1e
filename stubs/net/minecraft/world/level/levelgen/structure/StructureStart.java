// Stand-in for Minecraft's StructureStart: a generated structure, or the invalid start meaning none.
package net.minecraft.world.level.levelgen.structure;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart();

    private StructureStart() {}

    public boolean isValid() {
        return this != INVALID_START;
    }
}
