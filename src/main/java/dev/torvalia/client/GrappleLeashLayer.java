/*
 * Draws a leash from the rendered player to the anchor of their grapple line, looked up by the
 * owner's UUID in ClientGrappleData. Drawing is skipped when the player is invisible, spectating,
 * dying, upside down, or neither standing nor crouching. A LeashState is built in world
 * coordinates from the render state and the synced line. It is submitted inside a pushed pose
 * transform that is popped again afterwards.
 */
package dev.torvalia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.torvalia.compat.ClientCompat;
import dev.torvalia.data.ClientGrappleData;
import dev.torvalia.network.GrappleSyncPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the vanilla leash between the player and their grapple anchor
 * using the server-synced anchor from {@link ClientGrappleData}.
 */
public final class GrappleLeashLayer
        extends RenderLayer<AvatarRenderState, PlayerModel> {
    public GrappleLeashLayer(
            RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poses, SubmitNodeCollector cmds, int light,
                       AvatarRenderState s, float yRot, float xRot) {
        // Any one of these states ends the draw before the level or any entity is looked up.
        if (s.isInvisible || s.isSpectator || s.deathTime > 0.0F
                || s.isUpsideDown
                || (!s.hasPose(Pose.STANDING) && !s.hasPose(Pose.CROUCHING))) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // The render state carries only an entity id, so the entity is fetched to get the UUID
        // that keys the synced grapple lines; a missing entity or missing line draws nothing.
        Entity owner = level.getEntity(s.id);
        GrappleSyncPayload.Line line = owner == null ? null
                : ClientGrappleData.of(owner.getUUID());
        if (line == null) return;

        Vec3 anchor = new Vec3(line.x(), line.y(), line.z());
        // The leash starts lower while crouching: 0.95 above the feet instead of 1.15.
        Vec3 offset = new Vec3(0.0, s.hasPose(Pose.CROUCHING) ? 0.95 : 1.15, 0.0);
        Vec3 start = new Vec3(s.x, s.y, s.z).add(offset);
        EntityRenderState.LeashState leash = new EntityRenderState.LeashState();
        leash.offset = offset;
        leash.start = start;
        leash.end = anchor;
        // The line is slack when the straight distance is more than 0.4 shorter than the rope:
        // rope 10 and distance 9.5 gives 9.5 < 9.6, so it is slack; distance 9.7 is taut.
        leash.slack = start.distanceTo(anchor) < line.rope() - 0.4;
        // Light at both ends is fixed at block 12 and sky 15, whatever the light argument is.
        leash.startBlockLight = 12;
        leash.endBlockLight = 12;
        leash.startSkyLight = 15;
        leash.endSkyLight = 15;

        // Move into the player's body-rotated, unscaled space before submitting the leash.
        poses.pushPose();
        poses.translate(0.0F, 1.501F, 0.0F);
        poses.scale(1.0666667F, 1.0666667F, 1.0666667F);
        poses.scale(-1.0F, -1.0F, 1.0F);
        ClientCompat.rotateDegrees(poses, Axis.YP, -(180.0F - s.bodyRot));
        // The inverse scale is skipped for 0, which would divide by zero, and for 1, where it
        // changes nothing; a scale of 2 applies 0.5.
        if (s.scale != 0.0F && s.scale != 1.0F) {
            float inv = 1.0F / s.scale;
            poses.scale(inv, inv, inv);
        }
        cmds.submitLeash(poses, leash);
        // Popping pairs with the push so that later layers see an unchanged pose stack.
        poses.popPose();
    }
}
