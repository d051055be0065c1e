// Stand-in for Minecraft's Relative: which teleport values are offsets from the current ones.
package net.minecraft.world.entity;

import java.util.Set;

public enum Relative {
    Y_ROT,
    X_ROT;

    /** Both rotations relative: a teleport with zero angles keeps the facing. */
    public static final Set<Relative> ROTATION = Set.of(Y_ROT, X_ROT);
}
