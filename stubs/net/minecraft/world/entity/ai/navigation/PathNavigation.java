// Stand-in for Minecraft's PathNavigation: moves its mob in a straight line to a spot or an entity (no path-finding).
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private Vec3 target;
    private Entity targetEntity;
    private double speedModifier;
    private boolean canOpenDoors;
    private boolean canFloat;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    public void setCanFloat(boolean canFloat) {
        // Stored but never read in this stub; in Minecraft these settings shape the paths found.
        this.canFloat = canFloat;
    }

    /** The straight line to the spot, one node per block; it always counts as reaching. */
    public Path createPath(double x, double y, double z, int accuracy) {
        BlockPos end = BlockPos.containing(x, y, z);
        Vec3 from = mob.position();
        Vec3 to = new Vec3(x, y, z);
        int steps = Math.max(1, (int) Math.ceil(from.subtract(to).length()));
        List<BlockPos> nodes = new ArrayList<>();
        for (int i = 1; i <= steps; i++) {
            Vec3 at = from.add(to.subtract(from).scale((double) i / steps));
            nodes.add(BlockPos.containing(at.x, at.y, at.z));
        }
        return new Path(nodes, end, true);
    }

    public boolean moveTo(double x, double y, double z, double speedModifier) {
        this.target = new Vec3(x, y, z);
        this.targetEntity = null;
        this.speedModifier = speedModifier;
        // Always true in this stub; Minecraft gives false when it finds no path.
        return true;
    }

    public boolean moveTo(Entity entity, double speedModifier) {
        this.target = entity.position();
        this.targetEntity = entity;
        this.speedModifier = speedModifier;
        return true;
    }

    public boolean moveTo(Path path, double speedModifier) {
        if (path == null) return false;
        BlockPos end = path.getTarget();
        // Only the end is used in this stub; Minecraft walks the path's nodes.
        return moveTo(end.getX() + 0.5, end.getY(), end.getZ() + 0.5, speedModifier);
    }

    public boolean isInProgress() {
        return target != null;
    }

    public void stop() {
        target = null;
        targetEntity = null;
    }

    /** Whether this navigation flies (moves up and down too) rather than walks. */
    protected boolean flies() {
        return false;
    }

    /** Sets the mob's motion straight at the target, at MOVEMENT_SPEED times the speed modifier per tick. */
    public void tick() {
        if (target == null) return;
        if (targetEntity != null) {
            if (targetEntity.isRemoved() || targetEntity.level() != mob.level()) {
                stop();
                return;
            }
            target = targetEntity.position();
        }
        double dx = target.x - mob.getX();
        double dy = flies() ? target.y - mob.getY() : 0.0;
        double dz = target.z - mob.getZ();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double speed = mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier;
        if (dist < 0.5 || speed <= 0) {
            stop();
            return;
        }
        double step = Math.min(speed, dist);
        Vec3 motion = mob.getDeltaMovement();
        // A push faster than the walk (knockback) carries the mob on until drag slows it.
        if (motion.x * motion.x + motion.z * motion.z <= step * step) {
            mob.setDeltaMovement(dx / dist * step, flies() ? dy / dist * step : motion.y, dz / dist * step);
        }
        float yRot = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        mob.setYRot(yRot);
        mob.yBodyRot = yRot;
        mob.yHeadRot = yRot;
    }
}
