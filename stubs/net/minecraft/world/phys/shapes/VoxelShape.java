// Stand-in for Minecraft's VoxelShape: a block's shape as a list of boxes in block-local units (0..1).
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** No boxes at all (e.g. the collision shape of a block one walks through). */
    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /** The boxes making up the shape (host-facing: e.g. for overlap tests). */
    public List<AABB> toAabbs() {
        return boxes;
    }
}
