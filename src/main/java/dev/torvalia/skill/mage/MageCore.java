package dev.torvalia.skill.mage;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.torvalia.combat.CombatHandler;
import dev.torvalia.combat.PlayerCombat;
import dev.torvalia.compat.Compat;
import dev.torvalia.compat.MobTypes;
import dev.torvalia.data.Element;
import dev.torvalia.data.TorvaliaClass;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.data.Stat;
import dev.torvalia.echo.EchoManager;
import dev.torvalia.item.KnifeItems;
import dev.torvalia.item.StaffItems;
import dev.torvalia.skill.ManaState;
import dev.torvalia.skill.Proficiency;
import dev.torvalia.skill.SkillHandler;
import dev.torvalia.skill.fx.FormFx;
import dev.torvalia.skill.fx.FormSync;
import dev.torvalia.skill.fx.Props;
import dev.torvalia.skill.fx.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Shared runtime for the mage skill sets. The routines used by several
 * spells - cast placement, area damage, knockback, scheduling, forms,
 * shaped projectiles, zones and temporary blocks - live here once so each
 * skill set only holds its own spell logic.
 *
 * <p>Spell damage goes through {@link #strike} and {@link #smash}, which set
 * the shared {@link #applying()} flag while they hit.
 */
public final class MageCore {
	private record Form(Element element, long until) {}

	private record Temp(ServerLevel level, BlockPos pos, BlockState original,
			Block placed, long restoreAt) {}

	/** Active form per caster. {@link #freeCast} checks it. */
	private static final Map<UUID, Form> FORMS = new HashMap<>();

	/** Timed personal buffs per caster, keyed by name. */
	private static final Map<UUID, Map<String, Long>> BUFFS = new HashMap<>();

	/** Temporarily replaced blocks, restored on expiry. */
	private static final List<Temp> TEMPS = new ArrayList<>();

	/** True while a mage spell is dealing damage. */
	private static boolean applying;

	private MageCore() {}

	public static void init() {
		TickEvent.SERVER_POST.register(MageCore::tick);
		Tasks.init();

		// Drop forms and buffs when a caster dies without resurrection.
		EntityEvent.LIVING_DEATH.register((entity, source) -> {
			// A caster with the resurrection buff keeps forms and buffs through death.
			if (entity instanceof ServerPlayer player && !buffed(player, "resurrection")) {
				clearPlayer(player.getUUID());
			}
			return EventResult.pass();
		});
		PlayerEvent.PLAYER_QUIT.register(player -> clearPlayer(player.getUUID()));
		PlayerEvent.PLAYER_RESPAWN.register((player, conquered, reason) -> clearPlayer(player.getUUID()));
		// Blocks are put back while levels still exist; the stopped handler then drops what
		// remains.
		LifecycleEvent.SERVER_STOPPING.register(server -> restoreAll());
		LifecycleEvent.SERVER_STOPPED.register(server -> {
			FORMS.clear();
			BUFFS.clear();
			TEMPS.clear();
		});

		EntityEvent.LIVING_HURT.register(MageCore::onHurt);

		Props.init();
		FormFx.init();
		FormSync.init();
		FireSkills.init();
		IceSkills.init();
		LightningSkills.init();
		WindSkills.init();
		EarthSkills.init();
		LightSkills.init();
		DarkSkills.init();
	}

	// -- staff gate --------------------------------------------------------

	/** Melee strikes by a mage with a damaging non-staff weapon never land. */
	private static EventResult onHurt(LivingEntity victim, DamageSource source, float amount) {
		// Spell damage sets applying, so it bypasses this gate; only hits on non-echo mobs are
		// checked.
		if (applying || !(victim instanceof Mob mob) || EchoManager.isEcho(mob) || !CombatHandler.isMelee(source)) {
			return EventResult.pass();
		}
		if (!(source.getEntity() instanceof ServerPlayer p)
				|| !TorvaliaClass.MAGE.id().equals(PlayerDataStore.of(p).classId)) {
			return EventResult.pass();
		}
		ItemStack held = p.getMainHandItem();
		if (KnifeItems.hasAttackDamage(held) && !StaffItems.isStaff(held)) {
			long now = p.level().getServer().getTickCount();
			// With hits every tick, the message shows only on ticks divisible by 20.
			if (now % 20 == 0) { // nag roughly once a second, not once a strike
				Compat.overlay(p, Component.literal("A Mage only fights with a staff.").withStyle(ChatFormatting.GRAY));
			}
			return EventResult.interruptFalse(); // cancel the damage
		}
		return EventResult.pass();
	}

	// -- stamina discipline ------------------------------------------------

	private static void clearPlayer(UUID id) {
		FORMS.remove(id);
		BUFFS.remove(id);
	}

	/**
	 * Spends stamina for a cast. A caster who was already out of stamina
	 * takes backlash damage, which never drops them below one health.
	 */
	public static void strain(ServerPlayer p) {
		double max = PlayerCombat.maxStamina(p);
		// Read before spending, so backlash depends on the stamina the caster had when casting,
		// not what is left after.
		boolean spent = PlayerCombat.stamina(p) < 1.0;
		PlayerCombat.spendStamina(p, max * MageConfig.strainCost);
		if (spent) {
			// Backlash is at least 2 but capped at health minus one; e.g. max health 20 with
			// fraction 0.25 gives 5, yet at 3 health only 2.
			float backlash = (float) Math.min(
					Math.max(2.0, p.getMaxHealth() * MageConfig.backlashFraction),
					p.getHealth() - 1f);
			// A caster at one health or less gets zero or negative backlash and takes no damage.
			if (backlash > 0f) {
				p.hurtServer(p.level(), p.level().damageSources().magic(), backlash);
				Compat.overlay(p, Component.literal("Your body rebels against the strain!").withStyle(ChatFormatting.RED));
			}
		}
	}

	/** Mages low on stamina are slowed, more heavily below the lower threshold. */
	private static void tickStrain(MinecraftServer server) {
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			if (p.isAlive() && TorvaliaClass.MAGE.id().equals(PlayerDataStore.of(p).classId)) {
				// The divisor is at least 1 so a zero max stamina cannot divide by zero.
				double frac = PlayerCombat.stamina(p) / Math.max(1, PlayerCombat.maxStamina(p));
				if (frac < MageConfig.slowBelow) {
					// Amplifier 1 is Slowness II, 0 is Slowness I.
					int level = frac < MageConfig.heavySlowBelow ? 1 : 0;
					// Lasts 30 ticks while reapplied every 10, so the slow stays without gaps
					// until stamina recovers.
					p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, level, false, false, true));
				}
			}
		}
	}

	// -- bookkeeping -------------------------------------------------------

	private static void tick(MinecraftServer server) {
		long now = server.getTickCount();
		if (now % 10 == 0) {
			tickStrain(server);
		}
		if (TEMPS.isEmpty()) {
			return;
		}
		// Iterates a copy because restored entries are removed from TEMPS inside the loop.
		for (Temp t : new ArrayList<>(TEMPS)) {
			// Entries expire on the tick their restoreAt is reached; a zero-tick block is restored
			// on the next server tick.
			if (t.restoreAt() <= now) {
				restore(t);
				TEMPS.remove(t);
			}
		}
	}

	// -- spell power --------------------------------------------------------

	/** Spell damage: base plus an Intellect bonus, scaled by the caster's level. */
	public static float dmg(PlayerData data, double base) {
		// Example: base 4, 0.5 per Intellect with 10 Intellect, 0.02 per level at level 5 gives (4
		// + 5) * 1.1 = 9.9.
		return (float) ((base + MageConfig.damagePerIntellect * data.get(Stat.INTELLECT))
				* (1 + MageConfig.damagePerLevel * data.level));
	}

	public static boolean applying() {
		return applying;
	}

	/** Deals mage spell damage, scaled by proficiency and ignoring invulnerability frames. */
	public static void strike(ServerPlayer p, ServerLevel level, LivingEntity target, float damage) {
		// Saves and restores the previous flag so a strike nested inside another strike or smash
		// leaves applying set until the outer one ends.
		boolean was = applying;
		applying = true;
		try {
			// Clearing invulnerability frames lets several spell hits land on the same target
			// within one tick.
			Compat.setInvulnerableTime(target, 0);
			target.hurtServer(level, level.damageSources().indirectMagic(p, p),
					Proficiency.damage(p, damage));
		} finally {
			applying = was;
		}
	}

	public static boolean valid(ServerPlayer owner, LivingEntity e) {
		return e != owner && e.isAlive() && !(e instanceof Player) && !(e instanceof ArmorStand)
				&& (!(e instanceof Mob mob) || !EchoManager.isEcho(mob));
	}

	/**
	 * What a spell may smash on its way: end crystals and pickable
	 * projectiles not fired by the owner or another player.
	 */
	public static boolean breakable(ServerPlayer owner, Entity e) {
		if (!e.isAlive() || e.isRemoved()) {
			return false;
		}
		if (e instanceof EndCrystal) {
			return true;
		}
		return e instanceof Projectile pr && pr.getOwner() != owner
				&& !(pr.getOwner() instanceof Player) && pr.isPickable();
	}

	public static void smash(ServerPlayer owner, ServerLevel level, Entity object) {
		// Flagged as mage damage, like strike.
		boolean was = applying;
		applying = true;
		try {
			object.hurtServer(level, level.damageSources().indirectMagic(owner, owner), 10f);
		} finally {
			applying = was;
		}
	}

	/** Smash whatever breakable object sits inside a blast. */
	private static void breakAround(ServerPlayer owner, ServerLevel level, AABB box, Vec3 at, double radius) {
		for (Entity o : level.getEntities(owner, box, x -> breakable(owner, x))) {
			double dx = o.getX() - at.x;
			double dz = o.getZ() - at.z;
			// Objects get 0.6 extra reach beyond the foe radius, so one whose centre is just
			// outside still breaks.
			if (dx * dx + dz * dz <= (radius + 0.6) * (radius + 0.6)) {
				smash(owner, level, o);
			}
		}
	}

	/** Living enemies within a ground-radius of an arbitrary spot. */
	public static List<LivingEntity> foesAt(ServerPlayer owner, ServerLevel level, Vec3 at, double radius) {
		// Vertical reach is at least two blocks either way.
		AABB box = new AABB(at, at).inflate(radius, Math.max(2, radius * 0.6), radius);
		// Objects are smashed before foes are collected, on every call, including each zone pulse.
		breakAround(owner, level, box, at, radius);
		List<LivingEntity> out = new ArrayList<>();
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, x -> valid(owner, x))) {
			double dx = e.getX() - at.x;
			double dz = e.getZ() - at.z;
			if (dx * dx + dz * dz <= radius * radius) {
				out.add(e);
			}
		}
		return out;
	}

	/** Living enemies within a ground-radius of the caster. */
	public static List<LivingEntity> foes(ServerPlayer p, ServerLevel level, double radius) {
		return foesAt(p, level, p.position(), radius);
	}

	// -- cast placement ----------------------------------------------------

	/** Where the caster aims, closest solid block or a point at full range. */
	public static Vec3 aimSpot(ServerPlayer p, ServerLevel level, double range) {
		Vec3 from = p.getEyePosition();
		Vec3 end = from.add(p.getLookAngle().scale(range));
		BlockHitResult hit = level.clip(new ClipContext(from, end,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
		return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
	}

	/** Horizontal unit vector the caster looks along. */
	public static Vec3 flatLook(ServerPlayer p) {
		Vec3 look = p.getLookAngle();
		Vec3 flat = new Vec3(look.x, 0, look.z);
		// Looking nearly straight up or down leaves no horizontal direction, so +Z is used instead
		// of normalising a near-zero vector.
		return flat.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.normalize();
	}

	/** Pushes a living thing horizontally away from a point, with an upward component. */
	public static void knock(LivingEntity e, Vec3 from, double power, double up) {
		Vec3 away = e.position().subtract(from);
		Vec3 dir = new Vec3(away.x, 0, away.z);
		// An entity standing on the source point gets only the upward push.
		dir = dir.lengthSqr() < 1.0E-4 ? Vec3.ZERO : dir.normalize();
		e.push(dir.x * power, up, dir.z * power);
		// Marks the entity so the new velocity is sent to clients.
		e.needsSync = true;
	}

	/** Sends a player's current velocity to its own client. */
	public static void send(ServerPlayer p) {
		p.connection.send(new ClientboundSetEntityMotionPacket(p));
	}

	public static void sound(ServerLevel level, Vec3 at, SoundEvent sound,
			float volume, float pitch) {
		Tasks.sound(level, at, sound, volume, pitch);
	}

	public static void particles(ServerLevel level, ParticleOptions type,
			Vec3 at, int count, double spread, double speed) {
		Tasks.particles(level, type, at, count, spread, speed);
	}

	// -- scheduler ---------------------------------------------------------

	public static ServerPlayer playerOf(MinecraftServer server, UUID id) {
		return Tasks.playerOf(server, id);
	}

	public static LivingEntity find(MinecraftServer server, UUID id) {
		for (ServerLevel level : server.getAllLevels()) {
			if (level.getEntity(id) instanceof LivingEntity e && e.isAlive()) {
				return e;
			}
		}
		return null;
	}

	/** Visual-only lightning: no damage or fire of its own. */
	public static void visualBolt(ServerLevel level, Vec3 at) {
		LightningBolt bolt = MobTypes.LIGHTNING_BOLT.spawn(level, BlockPos.containing(at), EntitySpawnReason.TRIGGERED);
		if (bolt != null) {
			bolt.setVisualOnly(true);
		}
	}

	public static void flash(ServerLevel level, double x, double y, double z) {
		Tasks.flash(level, x, y, z);
	}

	/** A particle line between two points. */
	public static void line(ServerLevel level, ParticleOptions type,
			Vec3 from, Vec3 to) {
		Tasks.line(level, type, from, to);
	}

	/** Pays health for a spell, never dropping the caster below one health. */
	public static void sacrifice(ServerPlayer p, float hp) {
		// Pays at most health minus one; a caster at one health or below pays nothing.
		float pay = Math.min(hp, p.getHealth() - 1f);
		if (pay > 0f) {
			p.hurtServer(p.level(), p.level().damageSources().magic(), pay);
		}
	}

	/** Steers the caster by their movement keys for {@code ticks}, without fall damage. */
	public static void flight(ServerPlayer p, int ticks) {
		UUID id = p.getUUID();
		long[] end = {-1};
		run((server, now) -> {
			ServerPlayer o = playerOf(server, id);
			// The end tick is fixed on the task's first run, so the duration counts from when it
			// starts, not from the call.
			if (end[0] < 0) {
				end[0] = now + ticks;
			}
			if (o == null || now >= end[0]) {
				return true;
			}
			Compat.Input in = Compat.input(o);
			Vec3 dir = Vec3.ZERO;
			if (in.forward()) {
				dir = o.getLookAngle().scale(0.9);
			} else if (in.backward()) {
				dir = o.getLookAngle().scale(-0.4);
			} else if (in.jump()) {
				dir = new Vec3(0, 0.6, 0);
			} else if (in.shift()) {
				dir = new Vec3(0, -0.5, 0);
			}
			o.setDeltaMovement(dir);
			// Resetting fall distance each tick keeps the flight from building up fall damage.
			o.fallDistance = 0.0;
			// Player motion is client-driven, so the velocity has to be sent to the player's own
			// client.
			send(o);
			return false;
		});
	}

	/** @see Tasks#run */
	@FunctionalInterface
	public interface Ticker extends Tasks.Ticker {}

	/** @see Tasks#run */
	public static void run(Tasks.Ticker task) {
		Tasks.run(task);
	}

	/** @see Tasks#after */
	public static void after(int delay, Consumer<MinecraftServer> task) {
		Tasks.after(delay, task);
	}

	// -- shaped projectiles --------------------------------------------------

	/** Decorates each step of a flying bolt. */
	@FunctionalInterface
	public interface Trail {
		void draw(ServerLevel level, Vec3 from, Vec3 to, long age);
	}

	/** The instant a bolt connects, or finds no target anywhere along it. */
	@FunctionalInterface
	public interface Impact {
		/**
		 * @param target the struck entity, or {@code null} when the bolt met
		 *               only terrain, an object or nothing at all
		 */
		void hit(ServerLevel level, Vec3 at, LivingEntity target);
	}

	/** Particle-trail overload for the common case. */
	public static void bolt(ServerPlayer p, ServerLevel level, Vec3 from, Vec3 dir, double speed,
			double range, double radius,
			ParticleOptions trail, Impact impact) {
		bolt(p, level, from, dir, speed, range, radius, trail == null ? (Trail) null : (Trail) (world, a, b, age) -> {
			// Two particles per block of step length; speed 1.5 gives 3 steps, drawn at 4 points
			// including both ends.
			int steps = Math.max(1, (int) Math.ceil(speed * 2));
			for (int i = 0; i <= steps; i++) {
				Vec3 q = a.lerp(b, i / (double) steps);
				world.sendParticles(trail, q.x, q.y, q.z, 1, 0.03, 0.03, 0.03, 0.0);
			}
		}, impact);
	}

	/** A travelling projectile: stops on the first enemy, block or object within {@code radius}, or at {@code range}. */
	public static void bolt(ServerPlayer p, ServerLevel level, Vec3 from, Vec3 dir, double speed,
			double range, double radius, Trail trail, Impact impact) {
		UUID owner = p.getUUID();
		long[] age = {0};
		Vec3 heading = dir.normalize();
		Vec3[] pos = {from};
		double[] travelled = {0};
		run((server, now) -> {
			ServerPlayer o = playerOf(server, owner);
			if (o == null) {
				return true;
			}
			Vec3 start = pos[0];
			// Each tick moves speed blocks along the heading, stopped short at the first colliding
			// block.
			Vec3 want = start.add(heading.scale(speed));
			BlockHitResult block = level.clip(new ClipContext(start, want, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, o));
			Vec3 end = block.getType() == HitResult.Type.MISS ? want : block.getLocation();
			AABB box = new AABB(start, end).inflate(radius);
			LivingEntity hit = null;
			double best = Double.MAX_VALUE;
			for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, x -> valid(o, x))) {
				// The target nearest the step's start is chosen, so the bolt hits what it reaches
				// first in this step.
				double d = e.distanceToSqr(start);
				if (d < best) {
					best = d;
					hit = e;
				}
			}
			if (trail != null) {
				trail.draw(level, start, end, age[0]++);
			}
			// With no living target in reach, the nearest breakable object stops the bolt.
			if (hit == null) {
				Entity object = null;
				double nearest = Double.MAX_VALUE;
				for (Entity x : level.getEntities(o, box, y -> breakable(o, y))) {
					double d = x.distanceToSqr(start);
					if (d < nearest) {
						nearest = d;
						object = x;
					}
				}
				if (object != null) {
					Vec3 where = object.position().add(0, object.getBbHeight() * 0.5, 0);
					smash(o, level, object);
					impact.hit(level, where, null);
					return true;
				}
			}
			if (hit != null) {
				impact.hit(level, hit.position().add(0, hit.getBbHeight() * 0.5, 0), hit);
				return true;
			}
			if (block.getType() != HitResult.Type.MISS) {
				impact.hit(level, end, null);
				return true;
			}
			pos[0] = end;
			travelled[0] += speed;
			// Range is counted in whole steps, so the last step can overshoot range by up to speed
			// minus a little.
			if (travelled[0] >= range) {
				impact.hit(level, end, null);
				return true;
			}
			return false;
		});
	}

	// -- static zones ------------------------------------------------------

	/** Rooted at a point for its whole life, pulsing on the foes inside it. */
	public static void zone(ServerPlayer p, ServerLevel level, Vec3 center, double radius,
			Predicate<LivingEntity> inside, int ticks, int every,
			Consumer<List<LivingEntity>> pulse, Consumer<ServerLevel> visuals) {
		UUID owner = p.getUUID();
		long[] start = {-1};
		run((server, now) -> {
			if (start[0] < 0) {
				start[0] = now;
			}
			ServerPlayer o = playerOf(server, owner);
			long age = now - start[0];
			// The zone ends when its owner is offline, and lasts at most "ticks" ticks from its
			// first run.
			if (o == null || age >= ticks) {
				return true;
			}
			// Visuals are drawn every other tick.
			if (age % 2 == 0 && visuals != null) {
				visuals.accept(level);
			}
			// The first pulse lands on the zone's first tick; "every" must be above zero.
			if (age % every == 0 && pulse != null) {
				List<LivingEntity> in = new ArrayList<>();
				for (LivingEntity e : foesAt(o, level, center, radius)) {
					if (inside == null || inside.test(e)) {
						in.add(e);
					}
				}
				pulse.accept(in);
			}
			return false;
		});
	}

	// -- forms -------------------------------------------------------------

	/** Grants a timed personal state, with or without a form behind it. */
	public static void buff(ServerPlayer p, String key, int ticks) {
		BUFFS.computeIfAbsent(p.getUUID(), k -> new HashMap<>())
				.put(key, (long) p.level().getServer().getTickCount() + ticks);
	}

	public static boolean buffed(ServerPlayer p, String key) {
		Map<String, Long> map = BUFFS.get(p.getUUID());
		if (map == null) {
			return false;
		}
		Long until = map.get(key);
		if (until == null) {
			return false;
		}
		// Expired entries are removed lazily here, only when checked.
		if (until <= p.level().getServer().getTickCount()) {
			map.remove(key);
			return false;
		}
		return true;
	}

	/** Casters currently in a form, with the element of each. */
	public static Map<UUID, Element> activeForms(long now) {
		Map<UUID, Element> out = new HashMap<>();
		for (Map.Entry<UUID, Form> e : FORMS.entrySet()) {
			// Expired forms still in FORMS until their task removes them are left out.
			if (e.getValue().until() > now) {
				out.put(e.getKey(), e.getValue().element());
			}
		}
		return out;
	}

	public static boolean inForm(ServerPlayer p, Element element) {
		Form f = FORMS.get(p.getUUID());
		return f != null && f.element() == element
				&& f.until() > p.level().getServer().getTickCount();
	}

	/**
	 * Puts the caster into a timed form of an element, during which spells of
	 * that element are refunded by {@link #freeCast}. {@code aura} pulses every
	 * {@code every} ticks while it lasts. Re-forming while a form is active
	 * only replaces it and refreshes the timer (and never stacks another aura task).
	 */
	public static void form(ServerPlayer p, Element element, int every, Consumer<ServerPlayer> aura) {
		UUID id = p.getUUID();
		long until = p.level().getServer().getTickCount() + Proficiency.duration(p, MageConfig.formSeconds * 20);
		// Checked before the put below; a caster already in a form of the same element keeps the
		// single existing aura task, while a new element starts its own task.
		Form prev = FORMS.get(id);
		boolean fresh = prev == null || prev.element() != element;
		FORMS.put(id, new Form(element, until));
		// A same-element refresh only swaps expiry in FORMS; the running task reads it each tick.
		if (!fresh) {
			return;
		}
		long[] start = {-1};
		run((server, now) -> {
			if (start[0] < 0) {
				start[0] = now;
			}
			ServerPlayer o = playerOf(server, id);
			Form f = FORMS.get(id);
			// A form of another element has replaced this one; its own task takes over.
			if (f != null && f.element() != element) {
				return true;
			}
			// The task ends once the form is gone or expired, removing the entry so the next form
			// call starts a fresh task.
			if (o == null || f == null || f.until() <= now) {
				FORMS.remove(id);
				if (o != null) {
					Compat.overlay(o, Component.literal("Your form fades."));
				}
				return true;
			}
			// Ages are counted from the first tick the task runs, so the aura fires on that tick
			// and every "every" ticks after.
			if ((now - start[0]) % every == 0) {
				aura.accept(o);
			}
			return false;
		});
	}

	/** Refunds a spell's mana cost when the matching form is active. */
	public static void freeCast(ServerPlayer p, Element element, int cost) {
		if (inForm(p, element)) {
			ManaState.add(p, cost);
			SkillHandler.sendMana(p, true);
		}
	}

	// -- temporary blocks ----------------------------------------------------

	/**
	 * Rewrites a block for {@code ticks}, then puts the original back. Only
	 * replaces air and fluids.
	 */
	public static boolean tempBlock(ServerLevel level, BlockPos pos, BlockState state, int ticks) {
		BlockState original = level.getBlockState(pos);
		// Solid or non-air blocks without fluid are left untouched and the call returns false.
		if (!original.isAir() && original.getFluidState().isEmpty()) {
			return false;
		}
		// Flag 3 updates neighbours and sends the change to clients.
		level.setBlock(pos, state, 3);
		TEMPS.add(new Temp(level, pos.immutable(), original, state.getBlock(),
				level.getServer().getTickCount() + ticks));
		return true;
	}

	private static void restore(Temp t) {
		// Only puts the original back if the placed block is still there, so a block broken or
		// replaced since is left alone.
		if (t.level().getBlockState(t.pos()).is(t.placed())) {
			t.level().setBlock(t.pos(), t.original(), 3);
		}
	}

	private static void restoreAll() {
		for (Temp t : TEMPS) {
			restore(t);
		}
		TEMPS.clear();
	}
}
