// Stand-in for Minecraft's EntityRenderState: what a renderer copies out of an entity for one frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class EntityRenderState {
    public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public int lightCoords;
    public int outlineColor;
    public boolean isInvisible;
    public boolean displayFireAnimation;
    public Component nameTag;

    /** A leash (rope) drawn from a start point to an end point. */
    public static class LeashState {
        public Vec3 offset;
        public Vec3 start;
        public Vec3 end;
        public boolean slack;
        public int startBlockLight;
        public int endBlockLight;
        public int startSkyLight;
        public int endSkyLight;
    }
}
