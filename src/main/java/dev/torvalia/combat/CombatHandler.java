/*
 * Hooks combat rules into entity hurt events. A parry key press opens a short timed window, and a
 * melee hit from an attacker in front that lands inside it is cancelled and builds posture on the
 * attacker. Player melee hits on mobs also build posture; when it fills, the target is staggered,
 * and the next player melee hit on it triggers a finisher worth a fraction of its max health.
 * Parry timing and posture live in CombatState keyed by UUID, and player-side posture lives in
 * PlayerCombat. Changes are pushed only to the player involved, and none of this is active until
 * init registers the listeners.
 */
package dev.torvalia.combat;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.networking.NetworkManager;
import dev.torvalia.compat.Compat;
import dev.torvalia.dungeon.DungeonRegistries;
import dev.torvalia.echo.EchoManager;
import dev.torvalia.network.ParryStatePayload;
import dev.torvalia.network.PostureSyncPayload;
import dev.torvalia.skill.ManaState;
import dev.torvalia.skill.RogueSkills;
import dev.torvalia.sound.TorvaliaSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Wires parry / posture / finisher onto {@link EntityEvent#LIVING_HURT}. */
public final class CombatHandler {

    /**
     * Set only around the finisher's own hurtServer call, so that the reentrant onHurt passes at
     * once instead of adding posture or running the other combat logic a second time.
     */
    private static boolean applyingFinisher;

    private CombatHandler() {}

    public static void init() {
        // Each call registers fresh listeners, so calling init twice would run every rule twice
        // per hit.
        EntityEvent.LIVING_HURT.register(CombatHandler::onHurt);
        // di dungeon, mob tidak saling melukai kecuali salah satunya Echo
        EntityEvent.LIVING_HURT.register((victim, source, amount) -> {
            // Returning interruptFalse cancels the damage, and any hit whose attacker is not a Mob
            // passes untouched.
            if (victim instanceof Mob
                    && source.getEntity() instanceof Mob attacker
                    && victim.level().dimension().equals(DungeonRegistries.DUNGEON)
                    && !EchoManager.isEcho(victim)
                    && !EchoManager.isEcho(attacker)) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
        // Dropping the state on death keeps the UUID maps from holding dead mobs; on quit it also
        // clears the player's debug toggle.
        EntityEvent.LIVING_DEATH.register((entity, source) -> {
            CombatState.forget(entity.getUUID());
            return EventResult.pass();
        });
        PlayerEvent.PLAYER_QUIT.register(player -> CombatState.forget(player.getUUID()));
    }

    /** Player pressed the parry key: open a parry window, timed on the server tick. */
    public static void pressParry(ServerPlayer player) {
        if (!player.isAlive()) {
            return;
        }
        // A staggered player gets no window, no cooldown and no feedback.
        if (PlayerCombat.isStaggered(player)) {
            return; // staggered, can't parry
        }
        // The press is stamped with the same server tick counter that onHurt uses, so the window
        // and the hit are measured on one clock.
        int now = player.level().getServer().getTickCount();
        // During cooldown startParry returns false, so spamming the key neither restarts nor
        // extends the window, and the swing and sound play only when a window actually opens.
        if (CombatState.startParry(player.getUUID(), now)) {
            // client window = RELATIVE ticks ke server press (bukan raw tick)
            NetworkManager.sendToPlayer(player,
                    new ParryStatePayload(CombatConfig.parryWindowTicks, CombatConfig.parryCooldownTicks));
            Compat.swing(player, InteractionHand.MAIN_HAND, true);
            player.level().playSound(null, player.blockPosition(), TorvaliaSounds.of(SoundEvents.PLAYER_ATTACK_SWEEP),
                    SoundSource.PLAYERS, 0.5F, 1.6F);
        }
    }

    /**
     * Zero or negative damage and the finisher's reentrant hit pass untouched, and client levels
     * are ignored. RogueSkills gets the first say, and if it interrupts, its result is returned
     * and no parry or posture logic runs. A player hit by a living attacker goes to onPlayerHit,
     * whose result may cancel the damage. A player hitting a mob goes to onMobHit, which never
     * cancels.
     */
    private static EventResult onHurt(LivingEntity victim, DamageSource source, float amount) {
        if (amount <= 0.0F || applyingFinisher) {
            return EventResult.pass();
        }
        if (!(victim.level() instanceof ServerLevel level)) {
            return EventResult.pass();
        }
        EventResult rogue = RogueSkills.onHurt(victim, source, amount, level);
        if (rogue.interruptsFurtherEvaluation()) {
            return rogue;
        }
        int now = level.getServer().getTickCount();

        if (victim instanceof ServerPlayer player && source.getEntity() instanceof LivingEntity attacker) {
            return onPlayerHit(player, attacker, source, now, level);
        }
        if (source.getEntity() instanceof ServerPlayer player && victim instanceof Mob mob) {
            onMobHit(player, mob, source, now, level);
        }
        return EventResult.pass();
    }

    /** Direct melee hits only; projectiles, magic and invulnerability-bypassing damage don't count. */
    public static boolean isMelee(DamageSource source) {
        // A source with no direct entity, such as a fall or fire, fails the first check, and a
        // projectile fails because its direct entity is the arrow rather than the shooter.
        return source.getDirectEntity() != null && source.getDirectEntity() == source.getEntity()
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !source.is(DamageTypes.MAGIC) && !source.is(DamageTypes.INDIRECT_MAGIC);
    }

    private static EventResult onPlayerHit(ServerPlayer player, LivingEntity attacker, DamageSource source,
            int now, ServerLevel level) {
        // Non-melee hits can't be parried and carry no late-press penalty.
        if (!isMelee(source)) {
            return EventResult.pass();
        }
        // Timing is taken before the heavy check, so a well-timed press against a heavy strike is
        // penalised rather than rewarded.
        boolean timed = CombatState.isParrying(player.getUUID(), now);
        boolean inFront = isInFront(player, attacker);

        // Facing is not checked here, and a player who did not press takes the damage with no
        // extra posture.
        if (TelegraphGoal.isHeavyStrike(attacker)) {
            if (timed) { // can't parry heavy - flash red, posture hit, damage goes through
                Compat.overlay(player, Component.translatable("combat.torvalia.cant_parry")
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
                PlayerCombat.addPosture(player, CombatConfig.heavyParryPosture);
            }
            return EventResult.pass();
        }
        // A timed press against an attacker behind the player falls through with no penalty,
        // because sincePress is still inside the window.
        if (timed && inFront) {
            // parry sempurna: push attacker + counter buff + mana + posture attacker
            Vec3 away = attacker.position().subtract(player.position());
            // The push is flattened so it is horizontal, 0.9 along the line away from the player
            // plus 0.2 upward, and needsSync gets the new velocity sent to clients.
            Vec3 dir = new Vec3(away.x, 0.0, away.z).normalize();
            attacker.push(dir.x * 0.9, 0.2, dir.z * 0.9);
            attacker.needsSync = true;
            // Sparks appear halfway between the two eye positions.
            Vec3 mid = player.getEyePosition().add(attacker.getEyePosition()).scale(0.5);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, mid.x, mid.y, mid.z, 14, 0.2, 0.2, 0.2, 0.15);
            level.sendParticles(ParticleTypes.CRIT, mid.x, mid.y, mid.z, 8, 0.2, 0.2, 0.2, 0.2);
            level.playSound(null, player.blockPosition(), TorvaliaSounds.of(SoundEvents.SHIELD_BLOCK.value()),
                    SoundSource.PLAYERS, 1.0F, 1.3F);
            level.playSound(null, player.blockPosition(), TorvaliaSounds.of(SoundEvents.PLAYER_ATTACK_CRIT),
                    SoundSource.PLAYERS, 0.8F, 1.5F);
            Compat.swing(player, InteractionHand.OFF_HAND, true); // animasi swing
            ManaState.add(player, CombatConfig.parryMana);
            // Amplifier 1 is Strength II, and with the default counterTicks it lasts 2 seconds.
            player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, CombatConfig.counterTicks, 1));
            Compat.overlay(player, Component.literal("PARRY!").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            // This can break the attacker's posture, and a staggered mob is then open to a
            // finisher.
            addPostureAndMaybeBreak(attacker, CombatConfig.parryPosture, now, level, player);
            return EventResult.interruptFalse();
        }
        // tekan parry sedikit telat (sesudah window, masih cooldown) -> posture ke player, damage tetap masuk
        int sincePress = CombatState.ticksSinceParry(player.getUUID(), now);
        // With the defaults, a press 7 to 14 ticks before the hit costs the player 20 posture; a
        // press older than 14 ticks costs nothing.
        if (sincePress > CombatConfig.parryWindowTicks && sincePress <= CombatConfig.parryCooldownTicks) {
            PlayerCombat.addPosture(player, CombatConfig.lateParryPosture);
        }
        if (CombatState.debug(player.getUUID())) {
            int since = CombatState.ticksSinceParry(player.getUUID(), now);
            // Reasons are checked in order, so a press that was also late but came while facing
            // away reports the facing. A press 10 ticks before a frontal hit reads "pressed 10
            // ticks before the hit (window is 6)".
            String why = since < 0 ? "no parry pressed yet" : !inFront
                    ? "attacker was not in front" : ("pressed " + since + " ticks before the hit (window is "
                            + CombatConfig.parryWindowTicks + ")");
            Compat.overlay(player, Component.literal("Parry missed: " + why));
        }
        return EventResult.pass();
    }

    private static void onMobHit(ServerPlayer player, Mob mob, DamageSource source, int now, ServerLevel level) {
        // Non-melee hits on a staggered mob neither finish it nor add posture, and the triggering
        // hit's own damage still lands alongside the finisher.
        if (isMelee(source) && CombatState.isStaggered(mob.getUUID(), now)) {
            // finisher: pukulan ke mob yang stagger -> damage BESAR sekali. stagger & posture di-clear DULU
            // agar hurt finisher ini sendiri tidak memicu finisher kedua.
            CombatState.clearStagger(mob.getUUID());
            CombatState.resetPosture(mob.getUUID());
            // The bar is sent empty before the damage, so it clears even if the finisher kills the
            // mob.
            syncPosture(player, mob, 0.0, false);
            applyingFinisher = true;
            try {
                // hurtServer reenters onHurt, and the finally block resets the flag even if the
                // hurt throws, so later hits are not silently skipped.
                mob.hurtServer(level, level.damageSources().playerAttack(player),
                        (float) (mob.getMaxHealth() * CombatConfig.finisherFraction));
            } finally {
                applyingFinisher = false;
            }
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, mob.getX(), mob.getY(0.5), mob.getZ(), 1, 0, 0, 0, 0);
            Compat.overlay(player, Component.literal("FINISHER!")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
            return;
        }
        if (isMelee(source)) {
            // Each ordinary melee hit adds 8 posture by default, so 13 quick hits break a fresh
            // mob (8 × 13 = 104, clamped to 100).
            addPostureAndMaybeBreak(mob, CombatConfig.hitPosture, now, level, player);
        }
    }

    private static void addPostureAndMaybeBreak(LivingEntity target, double amount, int now, ServerLevel level,
            ServerPlayer player) {
        // The returned value already includes decay and is clamped to postureMax, so a break is
        // detected by equality. Three quick parries give 40, 80, then 120 clamped to 100, which
        // breaks.
        double value = CombatState.addPosture(target.getUUID(), amount, now);
        syncPosture(player, target, value, false);
        if (CombatState.debug(player.getUUID())) {
            Compat.overlay(player, Component.literal("Posture " + (int) value + " / "
                    + (int) CombatConfig.postureMax));
        }
        if (value >= CombatConfig.postureMax) {
            CombatState.stagger(target.getUUID(), now);
            // Stored posture restarts from zero while the stagger runs.
            CombatState.resetPosture(target.getUUID());
            syncPosture(player, target, CombatConfig.postureMax, true); // bar penuh dulu, baru baca STAGGERED
            // Amplifier 4 is Slowness V and amplifier 2 is Weakness III, both lasting for the
            // stagger.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, CombatConfig.staggerTicks, 4));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, CombatConfig.staggerTicks, 2));
            level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.8), target.getZ(), 20, 0.3, 0.3, 0.3, 0.3);
            level.playSound(null, target.blockPosition(), TorvaliaSounds.of(SoundEvents.ANVIL_LAND),
                    SoundSource.HOSTILE, 0.6F, 1.8F);
            Compat.overlay(player, Component.literal("POSTURE BROKEN - strike now!")
                    .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD));
        }
    }

    private static void syncPosture(ServerPlayer player, LivingEntity target, double value, boolean staggered) {
        // Only the player involved receives the update, and the target is identified by its
        // network entity id rather than its UUID.
        NetworkManager.sendToPlayer(player, new PostureSyncPayload(target.getId(), (int) value,
                (int) CombatConfig.postureMax, staggered));
    }

    /** True when the player is roughly facing the attacker; a from-behind hit can't be parried. */
    private static boolean isInFront(ServerPlayer player, LivingEntity attacker) {
        Vec3 look = player.getLookAngle();
        Vec3 to = attacker.position().subtract(player.position());
        Vec3 flatLook = new Vec3(look.x, 0.0, look.z).normalize();
        Vec3 flatTo = new Vec3(to.x, 0.0, to.z).normalize();
        // A dot product above 0.5 means the attacker lies within 60 degrees either side of the
        // horizontal look direction.
        return flatLook.dot(flatTo) > 0.5;
    }
}
