/*
 * Draws form visuals over a player model. It looks up the player's entity, reads its string tags
 * from ClientFormData, and handles each tag in turn. A "form:<element>" tag repaints the model
 * with an animated full-bright skin and adds element-specific attachments; any other tag is drawn
 * as an effect chosen by its first colon-separated segment. Every attachment and effect ends in
 * draw, which resolves a cached paper stack whose item model is torvalia:fx/<name>, places it
 * relative to a body part or the layer's base pose, and submits it at full brightness. Texture and
 * stack caches are static, so all instances share them.
 */
package dev.torvalia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.torvalia.compat.ClientCompat;
import dev.torvalia.data.ClientFormData;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class FormBodyLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
	/**
	 * Each element has this many skin frames; submit takes the frame modulo this count, so
	 * texture's index stays in range.
	 */
	private static final int FRAMES = 4;
	/**
	 * Packed light with block and sky light both at maximum, so skins and items ignore world
	 * lighting.
	 */
	private static final int FULL_BRIGHT = 0xF000F0;
	/**
	 * Filled lazily with one array per distinct element name and never cleared.
	 */
	private static final Map<String, Identifier[]> TEXTURES = new HashMap<>();
	private static final Map<String, ItemStack> STACKS = new HashMap<>();

	public FormBodyLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
		super(parent);
	}

	/**
	 * Builds all frame paths for an element on first request, then indexes the cached array; for
	 * example, "fire" with frame 2 gives torvalia:textures/entity/form/fire_2.png. A frame outside
	 * 0..FRAMES-1 would throw.
	 */
	private static Identifier texture(String element, int frame) {
		return TEXTURES.computeIfAbsent(element, key -> {
			Identifier[] list = new Identifier[FRAMES];
			for (int i = 0; i < FRAMES; i++) {
				list[i] = Identifier.fromNamespaceAndPath("torvalia", "textures/entity/form/" + key + "_" + i + ".png");
			}
			return list;
		})[frame];
	}

	private static ItemStack stack(String model) {
		// One paper stack per model name is cached and reused, its item model pointed at
		// torvalia:fx/<name>; callers share the stack, so it must not be changed after creation.
		return STACKS.computeIfAbsent(model, name -> {
			ItemStack itemStack = new ItemStack(Items.PAPER);
			itemStack.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("torvalia", "fx/" + name));
			return itemStack;
		});
	}

	@Override
	public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, AvatarRenderState state, float yRot, float xRot) {
		// Invisible and spectator players get no skin and no effects.
		if (state.isInvisible || state.isSpectator) return;
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null) return;
		// The render state carries only an id, so the live entity is fetched for its UUID and for
		// the item model resolver; if the entity is not in the client level, nothing is drawn.
		Entity owner = level.getEntity(state.id);
		if (owner == null) return;
		Set<String> tags = ClientFormData.tags(owner.getUUID());
		if (tags.isEmpty()) return;
		// Orbits and spins use ageInTicks, while skin frames use shared game time, so all form
		// skins change frame together.
		float t = state.ageInTicks;
		for (String tag : tags) {
			if (tag.startsWith("form:")) {
				// Animated form skin, advancing one frame every three game ticks.
				String element = tag.substring(5);
				// For example, game time 10 gives 10 / 3 = 3, which is frame 3; time 12 gives 4 %
				// 4, which is frame 0.
				int frame = (int) ((level.getGameTime() / 3L) % FRAMES);
				renderColoredCutoutModel(getParentModel(), texture(element, frame), poseStack,
						collector, FULL_BRIGHT, state, 0xFFFFFFFF, 1);
				attachments(poseStack, collector, state, owner, element, t);
				// Form tags are skipped by effect; several tags stack, drawn in the set's
				// iteration order.
				continue;
			}
			// Tags with no effect case fall to effect's empty default and draw nothing.
			effect(poseStack, collector, state, owner, tag, t);
		}
	}

	/**
	 * Every element, even an unknown one, gets an aura ring at the layer's base pose that turns
	 * 1.5 degrees per tick; the switch then adds the element's extras.
	 */
	private void attachments(PoseStack ps, SubmitNodeCollector c, AvatarRenderState state, Entity owner, String element, float t) {
		PlayerModel m = getParentModel();
		// Element aura ring.
		draw(ps, c, state, owner, null, "circle_" + element, 0, 1.45f, 0, 0, t * 1.5f, 0, 5.5f, 5.5f, 5.5f);
		switch (element) {
			case "fire" -> {
				wings(ps, c, state, owner, m, "wings_fire", 3.8f, t);
				horns(ps, c, state, owner, m, "horns_fire", 1.0f);
			}
			case "ice" -> {
				wings(ps, c, state, owner, m, "wings_ice", 4.0f, t);
				horns(ps, c, state, owner, m, "crown_ice", 0.8f);
				spike(ps, c, state, owner, m, 1);
				spike(ps, c, state, owner, m, -1);
			}
			case "lightning" -> {
				wings(ps, c, state, owner, m, "wings_lightning", 4.2f, t);
				halo(ps, c, state, owner, m, "halo_lightning", 1.3f, t * 7);
				for (int i = 0; i < 4; i++) {
					// 1.5708 is about a quarter turn in radians, so the four bolts sit evenly on a
					// unit circle around the body and advance 0.3 rad per tick.
					float angle = t * 0.3f + i * 1.5708f;
					draw(ps, c, state, owner, m.body, "bolt",
							(float) Math.cos(angle), 0.35f, (float) Math.sin(angle),
							0, 0, 0, 0.9f, 2.4f, 0.9f);
				}
			}
			case "dark" -> {
				wings(ps, c, state, owner, m, "wings_dark", 4.0f, t);
				halo(ps, c, state, owner, m, "halo_dark", 1.2f, -t * 4);
				for (int i = 0; i < 3; i++) {
					tendril(ps, c, state, owner, m, i, t);
				}
			}
			case "light" -> {
				wings(ps, c, state, owner, m, "wings_light", 4.4f, t);
				halo(ps, c, state, owner, m, "halo_light", 1.2f, t * 3);
			}
			case "wind" -> {
				wings(ps, c, state, owner, m, "wings_wind", 4.2f, t);
				draw(ps, c, state, owner, null, "tornado", 0, 0.75f, 0, 0, t * 22, 0, 3.4f, 2.6f, 3.4f);
				for (int i = 0; i < 4; i++) {
					// The yaw is derived from the orbit angle, so each blade turns as it moves
					// around the ring of radius 1.3.
					float angle = t * 0.22f + i * 1.5708f;
					draw(ps, c, state, owner, m.body, "wind_blade",
							(float) Math.cos(angle) * 1.3f, 0.4f + (float) Math.sin(t * 0.1f + i) * 0.15f,
							(float) Math.sin(angle) * 1.3f, 0, 90 - (float) Math.toDegrees(angle), 0, 1.8f, 1.8f, 1.8f);
				}
			}
			case "earth" -> {
				wings(ps, c, state, owner, m, "wings_earth", 4.0f, t);
				pauldron(ps, c, state, owner, m, 1);
				pauldron(ps, c, state, owner, m, -1);
				for (int i = 0; i < 5; i++) {
					// 1.2566 is about a fifth of a turn; the boulders orbit the base pose at
					// radius 1.8, bob by up to 0.25, and tumble, with i * 60 offsetting each one's
					// yaw.
					float angle = t * 0.07f + i * 1.2566f;
					draw(ps, c, state, owner, null, "boulder",
							(float) Math.cos(angle) * 1.8f, 0.2f + (float) Math.sin(t * 0.09f + i) * 0.25f,
							(float) Math.sin(angle) * 1.8f, t * 3, t * 4 + i * 60.0f, 0, 0.95f, 0.95f, 0.95f);
				}
			}
			case "warrior" -> {
				wings(ps, c, state, owner, m, "wings_warrior", 4.4f, t);
				horns(ps, c, state, owner, m, "horns_fire", 1.0f);
				draw(ps, c, state, owner, m.body, "steel_plate", 0.58f, -0.05f, 0, 0, 15, 0, 2.3f, 2.3f, 2.3f);
				draw(ps, c, state, owner, m.body, "steel_plate", -0.58f, -0.05f, 0, 0, -15, 0, 2.3f, 2.3f, 2.3f);
				draw(ps, c, state, owner, m.body, "sword", 0.2f, 0.1f, 0.34f, 0, 0, 30, 1.8f, 3.4f, 1.8f);
				draw(ps, c, state, owner, m.body, "blade_ring", 0, 0.7f, 0, 0, t * 40, 0, 5.5f, 5.5f, 5.5f);
			}
			case "ranger" -> {
				wings(ps, c, state, owner, m, "wings_ranger", 4.2f, t);
				horns(ps, c, state, owner, m, "antlers_ranger", 1.3f);
				for (int i = 0; i < 6; i++) {
					float angle = t * 0.2f + i * 1.0472f;
					draw(ps, c, state, owner, null, "arrow_glow",
							(float) Math.cos(angle) * 1.5f, 0.1f + (float) Math.sin(t * 0.1f + i) * 0.2f,
							(float) Math.sin(angle) * 1.5f, 0, -(float) Math.toDegrees(angle), 0, 2.2f, 0.8f, 0.8f);
				}
				// One hawk circles at radius 3.4 at 0.05 rad per tick, with its yaw tied to that
				// same angle.
				draw(ps, c, state, owner, null, "hawk",
						(float) Math.cos(t * 0.05f) * 3.4f, -1.4f + (float) Math.sin(t * 0.07f) * 0.3f,
						(float) Math.sin(t * 0.05f) * 3.4f, 0, -(float) Math.toDegrees(t * 0.05f) - 90, 0, 2.6f, 2.6f, 2.6f);
			}
			case "summoner" -> {
				wings(ps, c, state, owner, m, "wings_summoner", 4.2f, t);
				horns(ps, c, state, owner, m, "crown_summoner", 0.9f);
				for (int i = 0; i < 3; i++) {
					float angle = t * 0.12f + i * 2.0944f;
					draw(ps, c, state, owner, null, "soul_ghost",
							(float) Math.cos(angle) * 1.7f, 0.3f + (float) Math.sin(t * 0.08f + i) * 0.2f,
							(float) Math.sin(angle) * 1.7f, 0, 90 - (float) Math.toDegrees(angle), 0, 1.7f, 1.7f, 1.7f);
				}
				for (int i = 0; i < 4; i++) {
					// The wisps orbit opposite to the ghosts; each one's height falls from 0.6 by
					// up to 1.4 over 50 ticks and then wraps. For example, at t = 0 and i = 2 the
					// fraction is 0.5, giving y = -0.1.
					float angle = -t * 0.25f + i * 1.5708f;
					draw(ps, c, state, owner, m.body, "soul_wisp",
							(float) Math.cos(angle) * 0.9f, 0.6f - ((t * 0.02f + i * 0.25f) % 1.0f) * 1.4f,
							(float) Math.sin(angle) * 0.9f, 0, -(float) Math.toDegrees(angle), 0, 1.0f, 1.0f, 1.0f);
				}
			}
			case "rogue" -> {
				wings(ps, c, state, owner, m, "wings_rogue", 4.2f, t);
				halo(ps, c, state, owner, m, "halo_rogue", 1.1f, t * 5);
				for (int i = 0; i < 4; i++) {
					float sway = (float) Math.sin(t * 0.13f + i * 1.7f);
					// Offsets (i - 1.5) * 0.3 give x = -0.45, -0.15, 0.15 and 0.45, a row of four
					// behind the body.
					draw(ps, c, state, owner, m.body, "tendril",
							(i - 1.5f) * 0.3f, 0.2f, 0.36f, 30 + sway * 16, 0, sway * 14, 0.8f, 2.6f, 0.8f);
				}
			}
			default -> {
			}
		}
	}

	private void draw(PoseStack ps, SubmitNodeCollector c, AvatarRenderState state, Entity owner, ModelPart part,
					  String model, float tx, float ty, float tz, float rotX, float rotY, float rotZ, float sx, float sy, float sz) {
		ItemStackRenderState item = new ItemStackRenderState();
		// Each call fills its own render state, since submitted work may be drawn after this
		// call returns.
		Minecraft.getInstance().getItemModelResolver().updateForNonLiving(item, stack(model), ItemDisplayContext.NONE, owner);
		// An empty resolved model returns before pushPose, so the pose stack is untouched.
		if (item.isEmpty()) return;
		ps.pushPose();
		// With a part, the item follows that part's animated transform; with null, offsets are
		// taken from the pose the layer received.
		if (part != null) {
			part.translateAndRotate(ps);
		}
		ps.translate(tx, ty, tz);
		// The order is translate, then yaw, pitch and roll, then scale, so scale factors apply
		// along the item's rotated axes. Roll adds 180, so even rotZ = 0 turns the item half a
		// turn about Z.
		ClientCompat.rotateDegrees(ps, Axis.YP, rotY);
		ClientCompat.rotateDegrees(ps, Axis.XP, rotX);
		ClientCompat.rotateDegrees(ps, Axis.ZP, 180 + rotZ);
		ps.scale(sx, sy, sz);
		// The player's outline color is passed on, so the attached items take the same outline.
		item.submit(ps, c, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, state.outlineColor);
		// Popping restores the stack for the next draw call and for the caller.
		ps.popPose();
	}

	/**
	 * Effect tags are split on ':', and the first segment picks the case; unknown names draw
	 * nothing.
	 */
	private void effect(PoseStack ps, SubmitNodeCollector c, AvatarRenderState state, Entity owner, String tag, float t) {
		PlayerModel m = getParentModel();
		String[] parts = tag.split(":");
		switch (parts[0]) {
			case "circle" -> {
				// A circle tag needs a second segment naming the circle model; an optional third
				// segment must parse as a float and defaults to 3.0.
				float size = parts.length > 2 ? Float.parseFloat(parts[2]) : 3.0f;
				// The pulse stays within 0.96..1.04, so size 3 swings between 2.88 and 3.12.
				float pulse = 1.0f + 0.04f * (float) Math.sin(t * 0.25f);
				draw(ps, c, state, owner, null, "circle_" + parts[1], 0, 1.45f, 0, 0, t * 2, 0,
						size * pulse, size * pulse, size * pulse);
			}
			case "eclipse" -> halo(ps, c, state, owner, m, "halo_dark", 1.2f, t * 4);
			case "stone_armor" -> {
				pauldron(ps, c, state, owner, m, 1);
				pauldron(ps, c, state, owner, m, -1);
				for (int i = 0; i < 3; i++) {
					float angle = t * 0.08f + i * 2.0944f;
					draw(ps, c, state, owner, null, "boulder",
							(float) Math.cos(angle) * 1.5f, 0.2f + (float) Math.sin(t * 0.09f + i) * 0.2f,
							(float) Math.sin(angle) * 1.5f, t * 3, t * 4 + i * 60.0f, 0, 0.8f, 0.8f, 0.8f);
				}
			}
			case "trance" -> {
				for (int i = 0; i < 5; i++) {
					float angle = t * 0.12f + i * 1.2566f;
					// The rise fraction wraps every 50 ticks and is staggered by 0.2 per leaf,
					// moving each leaf from y 1.2 down to -0.6.
					float rise = ((t * 0.02f + i * 0.2f) % 1.0f);
					draw(ps, c, state, owner, null, "leaf",
							(float) Math.cos(angle) * 1.4f, 1.2f - rise * 1.8f, (float) Math.sin(angle) * 1.4f,
							0, -(float) Math.toDegrees(angle) + t * 6, 0, 1.0f, 1.0f, 1.0f);
				}
			}
			case "bulwark" -> {
				// The sigil scale breathes between 2.22 and 2.38.
				float pulse = 2.3f + 0.08f * (float) Math.sin(t * 0.2f);
				draw(ps, c, state, owner, m.body, "shield_sigil", 0, 0.35f, -1.05f, 0, 0, 0, pulse, pulse, pulse);
			}
			case "iron_skin" -> {
				for (int i = 0; i < 4; i++) {
					float angle = t * 0.17f + i * 1.5708f;
					draw(ps, c, state, owner, m.body, "steel_plate",
							(float) Math.cos(angle) * 0.95f, 0.3f + (float) Math.sin(t * 0.12f + i) * 0.1f,
							(float) Math.sin(angle) * 0.95f, 0, 90 - (float) Math.toDegrees(angle), 0, 1.5f, 1.5f, 1.5f);
				}
			}
			case "whirlwind" -> {
				// The ring spins 63 degrees per tick.
				draw(ps, c, state, owner, m.body, "blade_ring", 0, 0.55f, 0, 0, t * 63, 0, 7.0f, 7.0f, 7.0f);
			}
			case "wind_wings" -> wings(ps, c, state, owner, m, "wings_wind", 4.0f, t);
			case "wind_barrier" -> draw(ps, c, state, owner, null, "tornado", 0, 0.75f, 0, 0, t * 22, 0, 3.6f, 2.8f, 3.6f);
			case "overcharge" -> {
				for (int i = 0; i < 4; i++) {
					float angle = t * 0.35f + i * 1.5708f;
					draw(ps, c, state, owner, m.body, "bolt",
							(float) Math.cos(angle) * 0.9f, 0.35f, (float) Math.sin(angle) * 0.9f,
							0, 0, 0, 0.8f, 2.0f, 0.8f);
				}
			}
			case "avatar" -> {
				draw(ps, c, state, owner, m.head, "slash", 0.22f, -0.62f, 0, 90, 35, 0, 1.1f, 1.1f, 1.1f);
				draw(ps, c, state, owner, m.head, "slash", -0.22f, -0.62f, 0, 90, -35, 0, 1.1f, 1.1f, 1.1f);
			}
			default -> {
			}
		}
	}

	/**
	 * The flap stretches only the x scale, by a factor of 0.92..1.08. The y offset moves larger
	 * wings further: span 4.0 gives 0.15 - 0.344 = -0.194.
	 */
	private void wings(PoseStack ps, SubmitNodeCollector c, AvatarRenderState state, Entity owner, PlayerModel m,
					   String model, float span, float t) {
		float flap = 1.0f + 0.08f * (float) Math.sin(t * 0.3f);
		draw(ps, c, state, owner, m.body, model, 0, 0.15f - 0.086f * span, 0.2f, 0, 0, 0,
				span * flap, span, span);
	}

	/**
	 * spinDeg is used as the yaw in degrees directly, so callers set the speed, for example t * 7
	 * gives 7 degrees per tick.
	 */
	private void halo(PoseStack ps, SubmitNodeCollector c, AvatarRenderState state, Entity owner, PlayerModel m,
					  String model, float size, float spinDeg) {
		draw(ps, c, state, owner, m.head, model, 0, -0.62f, 0, 0, spinDeg, 0, size, size, size);
	}

	/**
	 * The y offset grows with size: size 1.0 gives -0.38 + 0.047 = -0.333 on the head.
	 */
	private void horns(PoseStack ps, SubmitNodeCollector c, AvatarRenderState state, Entity owner, PlayerModel m,
					   String model, float size) {
		draw(ps, c, state, owner, m.head, model, 0, -0.38f + 0.047f * size, 0, 0, 0, 0, size, size, size);
	}

	/**
	 * A sign of +1 or -1 mirrors the x offset and roll, so sign 1 gives x 0.46 and roll 25.
	 */
	private void spike(PoseStack ps, SubmitNodeCollector c, AvatarRenderState state, Entity owner, PlayerModel m, int sign) {
		draw(ps, c, state, owner, m.body, "ice_spike", 0.46f * sign, -0.12f, 0, 0, 0, 25 * sign, 0.9f, 0.9f, 0.9f);
	}

	/**
	 * The sign mirrors the x offset and yaw; the smaller y scale flattens the boulder into a
	 * shoulder plate.
	 */
	private void pauldron(PoseStack ps, SubmitNodeCollector c, AvatarRenderState state, Entity owner, PlayerModel m, int sign) {
		draw(ps, c, state, owner, m.body, "boulder", 0.5f * sign, -0.02f, 0, 0, 20 * sign, 0, 0.7f, 0.55f, 0.7f);
	}

	/**
	 * Indices 0..2 give x = -0.16, 0 and 0.16; a 2.1 rad phase step per index keeps the three
	 * sways out of sync.
	 */
	private void tendril(PoseStack ps, SubmitNodeCollector c, AvatarRenderState state, Entity owner, PlayerModel m, int i, float t) {
		float sway = (float) Math.sin(t * 0.11f + i * 2.1f);
		draw(ps, c, state, owner, m.body, "tendril",
				(i - 1) * 0.16f, 0.9f, 0.3f, 20 + sway * 14, 0, sway * 10, 0.7f, 2.2f, 0.7f);
	}
}
