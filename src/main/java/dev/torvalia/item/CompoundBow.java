package dev.torvalia.item;

import dev.architectury.event.events.common.TickEvent;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.torvalia.registry.TorvaliaRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Compound Bow — the Ranger's class weapon. It fires like a normal bow, but harder and with
 * the arrow held straight for a while before gravity takes over.
 *
 * It also works as a <b>grappling hook</b>: <b>crouch and HOLD your aim (crosshair) on a spot
 * to set the anchor</b> — a particle marks the target. Then use the bow while crouching to reel
 * in; you hang at the anchor until you <b>jump off</b> to let go. Inside a dungeon the hang is
 * timed. After letting go there is a short cooldown before a new anchor can be aimed.
 *
 * Bow behaviour is delegated to {@link BowItem} via {@link #superUse}; the grapple is handled
 * on top.
 */
public final class CompoundBow extends BowItem {

    /**
     * This is a separate register from the other item classes, so init() must call
     * ITEMS.register() or the bow never appears.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create("torvalia", Registries.ITEM);

    public static final RegistrySupplier<Item> COMPOUND_BOW = ITEMS.register(
            "compound_bow",
            () -> new CompoundBow(new Item.Properties()
                    .arch$tab(TorvaliaRegistries.MAIN_TAB)
                    .durability(1000)
                    .enchantable(15)
                    .repairable(Items.IRON_INGOT)
                    .setId(ResourceKey.create(Registries.ITEM,
                            Identifier.fromNamespaceAndPath("torvalia", "compound_bow")))));

    // ---- tuning ----
    /** Multiplier on the launch power of every arrow the compound bow fires. */
    public static final float POWER_BONUS = 1.15f;
    /** How far a grapple anchor can be set. */
    public static final double GRAPPLE_RANGE = 48.0;
    /** Pull speed (blocks/tick) — a quick reel-in. */
    public static final double GRAPPLE_SPEED = 1.3;
    /** Max seconds you can hang from ONE anchor before the line gives way (dungeon timing). */
    public static final int DUNGEON_HANG_SECONDS = 15;
    /** Ticks after a release before a new anchor can be aimed. */
    public static final int GRAPPLE_COOLDOWN_TICKS = 20;
    /** Ticks of steady aim (on one block) required to set an anchor. */
    public static final int AIM_TICKS = 12; // ~0.6s hold
    /** Max ticks an anchor can sit unshot before it runs out. */
    public static final int ANCHOR_WAIT_TICKS = 20 * 20;

    /** An aim in progress: the block being held + how long. */
    private static final class Aim {
        /**
         * block stays null until the first hit. ticks counts repeat ticks on the same block, so an
         * anchor needs AIM_TICKS + 1 = 13 ticks of steady aim, about 0.65s.
         */
        BlockPos block; int ticks;
    }

    /** A set anchor and its rope state, keyed by the player's UUID. */
    private static final class Grapple {
        final Vec3 anchor;
        final ResourceKey<net.minecraft.world.level.Level> dim;
        /**
         * start holds the set tick until the shot. After that it holds the shot tick, so age means
         * different things in each phase.
         */
        long start;           // when the anchor was set, then when it was shot
        double rope;
        boolean engaged;      // shot — pulling toward the anchor
        boolean pulling;      // still reeling in; false = hanging, waiting to be released
        /**
         * hangStart of 0 means "not latched yet". Every dungeon timer check requires it to be > 0.
         */
        long hangStart;       // tick the hang (locked rope) began — for the dungeon hang timer
        /**
         * The starting rope is the distance from the anchor to the body centre when the anchor is
         * set.
         */
        Grapple(Vec3 anchor, ResourceKey<net.minecraft.world.level.Level> dim, long start, double rope) {
            this.anchor = anchor; this.dim = dim; this.start = start; this.rope = rope;
        }
    }

    /** Only Rangers may use the bow. */
    private static boolean usable(Player player) {
        // Server: the player's stored class. Client: the synced class.
        String id = player instanceof net.minecraft.server.level.ServerPlayer sp
                ? dev.torvalia.data.PlayerDataStore.of(sp).classId
                : dev.torvalia.data.ClientPlayerData.classId;
        // A player with no class yet (null id) makes equals return false, so the bow is refused.
        return dev.torvalia.data.TorvaliaClass.RANGER.id().equals(id);
    }

    /** Aims in progress and set grapples, keyed by player UUID. */
    private static final java.util.Map<java.util.UUID, Aim> AIMS = new java.util.HashMap<>();
    /**
     * These are plain HashMaps shared across all dimensions. They are read and written from server
     * ticks and server-side use().
     */
    private static final java.util.Map<java.util.UUID, Grapple> GRAPPLES = new java.util.HashMap<>();
    /** Per-player tick from which a new anchor may be aimed after a release. */
    private static final java.util.Map<java.util.UUID, Long> READY = new java.util.HashMap<>();

    private CompoundBow(Item.Properties properties) {
        super(properties);
    }

    public static void init() {
        ITEMS.register();
        TickEvent.SERVER_POST.register(server -> tick(server));
        // Arrow straightening: keep the shot flat for the first two seconds, THEN back to
        // gravity. Runs every server tick — cheap no-op while no arrows are in flight.
        TickEvent.SERVER_POST.register(server -> tickFlights(server));
        // Drop the hang when the player leaves, and clear a leftover hang tag on join
        // (the grapple itself does not survive a logout).
        dev.architectury.event.events.common.PlayerEvent.PLAYER_QUIT.register(p -> {
            // AIMS is not cleared here; tick() prunes entries for players who are gone.
            GRAPPLES.remove(p.getUUID());
            READY.remove(p.getUUID());
            hang(p, false);
        });
        dev.architectury.event.events.common.PlayerEvent.PLAYER_JOIN.register(p -> {
            // The hang tag and no-gravity are saved with the player. A player who logged out
            // mid-hang would otherwise rejoin floating with no grapple to release.
            if (p.entityTags().contains(HANG_TAG) && !GRAPPLES.containsKey(p.getUUID())) hang(p, false);
        });
    }

    /** A fired arrow's dimension, launch tick and launch speed (magnitude). While straight,
     *  the arrow is held at this speed. */
    private record Flight(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim,
                          long born, double speed) {}
    /** In-flight compound-bow arrows awaiting straightening. */
    private static final java.util.Map<java.util.UUID, Flight> FLIGHTS = new java.util.HashMap<>();
    /** How long an arrow stays straight before gravity resumes (2s). */
    public static final int STRAIGHT_TICKS = 40;

    /** Entity tag marking a player who hangs from a compound-bow grapple. */
    private static final String HANG_TAG = "torvalia_hanging";

    /** Fire harder (×1.15 power) and without spread, and hold the arrow straight for
     *  STRAIGHT_TICKS. */
    @Override
    protected void shootProjectile(LivingEntity shooter, Projectile projectile, int index,
                                   float power, float uncertainty, float angle,
                                   LivingEntity target) {
        // Ranger ability: ×1.15 launch power; gravity off for the first 2s.
        super.shootProjectile(shooter, projectile, index, power * POWER_BONUS, 0.0F, angle, target);
        // Gravity stays off until tickFlights turns it back on. An arrow never put in FLIGHTS
        // keeps no-gravity.
        projectile.setNoGravity(true);
        if (shooter.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            // Speed is read after super.shootProjectile, so it already includes the ×1.15 power
            // bonus.
            FLIGHTS.put(projectile.getUUID(), new Flight(sl.dimension(),
                    sl.getServer().getTickCount(), projectile.getDeltaMovement().length()));
        }
    }

    /** Hold each arrow straight at its launch speed for STRAIGHT_TICKS, then restore gravity.
     *  Runs server-wide for in-flight arrows. */
    private static void tickFlights(net.minecraft.server.MinecraftServer server) {
        if (FLIGHTS.isEmpty()) return;
        long now = server.getTickCount();
        // Iterate over a copy of the keys, because entries are removed inside the loop.
        for (java.util.UUID id : new java.util.ArrayList<>(FLIGHTS.keySet())) {
            Flight f = FLIGHTS.get(id);
            // The level is null if the dimension is not loaded; the arrow is then dropped from
            // tracking like a dead one.
            var level = server.getLevel(f.dim());
            net.minecraft.world.entity.Entity e = level == null ? null : level.getEntity(id);
            if (e == null || !e.isAlive()) { FLIGHTS.remove(id); continue; } // gone/landed
            Vec3 v = e.getDeltaMovement();
            if (now - f.born() >= STRAIGHT_TICKS) {
                // 2s elapsed → back to real ballistics (gravity on).
                e.setNoGravity(false);
                FLIGHTS.remove(id);
            } else if (v.lengthSqr() > 0.25) {
                // Straight phase: keep the current velocity direction (no drop), at the
                // arrow's constant launch speed.
                e.setDeltaMovement(v.normalize().scale(f.speed()));
            } else {
                // Barely moving (about to land) — stop holding it straight.
                e.setNoGravity(false);
                FLIGHTS.remove(id);
            }
        }
    }

    /** Normal bow firing, invoked as the SUPER class so we don't recurse into our own override. */
    private InteractionResult superUse(Level level, Player player, InteractionHand hand) {
        return super.use(level, player, hand);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // This fails on both sides for non-Rangers. Only the server can show the overlay message.
        if (!usable(player)) {
            if (player instanceof net.minecraft.server.level.ServerPlayer sp)
                dev.torvalia.compat.Compat.overlay(sp,
                        Component.literal("Only Rangers can use the compound bow."));
            return InteractionResult.FAIL;
        }
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            // Normal bow behaviour unless shift is held.
            if (!sp.isShiftKeyDown()) return superUse(level, player, hand);
            long now = sp.level().getServer().getTickCount();
            Grapple existing = GRAPPLES.get(sp.getUUID());
            if (existing == null) {
                dev.torvalia.compat.Compat.overlay(sp,
                        Component.literal("Crouch and hold your aim on a spot to set the anchor."));
                // FAIL with no anchor; the aim is set by tickAim, not by use().
                return InteractionResult.FAIL; // try again once an aim has been held (~0.6s)
            }
            // Already attached — a shot while latched is a no-op, NOT a re-pull (there's only
            // one wire; it reels in once, then you hang + jump off).
            if (existing.engaged) return InteractionResult.SUCCESS;
            existing.engaged = true;
            existing.pulling = true;   // real reel-in until close, then hang
            // Resetting start makes the 8-tick jump guard and the 100-tick pull timeout count from
            // the shot, not from when the anchor was set.
            existing.start = now;      // PULL phase launch time for the safety timeout
            hang(sp, true);
            // Anchor well above? Lift the player off the ground so the reel-in starts clear.
            if (sp.onGround() && existing.anchor.y > sp.getY() + 2.0
                    && sp.level().noCollision(sp, sp.getBoundingBox().move(0, 0.75, 0))) {
                sp.connection.teleport(sp.getX(), sp.getY() + 0.75, sp.getZ(),
                        sp.getYRot(), sp.getXRot());
            }
            // Fire it like a bow shot: durability wear + the shot sound (no consume — reusable).
            sp.getItemInHand(hand).hurtAndBreak(1, sp, hand);
            sp.level().playSound(null, sp.blockPosition(), dev.torvalia.sound.TorvaliaSounds.of(
                    net.minecraft.sounds.SoundEvents.CROSSBOW_SHOOT), SoundSource.PLAYERS, 1.0F, 0.7F);
            dev.torvalia.compat.Compat.overlay(sp,
                    Component.literal("Reeling in. You will hang there until you jump."));
            return InteractionResult.SUCCESS;
        }
        // Client side while crouching: consume so no bow draw starts (the server decides).
        return player.isShiftKeyDown() ? InteractionResult.SUCCESS : superUse(level, player, hand);
    }

    /** Player may use the bow and holds it in either hand. */
    private static boolean holdsCompoundBow(net.minecraft.server.level.ServerPlayer p) {
        return usable(p) && (p.getMainHandItem().getItem() instanceof CompoundBow
                || p.getOffhandItem().getItem() instanceof CompoundBow);
    }

    /** Server tick: while crouching and holding the bow, a live cursor raycast marks the
     *  anchor; keep the crosshair ON one block for AIM_TICKS to set it. */
    private static void tickAim(net.minecraft.server.level.ServerPlayer p, long now) {
        java.util.UUID id = p.getUUID();
        // Any break in the conditions (anchor already set, dead, not crouching, bow not held,
        // cooldown still running) resets the hold to zero.
        if (GRAPPLES.containsKey(id) || !p.isAlive() || !p.isShiftKeyDown() || !holdsCompoundBow(p)
                || READY.getOrDefault(id, 0L) > now) { AIMS.remove(id); return; }
        net.minecraft.world.phys.Vec3 from = p.getEyePosition();
        net.minecraft.world.phys.Vec3 end = from.add(p.getLookAngle().scale(GRAPPLE_RANGE));
        // With COLLIDER and Fluid.NONE, the ray passes through water and lava and stops only on
        // collidable blocks, within 48 blocks.
        net.minecraft.world.phys.BlockHitResult hit = p.level().clip(new net.minecraft.world.level.ClipContext(
                from, end, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, p));
        if (hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS) {
            AIMS.remove(id);
            return;
        }
        Aim aim = AIMS.computeIfAbsent(id, k -> new Aim());
        // Restart the hold-timer if the crosshair left the block being aimed at.
        if (!hit.getBlockPos().equals(aim.block)) { aim.block = hit.getBlockPos().immutable(); aim.ticks = 0; }
        else aim.ticks++;
        net.minecraft.world.phys.Vec3 hs = hit.getLocation();
        // Subtle particle at the target.
        p.level().sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                hs.x, hs.y, hs.z, 1, 0.05, 0.05, 0.05, 0);
        if (aim.ticks >= AIM_TICKS) {
            // Anchor set — wait for the player to shoot.
            AIMS.remove(id);
            // The rope is measured to the body centre (half the bounding-box height), the same
            // point tick() measures from.
            double dist = hs.distanceTo(p.position().add(0, p.getBbHeight() * 0.5, 0));
            // The anchor is the exact hit point on the block face, not the block centre.
            GRAPPLES.put(id, new Grapple(hs, p.level().dimension(), now, dist));
            p.level().playSound(null, p.blockPosition(), dev.torvalia.sound.TorvaliaSounds.of(
                    net.minecraft.sounds.SoundEvents.CHAIN_PLACE), SoundSource.PLAYERS, 1.0F, 1.2F);
            dev.torvalia.compat.Compat.overlay(p, Component.literal("Anchor set. Shoot to reel in."));
        }
    }

    /** Turns the hang on or off: gravity off plus the hang tag, or back to normal. */
    private static void hang(net.minecraft.world.entity.player.Player p, boolean on) {
        p.setNoGravity(on);
        if (on) p.addTag(HANG_TAG); else p.removeTag(HANG_TAG);
    }

    /** Drop the whole wire: player stops hanging, grapple removed, re-aim cooldown starts.
     *  Used for jumping off, the dungeon hang limit and the pull timeout. */
    private static void release(net.minecraft.server.level.ServerPlayer p, long now) {
        GRAPPLES.remove(p.getUUID());
        hang(p, false);
        // The cooldown is measured in server ticks; tickAim ignores aims until now reaches this
        // tick.
        READY.put(p.getUUID(), now + GRAPPLE_COOLDOWN_TICKS);
        // bleed off some of the pull velocity
        p.setDeltaMovement(p.getDeltaMovement().scale(0.8));
        // Player motion is client-driven, so a server velocity change only takes effect once this
        // packet reaches the client.
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(p));
        // This clears the fall distance built up while reeling, so dropping from the anchor does
        // not count the pull.
        p.resetFallDistance();
    }

    /** Lines synced to clients every 4 ticks (anchor + rope length, per player), plus ONE
     *  empty packet to clear when the last grapple ends. */
    private static boolean hadLines;
    private static void sync(net.minecraft.server.MinecraftServer server, long now) {
        // Sync runs every 4th server tick, five times a second.
        if (now % 4 != 0) return;
        // hadLines lets exactly one empty payload go out after the last grapple ends, so clients
        // clear their drawn lines.
        if (GRAPPLES.isEmpty() && !hadLines) return;
        java.util.List<dev.torvalia.network.GrappleSyncPayload.Line> lines = new java.util.ArrayList<>();
        for (var e : GRAPPLES.entrySet()) {
            Grapple g = e.getValue();
            lines.add(new dev.torvalia.network.GrappleSyncPayload.Line(
                    e.getKey(), g.anchor.x, g.anchor.y, g.anchor.z, g.rope));
        }
        hadLines = !lines.isEmpty();
        var payload = new dev.torvalia.network.GrappleSyncPayload(lines);
        // Every player in every dimension gets every line.
        for (net.minecraft.server.level.ServerPlayer p : server.getPlayerList().getPlayers())
            dev.architectury.networking.NetworkManager.sendToPlayer(p, payload);
    }

    private static void tick(net.minecraft.server.MinecraftServer server) {
        long now = server.getTickCount();
        sync(server, now);
        for (net.minecraft.server.level.ServerPlayer p : server.getPlayerList().getPlayers())
            tickAim(p, now);
        // Drop aim entries for any player who left the server — keeps the map bounded.
        AIMS.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
        if (GRAPPLES.isEmpty()) return;
        // Iterate over a copy of the keys, because grapples are removed inside the loop.
        for (java.util.UUID id : new java.util.ArrayList<>(GRAPPLES.keySet())) {
            Grapple g = GRAPPLES.get(id);
            var p = server.getPlayerList().getPlayer(id);
            // Death, logout or a dimension change drops the grapple. Gravity is restored only if
            // the player is still online.
            boolean lostPlayer = (p == null || !p.isAlive() || !p.level().dimension().equals(g.dim));
            if (lostPlayer) {
                GRAPPLES.remove(id);
                if (p != null) hang(p, false);
                continue;
            }
            long age = now - g.start;
            Vec3 body = p.position().add(0, p.getBbHeight() * 0.5, 0);
            Vec3 off = body.subtract(g.anchor);
            double dist = off.length();

            if (!g.engaged) {
                // Set but not yet shot: the rope grows to the farthest distance walked. The
                // anchor is dropped after ANCHOR_WAIT_TICKS, when too far away, or when the
                // bow is no longer held.
                if (age > ANCHOR_WAIT_TICKS || !holdsCompoundBow(p) || dist > GRAPPLE_RANGE * 1.5) {
                    GRAPPLES.remove(id);
                } else {
                    // Before the shot, the rope only grows, never shrinks.
                    if (dist > g.rope) g.rope = dist;
                }
                continue;
            }

            // Dungeon runs time the hang (15s); outside the dungeon the hang is indefinite.
            boolean inDungeon = p.level().dimension().equals(dev.torvalia.dungeon.DungeonRegistries.DUNGEON);
            // 15 seconds × 20 = 300 ticks.
            long hangLimit = DUNGEON_HANG_SECONDS * 20L;
            // One-time warning at 5s left in a dungeon run.
            if (inDungeon && g.hangStart > 0 && hangLimit - (now - g.hangStart) == 100)
                dev.torvalia.compat.Compat.overlay(p, Component.literal("The line is giving way..."));
            // Release: jump (not in the first few ticks after the shot) / the 15s dungeon
            // hang timer expired / the pull safety timeout.
            if ((dev.torvalia.compat.Compat.input(p).jump() && age > 8)
                    || (inDungeon && g.hangStart > 0 && now - g.hangStart > hangLimit)
                    || (g.pulling && age > 5 * 20L)) {
                release(p, now);
                continue;
            }

            // While pulling, reel the player toward the anchor.
            if (g.pulling) {
                // Under 2 blocks from the anchor counts as arrived.
                if (dist < 2.0) {
                    // Close enough — latch there; that's the hang. Stop the reel.
                    g.pulling = false;
                    g.hangStart = now; // the 15s dungeon hang timer starts AT the latch
                    // The rope is kept at least 0.5 so the hang tug never divides toward zero
                    // length.
                    g.rope = Math.max(dist, 0.5);
                    p.setDeltaMovement(Vec3.ZERO);
                    p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(p));
                    p.resetFallDistance();
                    dev.torvalia.compat.Compat.overlay(p, Component.literal("Hanging. Jump to let go."));
                } else {
                    // A fixed 1.3 blocks/tick straight at the anchor, whatever the distance.
                    p.setDeltaMovement(off.scale(-1).normalize().scale(GRAPPLE_SPEED));
                    g.rope = Math.min(g.rope, dist); // keep the wire tight as it reels in
                    p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(p));
                    p.resetFallDistance();
                }
                continue;
            }

            // Hanging (latched): only when the player drifts past the rope's length does a
            // proportional tug pull them back. Otherwise free.
            if (dist > g.rope && dist > 1.0e-3) {
                Vec3 r = off.scale(1.0 / dist);
                double excess = dist - g.rope;
                // The tug speed is excess × 0.35, capped at 0.7. For example, 1 block over the
                // rope gives 0.35 blocks/tick, and 2 or more gives 0.7.
                p.setDeltaMovement(r.scale(-Math.min(excess * 0.35, 0.7)));
                p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(p));
                p.resetFallDistance();
            } else {
                p.resetFallDistance(); // hang in the air, take no fall damage
            }
        }
    }
}
