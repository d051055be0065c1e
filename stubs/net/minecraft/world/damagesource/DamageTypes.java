// Stand-in for Minecraft's DamageTypes: the damage kinds the project and the stand-ins use.
package net.minecraft.world.damagesource;

/**
 * Minecraft holds registry keys here, not types.
 */
public final class DamageTypes {
    public static final DamageType GENERIC_KILL = new DamageType("generic_kill");
    public static final DamageType PLAYER_ATTACK = new DamageType("player_attack");
    public static final DamageType MOB_ATTACK = new DamageType("mob_attack");
    public static final DamageType ARROW = new DamageType("arrow");
    public static final DamageType MAGIC = new DamageType("magic");
    public static final DamageType INDIRECT_MAGIC = new DamageType("indirect_magic");

    private DamageTypes() {}
}
