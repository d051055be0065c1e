// Stand-in for Minecraft's FloatGoal: keeps a mob swimming up in water or lava.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        return mob.isInWater() || mob.isInLava();
    }

    @Override
    public void tick() {
        // The mob is pushed up every tick in this stub, unlike Minecraft, where it jumps through
        // the jump control at random.
        mob.setDeltaMovement(mob.getDeltaMovement().add(0, 0.12, 0));
    }
}
