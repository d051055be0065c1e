// Stand-in for Minecraft's ExperienceOrb: experience points lying in the world until a player touches them.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    /** Drops one orb holding all the points at the position. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        if (amount <= 0) return;
        // One orb takes all; Minecraft's award splits the amount into several orbs.
        ExperienceOrb orb = new ExperienceOrb(EntityTypes.EXPERIENCE_ORB, level);
        orb.snapTo(pos.x, pos.y, pos.z, 0f, 0f);
        orb.value = amount;
        level.addFreshEntity(orb);
    }

    @Override
    protected double getDefaultGravity() {
        return 0.03;
    }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved() || level().isClientSide()) return;
        for (Player player : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0),
                p -> p.isAlive() && !p.isSpectator())) {
            player.giveExperiencePoints(value);
            discard();
            return;
        }
    }
}
