package dev.torvalia.client;

import dev.torvalia.compat.ClientCompat;
import dev.torvalia.data.ClientPlayerData;
import dev.torvalia.data.TorvaliaClass;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Ranger aim feel: a gray post effect and a zoom while a Ranger draws a
 * bow or crossbow, and a boosted ground walk while aiming. Client side
 * only; the post effect is toggled via {@link ClientCompat#setPostEffects}.
 */
public final class RangerAimFx {
    private static final Identifier FOCUS =
            Identifier.fromNamespaceAndPath("torvalia", "focus");

    /** FOV factor while aiming. */
    private static final double ZOOM = 0.55;
    /** FOV saved before the first zoom step; null = no zoom active. */
    private static Integer savedFov;

    private RangerAimFx() {}

    private static boolean aiming(LocalPlayer p) {
        return TorvaliaClass.RANGER.id().equals(ClientPlayerData.classId)
                && p.isUsingItem()
                && (p.getUseItem().getItem() instanceof BowItem
                || (Object) p.getUseItem().getItem() instanceof CrossbowItem);
    }

    public static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null) {
            // With no player there is nothing to animate back toward, so the saved FOV is put back
            // at once.
            restoreFov(mc, true);
            return;
        }
        boolean aim = aiming(p);
        grey(p, aim);
        zoom(mc, aim);
        if (aim) keepWalking(p);
    }

    private static void grey(LocalPlayer p, boolean on) {
        List<Identifier> current = ClientCompat.postEffects(p);
        boolean has = current.contains(FOCUS);
        // The effect list is only rewritten when its state has to change.
        if (on == has) return;
        List<Identifier> next = new ArrayList<>(current);
        if (on) next.add(FOCUS);
        else next.remove(FOCUS);
        ClientCompat.setPostEffects(p, next);
    }

    private static void zoom(Minecraft mc, boolean aim) {
        OptionInstance<Integer> fov = mc.options.fov();
        if (aim) {
            if (savedFov == null) savedFov = fov.get();
            int target = Math.max(30, (int) Math.round(savedFov * ZOOM));
            int cur = fov.get();
            // Narrows 5 FOV per tick until it reaches the target.
            if (cur > target) fov.set(Math.max(target, cur - 5));
        } else {
            restoreFov(mc, false);
        }
    }

    /** Steps the FOV back toward the saved value, or restores it at once. */
    private static void restoreFov(Minecraft mc, boolean immediately) {
        if (savedFov == null) return;
        OptionInstance<Integer> fov = mc.options.fov();
        int cur = fov.get();
        // Widens 6 per tick and snaps to the saved value on the final step, then clears it.
        if (immediately || cur + 6 >= savedFov) {
            fov.set(savedFov);
            savedFov = null;
        } else {
            fov.set(cur + 6);
        }
    }

    /** Drives ground movement at a boosted speed along the input direction. */
    private static void keepWalking(LocalPlayer p) {
        // Applies only on the ground, not riding, sneaking or swimming.
        if (!p.onGround() || p.isPassenger() || p.isShiftKeyDown() || p.isInWater()) return;
        Vec2 mv = p.input.getMoveVector();
        if (mv.x * mv.x + mv.y * mv.y < 1.0E-4F) return;
        double yaw = Math.toRadians(p.getYRot());
        // Rotates the input vector by the yaw into world X/Z.
        double dx = mv.x * Math.cos(yaw) - mv.y * Math.sin(yaw);
        double dz = mv.y * Math.cos(yaw) + mv.x * Math.sin(yaw);
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0E-4) return;
        // Horizontal velocity is set to 2.15 times the movement speed attribute along the
        // normalised direction; vertical velocity is kept.
        double speed = p.getAttributeValue(Attributes.MOVEMENT_SPEED) * 2.15;
        Vec3 v = p.getDeltaMovement();
        p.setDeltaMovement(dx / len * speed, v.y, dz / len * speed);
    }
}
