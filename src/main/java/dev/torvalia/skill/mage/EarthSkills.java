/*
 * Earth spells for the mage, built around an armor-stack system. Every spell except titanForm runs
 * MageCore.freeCast with its cost constant, and most then add stacks through gainArmor. Strikes go
 * through smash, whose damage earthDmg scales up by the caster's live stacks. Stacks sit in a
 * static per-player map, last 600 ticks after the latest gain, and are wiped when the server
 * stops. init must run once to register that wipe and the hurt listener, which lets a player in
 * Earth form send ground shocks around whatever they hit.
 */
package dev.torvalia.skill.mage;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.torvalia.compat.Compat;
import dev.torvalia.data.Element;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.skill.Proficiency;
import dev.torvalia.skill.fx.CastFx;
import dev.torvalia.skill.fx.FormFx;
import dev.torvalia.skill.fx.Props;
import dev.torvalia.skill.fx.SpellFx;
import dev.torvalia.sound.TorvaliaSounds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Earth magic: command the ground and become it. Stone spikes, walls,
 * boulders, Landslide and Titan Form.
 *
 * <p>Earth hits hard, so the element carries ARMOR: casting hardens the caster
 * (stacking absorption hearts), striking grinds momentum into your victims
 * (slow + knockback), and in Titan Form your hits answer with shockwaves.
 */
public final class EarthSkills {

    /**
     * Cap on stacks, which also caps the absorption gainArmor grants at 5 * 2 = 10 points.
     */
    private static final int MAX_STACKS = 5;

    private EarthSkills() {}

    /**
     * Per-player stack count plus the server tick at which it lapses. Expired entries stay in the
     * map but are read as zero stacks.
     */
    private static final class Armor {
        int stacks;
        long until;
    }

    /**
     * Static and keyed by UUID, so it outlives a player's entity across deaths and dimension
     * changes. Entries are never removed one by one, only all at once on server stop.
     */
    private static final Map<UUID, Armor> ARMOR = new HashMap<>();

    public static void init() {
        EntityEvent.LIVING_HURT.register(EarthSkills::onHurt);
        // The map is static, so without this clear, stacks from one server session would survive
        // into the next one started in the same JVM.
        LifecycleEvent.SERVER_STOPPED.register(s -> ARMOR.clear());
    }

