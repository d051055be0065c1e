// Stand-in for Minecraft's LookControl: turns a mob's body and head towards what it looks at.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    private final Mob mob;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Entity entity) {
        setLookAt(entity, 10f, 40f);
    }

    /** Faces the entity's eyes at once (the turn limits are not applied). */
    public void setLookAt(Entity entity, float maxYRotIncrease, float maxXRotIncrease) {
        Vec3 eye = mob.getEyePosition();
        Vec3 at = entity.getEyePosition();
        double dx = at.x - eye.x;
        double dy = at.y - eye.y;
        double dz = at.z - eye.z;
        double flat = Math.sqrt(dx * dx + dz * dz);
        if (flat < 1.0e-6 && Math.abs(dy) < 1.0e-6) return;
        float yRot = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float xRot = (float) -Math.toDegrees(Math.atan2(dy, flat));
        mob.setYRot(yRot);
        mob.setXRot(xRot);
        mob.yHeadRot = yRot;
        mob.yBodyRot = yRot;
    }
}
