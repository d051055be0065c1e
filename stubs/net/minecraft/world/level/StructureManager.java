// Stand-in for Minecraft's StructureManager: where structures stand (the stand-in world has none).
package net.minecraft.world.level;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    /** The structure with a piece at pos; always the invalid start, as no structures are generated. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Object> filter) {
        return StructureStart.INVALID_START;
    }
}
