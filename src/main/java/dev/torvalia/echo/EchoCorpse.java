/*
 * Implements the ghost left by an unbound echo. It is invulnerable and unpushable, has no goals or
 * AI step, and counts its age each server tick to drive its particles, its name label and its
 * removal. Only its owner can use it, and only with the main hand: a sneaking click binds it to
 * group 0 through EchoManager, and a plain click sends the bind popup payload. The owner and body
 * name are set through setOwner after construction. Until then owner is null and no player's UUID
 * matches it.
 */
package dev.torvalia.echo;

import dev.architectury.networking.NetworkManager;
import dev.torvalia.compat.Compat;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Unbound echo ghost: inert; its owner right-clicks to pick a group, or shift-right-clicks to bind it to the first group. */
public class EchoCorpse extends EchoEntity {
    private UUID owner;
    private String bodyName = "";
    /**
     * Server ticks counted since this instance started ticking; every timer in tick is derived
     * from it.
     */
    private int age;

    public EchoCorpse(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        Compat.setPermanentlyInvulnerable(this, true);
    }

    public void setOwner(UUID owner, String bodyName) {
        this.owner = owner;
        this.bodyName = bodyName;
    }

    public UUID owner() {
        return owner;
    }

    public String bodyName() {
        return bodyName;
    }

    @Override
    public boolean isCorpse() {
        return true;
    }

    @Override
    protected void registerGoals() {
        // Inert: no goals at all, so no targeting path.
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        // Inert: no AI step.
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Returning false refuses all server-side damage, on top of the permanent invulnerability
        // set in the constructor.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // The client copy stops after the base tick, so particles, the name label and removal
        // happen only on the server.
        if (!(level() instanceof ServerLevel sl)) return;
        age++;
        // ghost look: a thin soul wisp
        if (age % 12 == 0) {
            sl.sendParticles(ParticleTypes.SOUL,
                    getX(), getY() + 0.3, getZ(), 1, 0.3, 0.2, 0.3, 0.01);
        }
        if (age % 4 == 0) {
            // Emissions fall on multiples of 4, so the flame climbs from 1.2 to 4.8 blocks above
            // the feet in steps of 0.4 over each 40-tick cycle.
            double y = getY() + 1.2 + (age % 40) * 0.1;
            sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                    getX(), y, getZ(), 1, 0.05, 0.0, 0.05, 0.0);
        }
        if (age % 20 == 0) {
            // Whole seconds left, rounded down and floored at 0. With 600 ticks, at age 20 this
            // gives 29 and the label ends in (0:29).
            int left = Math.max(0, (EchoConfig.corpseTicks - age) / 20);
            setCustomName(Component.literal("Soul of " + bodyName + " ("
                    + left / 60 + ":" + String.format("%02d", left % 60) + ")"));
        }
        // burns out after corpseTicks unbound
        if (age > EchoConfig.corpseTicks) {
            // Runs on the first tick after age passes corpseTicks; the discard removes the ghost,
            // so this happens once.
            sl.sendParticles(ParticleTypes.POOF,
                    getX(), getY() + 0.3, getZ(), 12, 0.3, 0.2, 0.3, 0.02);
            discard();
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Off-hand interactions pass, so only the main-hand call acts.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The client answers SUCCESS without checking the owner; the owner check and the action
        // happen on the server.
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp) || !sp.getUUID().equals(owner))
            return InteractionResult.PASS;
        if (sp.isShiftKeyDown()) {
            // instant bind to the first group
            EchoManager.bindCorpse(sp, getId(), 0);
            return InteractionResult.SUCCESS_SERVER;
        }
        // default: open group picker
        openMenu(sp);
        return InteractionResult.SUCCESS_SERVER;
    }

    /** Sends the bind popup: choose which group this Echo joins. */
    void openMenu(ServerPlayer sp) {
        PlayerData d = PlayerDataStore.of(sp);
        List<Integer> modes = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        // Exactly four groups are reported, matching the four buttons the bind screen builds.
        for (int g = 0; g < 4; g++) {
            // groupModes is read for indexes 0..3, so it must hold at least four groups.
            modes.add(d.echo.groupModes[g]);
            int n = 0;
            // Members are counted by scanning the whole roster once for each group.
            for (EchoRoster.Entry e : d.echo.entries) if (e.group() == g) n++;
            counts.add(n);
        }
        // free is floored at 0, so a roster at or over its slot count reports 0 and the popup
        // disables every group button.
        int free = Math.max(0, EchoManager.slots(d) - d.echo.entries.size());
        NetworkManager.sendToPlayer(sp,
                new EchoBindMenuPayload(getId(), bodyName, free, modes, counts));
    }
}