    /**
     * Stone block-break particles used as the dust of every Earth hit.
     */
    private static ParticleOptions rock() {
        return new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState());
    }

    /** Grant/refresh armor hearts (~30s) — Earth's signature tax/payout. */
    private static void gainArmor(ServerPlayer p, int stacks) {
        // The server tick count serves as the clock for both setting and checking expiry.
        long now = p.level().getServer().getTickCount();
        Armor a = ARMOR.computeIfAbsent(p.getUUID(), k -> new Armor());
        // Lapsed stacks are zeroed before adding, so old stacks never come back to life when a new
        // gain arrives.
        if (a.until <= now) {
            a.stacks = 0;
        }
        // Example: 4 live stacks plus a gain of 2 gives min(5, 6) = 5.
        a.stacks = Math.min(MAX_STACKS, a.stacks + stacks);
        // 600 ticks is 30 seconds at 20 ticks per second. Every gain restarts the timer for the
        // whole stack, not just the new ones.
        a.until = now + 600;
        // Taking the max never lowers absorption the player already has from another source. With
        // 3 stacks the floor is 6 points, which is three hearts.
        p.setAbsorptionAmount(Math.max(p.getAbsorptionAmount(), a.stacks * 2f));
    }

    /** Stone blows grow with the caster's active armor stacks, 10% each. */
    private static float earthDmg(ServerPlayer p, PlayerData data, double base) {
        Armor a = ARMOR.get(p.getUUID());
        // A missing or expired entry counts as zero stacks, so damage falls back to the plain
        // MageCore.dmg value.
        int stacks = a != null && a.until > p.level().getServer().getTickCount()
                ? a.stacks : 0;
        // Example: base 5.5 with 3 live stacks gives MageCore.dmg(data, 5.5) * 1.3.
        return (float) (MageCore.dmg(data, base) * (1 + 0.10 * stacks));
    }

    /** Common strike: damage + optional pop-up + slow + stone dust. */
    private static void smash(ServerPlayer p, ServerLevel level, PlayerData data,
            LivingEntity e, double base, double up, int slowTicks) {
        MageCore.strike(p, level, e, earthDmg(p, data, base));
        if (up > 0) {
            // Only the vertical speed is overwritten; the target keeps its horizontal motion.
            e.setDeltaMovement(e.getDeltaMovement().x, up, e.getDeltaMovement().z);
            // Flags the entity so the new velocity is sent to clients.
            e.needsSync = true;
        }
        if (slowTicks > 0) {
            // Amplifier 10 is Slowness XI, far past the usual levels, so the target is all but
            // pinned for slowTicks.
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, slowTicks, 10));
        }
        MageCore.particles(level, rock(), e.position().add(0, 0.3, 0), 14, 0.4, 0.15);
    }

    /** Reactive: in Earth form, a player's hit on a non-player shakes the ground around the victim. */
    private static EventResult onHurt(LivingEntity victim, DamageSource source, float amount) {
        // Passes unless positive damage from a ServerPlayer in Earth form landed on a non-player
        // in a server level. The MageCore.applying() check also gates it.
        if (MageCore.applying() || amount <= 0 || victim instanceof ServerPlayer
                || !(victim.level() instanceof ServerLevel level)
                || !(source.getEntity() instanceof ServerPlayer p)
                || !MageCore.inForm(p, Element.EARTH)) {
            // Passing leaves the original hit untouched; this listener only adds effects and never
            // cancels.
            return EventResult.pass();
        }
        PlayerData data = PlayerDataStore.of(p);
        // Foes within 3 of the victim, which may include the victim itself, so the victim takes an
        // extra 2-base smash on top of the triggering hit.
        for (LivingEntity e : MageCore.foesAt(p, level, victim.position(), 3)) {
            smash(p, level, data, e, 2, 0.35, 0);
            if (e != victim) {
                // The victim is skipped because knocking it away from its own position gives no
                // direction.
                MageCore.knock(e, victim.position(), 0.6, 0);
            }
        }
        MageCore.sound(level, victim.position(),
                TorvaliaSounds.of(SoundEvents.STONE_BREAK), 1f, 0.6f);
        return EventResult.pass();
    }

    // ----- Spell implementations ---------------------------------------

    public static boolean stoneSpike(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.EARTH, SPIKE_COST);
        gainArmor(p, 1);
        Vec3 flat = MageCore.flatLook(p);
        Set<UUID> hit = new HashSet<>();
        // Twelve spikes, spike i standing i blocks along the flat look direction and scheduled i
        // ticks later.
        for (int i = 1; i <= 12; i++) {
            Vec3 at = p.position().add(flat.scale(i));
            int idx = i;
            // Each spike erupts one step further along the line, one tick later.
            MageCore.after(i, server -> {
                SpellFx.spikeAt(level, at, idx);
                MageCore.sound(level, at, TorvaliaSounds.of(SoundEvents.STONE_BREAK), 0.5f, 0.8f);
                // The player is looked up again by UUID at each tick. If they are gone, the spike
                // and sound still appear but deal no damage.
                ServerPlayer o = MageCore.playerOf(server, p.getUUID());
                if (o != null) {
                    for (LivingEntity e : MageCore.foesAt(o, level, at, 1.3)) {
                        // The hit set is shared by all twelve callbacks, so a foe standing across
                        // several spikes is smashed only once per cast.
                        if (hit.add(e.getUUID())) {
                            smash(o, level, data, e, 5.5, 0.6, 40);
                        }
                    }
                }
            });
        }
        return true;
    }

    public static boolean stoneSkin(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.EARTH, SKIN_COST);
        // Amplifier 1 gives Resistance II for 200 ticks (10 seconds).
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 200, 1));
        gainArmor(p, 2);
        SpellFx.armor(p, 200, 3.4);
        MageCore.sound(level, p.position(), TorvaliaSounds.of(SoundEvents.STONE_PLACE), 1f, 0.7f);
        return true;
    }

    public static boolean stoneWall(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.EARTH, WALL_COST);
        gainArmor(p, 1);
        Vec3 flat = MageCore.flatLook(p);
        // The look direction rotated 90 degrees in the horizontal plane, giving the wall's width
        // axis.
        Vec3 side = new Vec3(-flat.z, 0, flat.x);
        Vec3 center = p.position().add(flat.scale(3));
        int placed = 0;
        // Five columns by three rows, so up to 15 temporary cobblestone blocks, centred three
        // blocks ahead and lasting 200 ticks.
        for (int w = -2; w <= 2; w++) {
            for (int h = 0; h < 3; h++) {
                Vec3 q = center.add(side.scale(w));
                BlockPos pos = BlockPos.containing(q.x, p.getY() + h, q.z);
                if (MageCore.tempBlock(level, pos, Blocks.COBBLESTONE.defaultBlockState(), 200)) {
                    placed++;
                    level.sendParticles(rock(), pos.getX() + 0.5, pos.getY() + 0.5,
                            pos.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.05);
                }
            }
        }
        SpellFx.wall(level, center, side);
        MageCore.sound(level, center, TorvaliaSounds.of(SoundEvents.STONE_PLACE), 1.2f, 0.6f);
        // The only spell here that can report failure, returning false when no block was placed.
        // freeCast and gainArmor have already run by then.
        return placed > 0;
    }

    public static boolean tremor(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.EARTH, TREMOR_COST);
        gainArmor(p, 1);
        for (LivingEntity e : MageCore.foes(p, level, 7)) {
            smash(p, level, data, e, 3, 0.3, 50);
            // Weakness III on top of the slow, both lasting 50 ticks.
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 50, 2));
        }
        SpellFx.quakeBurst(level, p.position(), 7);
        MageCore.sound(level, p.position(),
                TorvaliaSounds.of(SoundEvents.GENERIC_EXPLODE.value()), 0.6f, 0.5f);
        return true;
    }

    public static boolean boulder(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.EARTH, BOULDER_COST);
        gainArmor(p, 1);
        Vec3 flat = MageCore.flatLook(p);
        // One-element holder so both lambdas share the prop that ride sets up and stop tears down
        // on impact.
        Props.Prop[] stone = { null };
        MageCore.bolt(p, level, p.position().add(0, 1, 0).add(flat.scale(1.2)), flat, 0.7, 22, 1.3,
                (MageCore.Trail) (lv, a, b, tick) -> {
                    SpellFx.ride(stone, lv, "boulder", a, b, tick, 2.4, 2.4, 2.4, false);
                    // Trail dust only on every third tick.
                    if (tick % 3 == 0) {
                        MageCore.particles(lv, rock(), a, 3, 0.3, 0.05);
                    }
                },
                (lv, at, target) -> {
                    SpellFx.stop(stone);
                    SpellFx.quakeBurst(lv, at, 3.5);
                    MageCore.sound(lv, at,
                            TorvaliaSounds.of(SoundEvents.GENERIC_EXPLODE.value()), 0.8f, 0.6f);
                    for (LivingEntity e : MageCore.foesAt(p, lv, at, 2.5)) {
                        // The entity the boulder struck directly takes base 11; others within 2.5
                        // take base 6.
                        smash(p, lv, data, e, e == target ? 11 : 6, 0.5, 0);
                        MageCore.knock(e, at, 0.9, 0);
                    }
                });
        MageCore.sound(level, p.position(),
                TorvaliaSounds.of(SoundEvents.STONE_BREAK), 1f, 0.5f);
        return true;
    }

    public static boolean bedrock(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.EARTH, BEDROCK_COST);
        // Five stacks jumps straight to the cap, setting absorption to at least 10 points.
        gainArmor(p, 5);
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 200, 2));
        // Amplifier 3 is Absorption IV, which grants 16 absorption points.
        p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 200, 3));
        SpellFx.armor(p, 200, 4.4);
        SpellFx.bedrockRing(p);
        MageCore.sound(level, p.position(), TorvaliaSounds.of(SoundEvents.ANVIL_LAND), 0.8f, 0.6f);
        Compat.overlay(p, Component.literal("You are bedrock."));
        return true;
    }

    public static boolean earthquake(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.EARTH, QUAKE_COST);
        gainArmor(p, 2);
        Vec3 center = p.position();
        // Cracks race outward first — the warning, then the shove.
        SpellFx.cracks(level, center, 26, 120);
        // Each time the zone callback fires, every entity it passes in is smashed and a pulse with
        // a sound plays; the final callback does nothing.
        MageCore.zone(p, level, center, 13, null, 120, 10, in -> {
            for (LivingEntity e : in) {
                smash(p, level, data, e, 4.5, 0.55, 15);
            }
            SpellFx.quakePulse(level, center, 12);
            MageCore.sound(level, center,
                    TorvaliaSounds.of(SoundEvents.GENERIC_EXPLODE.value()), 0.7f, 0.4f);
        }, lv -> {});
        return true;
    }

    public static boolean landslide(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.EARTH, LANDSLIDE_COST);
        gainArmor(p, 2);
        Vec3 flat = MageCore.flatLook(p);
        Vec3 side = new Vec3(-flat.z, 0, flat.x);
        Set<UUID> hit = new HashSet<>();
        SpellFx.dust(level, p.position().add(flat.scale(2)), 3, 3);
        // Twenty-two steps, one per tick. Step d sits d + 1 blocks ahead of the caster's position
        // at that tick, so the slide follows the caster as they move.
        for (int i = 1; i <= 22; i++) {
            int d = i;
            MageCore.after(i, server -> {
                Vec3 front = p.position().add(flat.scale(d + 1));
                // Sweep a band seven blocks wide, not a single line.
                for (int w = -3; w <= 3; w++) {
                    Vec3 q = front.add(side.scale(w));
                    // Rolling-rock visuals only on columns -2, 0 and 2 during even steps, to thin
                    // out the effect.
                    if (w % 2 == 0 && d % 2 == 0) {
                        SpellFx.roll(level, q, 2.2, 6);
                    }
                    for (LivingEntity e : MageCore.foesAt(p, level, q, 1.3)) {
                        // The shared hit set means each foe is smashed and shoved along the look
                        // direction only once per cast.
                        if (hit.add(e.getUUID())) {
                            smash(p, level, data, e, 11, 0.6, 0);
                            e.push(flat.x * 1.5, 0, flat.z * 1.5);
                        }
                    }
                }
                // Sound on every third step only.
                if (d % 3 == 0) {
                    MageCore.sound(level, front, TorvaliaSounds.of(SoundEvents.STONE_BREAK), 0.8f, 0.5f);
                }
            });
        }
        return true;
    }

    public static boolean titanForm(ServerPlayer p, ServerLevel level, PlayerData data) {
        // The configured form length in seconds converted to ticks, then adjusted by
        // Proficiency.duration.
        int ticks = Proficiency.duration(p, MageConfig.formSeconds * 20);
        // Amplifier 4 is Health Boost V, adding 20 max health, which the heal of 20 below then
        // fills.
        p.addEffect(new MobEffectInstance(MobEffects.HEALTH_BOOST, ticks, 4));
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, ticks, 2));
        p.addEffect(new MobEffectInstance(MobEffects.STRENGTH, ticks, 1));
        p.heal(20f);
        gainArmor(p, MAX_STACKS);
        // Each time MageCore.form runs this callback, the player gains one stack and the 600-tick
        // armor timer restarts.
        MageCore.form(p, Element.EARTH, 20, o -> {
            gainArmor(o, 1);
        });
        CastFx.transform(p, Element.EARTH);
        FormFx.start(p, Element.EARTH);
        MageCore.sound(level, p.position(), TorvaliaSounds.of(SoundEvents.ANVIL_LAND), 1f, 0.4f);
        Compat.overlay(p, Component.literal("You become a Titan."));
        return true;
    }

    /**
     * Mana costs handed to MageCore.freeCast by each spell above; TITAN_COST is not used anywhere
     * in this class.
     */
    public static final int SPIKE_COST = 10;
    public static final int SKIN_COST = 18;
    public static final int WALL_COST = 24;
    public static final int TREMOR_COST = 26;
    public static final int BOULDER_COST = 32;
    public static final int BEDROCK_COST = 40;
    public static final int QUAKE_COST = 70;
    public static final int LANDSLIDE_COST = 90;
    public static final int TITAN_COST = 90;
}
