package dev.torvalia.echo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.torvalia.compat.ClientCompat;
import dev.torvalia.compat.MobTypes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Renders an Echo through a dummy instance of its recorded mob type, using vanilla's own dispatcher
 *  so the model keeps its proportions, animations and layers. */
public final class EchoRenderer extends EntityRenderer<EchoEntity, EchoRenderer.State> {
    private final EntityRenderDispatcher dispatcher;

    /**
     * Per-frame values passed from extraction to submit. delegate is the dummy's extracted state,
     * or null when no dummy could be built; in that case only the base renderer draws.
     */
    public static final class State extends EntityRenderState {
        EntityRenderState delegate;
        float visualScale = 1f;
        boolean lying;
        float bodyYaw, lift;
    }

    /**
     * Dummies are keyed by the echo's mob type string, so every echo of one type reuses a single
     * entity. An id with no registry entry gets a zombie, but it is still cached under its own id.
     */
    private final Map<String, Entity> dummies = new HashMap<>();
    /**
     * The level the cached dummies were created in.
     */
    private Level dummyLevel;

    public EchoRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.dispatcher = context.getEntityRenderDispatcher();
    }

    @Override public State createRenderState() { return new State(); }

    /** The dummy belongs to the client world, so a reloaded world discards stale entity instances. */
    private Entity dummyFor(EchoEntity echo) {
        // This is an identity comparison: any change of level object empties the whole cache
        // before the lookup.
        if (dummyLevel != echo.level()) {
            dummies.clear();
            dummyLevel = echo.level();
        }
        String id = echo.mobType();
        Entity cached = dummies.get(id);
        if (cached != null) return cached;
        try {
            // An id missing from the registry falls back to MobTypes.ZOMBIE. If Identifier.parse
            // throws on a malformed id, the catch turns that into null, and the echo is drawn
            // without a body.
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(id))
                    .orElse(MobTypes.ZOMBIE);
            Entity made = type.create(echo.level(), EntitySpawnReason.LOAD);
            // A null from create is not cached, so creation is tried again on the next frame.
            if (made != null) dummies.put(id, made);
            return made;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public void extractRenderState(EchoEntity echo, State state, float partialTick) {
        super.extractRenderState(echo, state, partialTick);
        // Cleared first so a failed lookup cannot leave last frame's delegate in place.
        state.delegate = null;
        Entity dummy = dummyFor(echo);
        if (dummy == null) return;

        // The dummy must be moved every frame because echoes of the same type share this one
        // instance.
        dummy.snapTo(echo.getX(), echo.getY(), echo.getZ(), echo.getYRot(), echo.getXRot());
        // Share id and age so id-seeded and tick-driven animations match the echo.
        dummy.setId(echo.getId());
        dummy.tickCount = echo.tickCount;

        EntityRenderState delegate = dispatcher.extractEntity(dummy, partialTick);
        // Position, light, outline and visibility are taken from the echo's own state computed by
        // super, replacing what the dummy's extraction produced.
        delegate.x = state.x;
        delegate.y = state.y;
        delegate.z = state.z;
        // The age includes the partial tick so tick-driven animation stays smooth between ticks.
        delegate.ageInTicks = echo.tickCount + partialTick;
        delegate.lightCoords = state.lightCoords;
        delegate.nameTag = null;
        delegate.outlineColor = state.outlineColor;
        delegate.isInvisible = state.isInvisible;
        // Echoes never show fire.
        delegate.displayFireAnimation = false;

        if (delegate instanceof LivingEntityRenderState living) {
            float body = Mth.rotLerp(partialTick, echo.yBodyRotO, echo.yBodyRot);
            float head = Mth.rotLerp(partialTick, echo.yHeadRotO, echo.yHeadRot);
            living.bodyRot = body;
            // Head yaw is stored relative to the body and wrapped to -180..180. For example, body
            // 170 and head -170 give 20 rather than -340.
            living.yRot = Mth.wrapDegrees(head - body);
            living.xRot = Mth.lerp(partialTick, echo.xRotO, echo.getXRot());
            living.walkAnimationPos = echo.walkAnimation.position(partialTick);
            living.walkAnimationSpeed = echo.walkAnimation.speed(partialTick);
            living.hasRedOverlay = echo.hurtTime > 0;
            // Corpses pass deathTime 0 so the model's own death pose is not applied; submit lays
            // them flat instead.
            living.deathTime = echo.isCorpse() ? 0f : echo.deathTime;
            state.bodyYaw = body;

            // Corpses lie still: no walk cycle, no hurt tint.
            if (echo.isCorpse()) {
                living.walkAnimationSpeed = 0f;
                living.hasRedOverlay = false;
            }

            if (living instanceof ArmedEntityRenderState armed) {
                ClientCompat.applySwing(armed, echo, partialTick);
            }
        }

        // Scale the mob to a player-sized height (1.95) times the echo's own scale, clamped.
        float natural = Math.max(0.1f, dummy.getBbHeight() / 1.95f);
        // Worked example: a dummy 2.9 tall with echo scale 1 gives natural ≈ 1.487 and scale ≈
        // 0.672. A 0.6-tall mob gives natural ≈ 0.308 and scale ≈ 3.25. natural never goes below
        // 0.1, and the result stays within 0.5..4.
        state.visualScale = Math.max(0.5f, Math.min(4f, echo.getScale() / natural));
        state.lying = echo.isCorpse();
        // Lift is half the dummy's unscaled width. submit applies it after scaling, so the lift is
        // scaled too.
        state.lift = dummy.getBbWidth() * 0.5f;
        state.delegate = delegate;
    }

    @Override
    public void submit(State state, PoseStack poseStack,
                       SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.delegate != null) {
            poseStack.pushPose();
            poseStack.scale(state.visualScale, state.visualScale, state.visualScale);
            if (state.lying) {
                // Lay the body flat along its facing, lifted by half its width so it rests on the ground.
                float turn = 180f - state.bodyYaw;
                poseStack.translate(0.0, state.lift, 0.0);
                ClientCompat.rotateDegrees(poseStack, Axis.YP, turn);
                ClientCompat.rotateDegrees(poseStack, Axis.XP, -90f);
                ClientCompat.rotateDegrees(poseStack, Axis.YP, -turn);
            }
            // Offsets are zero because the pose stack is already placed at the echo, and the
            // delegate's x, y and z were copied from the echo's state.
            dispatcher.submit(state.delegate, camera, 0, 0, 0, poseStack, collector);
            poseStack.popPose();
        }
        // The base renderer draws the name tag.
        super.submit(state, poseStack, collector, camera);
    }
}
