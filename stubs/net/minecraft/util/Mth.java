// Stand-in for Minecraft's Mth: the small maths helpers the mod uses.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /** The angle in degrees brought into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static float lerp(float t, float from, float to) {
        return from + t * (to - from);
    }

    /** Interpolates angles in degrees the short way round. */
    public static float rotLerp(float t, float from, float to) {
        return from + t * wrapDegrees(to - from);
    }
}
