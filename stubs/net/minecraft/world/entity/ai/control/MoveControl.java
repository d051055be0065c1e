// Stand-in for Minecraft's MoveControl: the mob's movement controller (navigation moves the mob itself here).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class MoveControl {
    protected final Mob mob;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }
}
