package dev.torvalia.compat;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/** Compat: the few client-only APIs the mod touches, kept in one file. */
public final class ClientCompat {
    private ClientCompat() {}

    /** The open GUI. */
    public static Screen screen(Minecraft mc) {
        return mc.gui.screen();
    }

    /** Rotate by degrees about the axis. */
    public static void rotateDegrees(PoseStack poseStack, Axis axis, float degrees) {
        poseStack.mulPose(axis.rotationDegrees(degrees));
    }

    /** True while a key mapping is held, polled from the window for keyboard keys. */
    public static boolean keyHeld(KeyMapping mapping) {
        // The mapping's saved string is re-parsed so the physical key can be polled directly,
        // which works even while a screen has focus and the mapping itself may not update.
        InputConstants.Key key = InputConstants.getKey(mapping.saveString());
        if (key.getType() == InputConstants.Type.KEYSYM) {
            return InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), key.getValue());
        }
        // Mouse buttons and scan codes are not polled here, so they report whatever the mapping
        // last recorded.
        return mapping.isDown(); // other input types fall back to the mapping's own state
    }

    /** Carry the entity's swing animation into render state. */
    public static void applySwing(ArmedEntityRenderState state, LivingEntity entity, float partialTick) {
        state.attackTime = entity.getAttackAnim(partialTick);
    }

    /** The active post effects; always empty here, and setting them is a no-op. */
    public static List<Identifier> postEffects(LocalPlayer player) {
        // Returns an immutable empty list, so callers must not add to it.
        return List.of();
    }

    /**
     * Deliberately empty: the effects list is ignored and nothing changes.
     */
    public static void setPostEffects(LocalPlayer player, List<Identifier> effects) {}
}
