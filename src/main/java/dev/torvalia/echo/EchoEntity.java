/*
 * A pathfinding mob that stands in for another mob type. configure copies health, damage, speed
 * and size from a prototype entity, and switches to flying movement for a fixed list of flying
 * type names. Mob type, flier flag, owner UUID string and selected flag are synced, so clients can
 * read ownership and selection. Server AI is handed to EchoBrain each step. After its first 10
 * ticks, any non-corpse echo that EchoManager does not recognise is discarded. Echoes are neither
 * saved nor despawned by distance, and an owner riding a flier steers it through travel.
 */
package dev.torvalia.echo;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class EchoEntity extends PathfinderMob {

    private static final EntityDataAccessor<Boolean> FLIER =
            SynchedEntityData.defineId(EchoEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> SELECTED =
            SynchedEntityData.defineId(EchoEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<String> OWNER_ID =
            SynchedEntityData.defineId(EchoEntity.class, EntityDataSerializers.STRING);

    private static final EntityDataAccessor<String> MOB_TYPE =
            SynchedEntityData.defineId(EchoEntity.class, EntityDataSerializers.STRING);

    /**
     * Equals the registered box height, so scale is prototype height divided by 1.95. A 0.975-tall
     * mob gives 0.5.
     */
    private static final double BASE_HEIGHT = 1.95;

    /**
     * Type paths without namespace; matching echoes get flying movement and a scale of at least
     * 0.6.
     */
    private static final Set<String> FLIERS = Set.of(
            "phantom", "bat", "blaze", "ghast", "vex", "allay", "bee", "parrot", "breeze", "happy_ghast"
    );

    /**
     * Cached copy of the configured damage; it stays 3.0, matching the attribute default, until
     * configure runs.
     */
    private double attackDamage = 3.0;
    int attackCooldown;
    int abilityCooldown;
    int repath;
    int wanderCooldown;
    BlockPos seekFound;

    boolean guideWarned;
    boolean guideGo;
    boolean seekFinder;
    boolean guideReady;
    boolean guideArrived;
    BlockPos guideTarget;
    Vec3 exploreTarget;
    int exploreRound;
    int stuckChecks;
    int stuckStrikes;
    double lastX;
    double lastZ;

    /**
     * empowerUntil and commandUntil are game-time deadlines compared in damageMultiplier.
     */
    long empowerUntil;
    double empowerMult = 1.0;
    long commandUntil;
    UUID commandTarget;
    long linkUntil;
    double linkFraction;
    long invulnUntil;
    long tempUntil;

    /**
     * Uses empowerMult while game time is before empowerUntil, then multiplies by 1.5 if the
     * target is commandTarget before commandUntil. Example: empowerMult 2.0 against the commanded
     * target gives 3.0; once both deadlines pass it gives 1.0.
     */
    double damageMultiplier(LivingEntity target) {
        long now = level().getGameTime();
        double m = now < empowerUntil ? empowerMult : 1.0;
        if (now < commandUntil && target.getUUID().equals(commandTarget)) m *= 1.5;
        return m;
    }

    public EchoEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /**
     * Defaults used before configure overrides health, damage and speed. Step height 1.0 lets it
     * walk up full blocks.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.FLYING_SPEED, 0.6)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // An unconfigured echo reports the zombie id, and its empty owner string matches no
        // player's UUID string.
        builder.define(MOB_TYPE, "minecraft:zombie");
        builder.define(FLIER, false);
        builder.define(OWNER_ID, "");
        builder.define(SELECTED, false);
    }

    public String ownerId() {
        return entityData.get(OWNER_ID);
    }

    /**
     * Stored as a string, so ownership checks in mobInteract and the HUD compare strings.
     */
    void setOwnerId(UUID id) {
        entityData.set(OWNER_ID, id.toString());
    }

    public boolean isSelected() {
        return entityData.get(SELECTED);
    }

    void setSelected(boolean selected) {
        entityData.set(SELECTED, selected);
    }

    public String mobType() {
        return entityData.get(MOB_TYPE);
    }

    /**
     * Order matters here. Max health is set before setHealth so the echo starts full. Scale is set
     * before refreshDimensions so the hitbox follows it.
     */
    public void configure(String typeId, LivingEntity proto, double healthMult, double damageMult) {
        entityData.set(MOB_TYPE, typeId);

        set(Attributes.MAX_HEALTH, proto.getMaxHealth() * healthMult);

        AttributeInstance dmg = proto.getAttribute(Attributes.ATTACK_DAMAGE);
        // Prototype damage is floored at 1.0 before scaling; prototypes without the attribute use
        // 3.0. Example: 0.5 with damageMult 2 gives 2.0.
        attackDamage = (dmg != null ? Math.max(1.0, dmg.getValue()) : 3.0) * damageMult;
        set(Attributes.ATTACK_DAMAGE, attackDamage);

        // Speed is clamped to 0.2 to 0.38, so a prototype at 0.5 moves at 0.38.
        double speed = proto.getAttributeValue(Attributes.MOVEMENT_SPEED);
        set(Attributes.MOVEMENT_SPEED, Math.max(0.2, Math.min(0.38, speed)));

        // Size from the real mob's height via the SCALE attribute.
        String typePath = typeId.contains(":") ? typeId.substring(typeId.indexOf(':') + 1) : typeId;
        boolean flies = FLIERS.contains(typePath);
        // Scale is clamped to 0.25 to 8. A flier 0.9 tall gives about 0.46, which is then raised
        // to 0.6.
        double scale = Math.max(0.25, Math.min(8.0, proto.getBbHeight() / BASE_HEIGHT));
        if (flies) scale = Math.max(scale, 0.6);
        set(Attributes.SCALE, scale);
        refreshDimensions();
        setHealth(getMaxHealth());

        String path = typeId.contains(":") ? typeId.substring(typeId.indexOf(':') + 1) : typeId;
        if (FLIERS.contains(path)) makeFlier();
    }

    /**
     * Attributes the entity lacks are skipped without error.
     */
    private void set(Holder<Attribute> attribute, double value) {
        AttributeInstance inst = getAttribute(attribute);
        if (inst != null) inst.setBaseValue(value);
    }

    /**
     * Runs while the mob is being built, before configure can switch it to flying navigation.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        if (getNavigation() instanceof GroundPathNavigation ground) {
            ground.setCanOpenDoors(true);
            ground.setCanFloat(true);
            goalSelector.addGoal(1, new OpenDoorGoal(this, true));
        }
    }

    private void makeFlier() {
        setNoGravity(true);
        entityData.set(FLIER, true);
        // Turn limit 20; the true flag keeps it hovering in place when it has no move target.
        this.moveControl = new FlyingMoveControl(this, 20, true);
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level());
        nav.setCanOpenDoors(false);
        nav.setCanFloat(true);
        // Replacing navigation and move control lets path goals drive flight instead of walking.
        this.navigation = nav;
    }

    /**
     * A subclass returning true is skipped by interaction, by the cleanup in tick and by the HUD.
     */
    public boolean isCorpse() {
        return false;
    }

    public boolean isFlier() {
        return entityData.get(FLIER);
    }

    // The first passenger controls the echo when it is a player.
    public LivingEntity getControllingPassenger() {
        return getFirstPassenger() instanceof Player p ? p : null;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The first check uses the synced owner string; it is rechecked against EchoManager's
        // record on the server.
        boolean mine = player.getUUID().toString().equals(ownerId());
        if (hand == InteractionHand.MAIN_HAND && mine && !isCorpse()
                && !isVehicle() && !player.isShiftKeyDown()) {
            // The client only reports success; the server does the actual work.
            if (level().isClientSide() ) return InteractionResult.SUCCESS;
            EchoManager.Info info = EchoManager.info(this);
            if (info != null && info.owner.equals(player.getUUID())
                    && player instanceof ServerPlayer sp
                    && level() instanceof net.minecraft.server.level.ServerLevel server) {
                // Mode 3 turns a click into a guide signal instead of mounting.
                if (EchoManager.effectiveMode(sp, getUUID(), info.slot) == 3) {
                    EchoBrain.guideSignal(this, sp, server);
                    return InteractionResult.SUCCESS_SERVER;
                }
                // Only fliers can be ridden.
                if (isFlier()) {
                    player.startRiding(this);
                    return InteractionResult.SUCCESS_SERVER;
                }
            }
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public void travel(Vec3 input) {
        // Only a flying echo with a player passenger is steered by the rider; all others use
        // normal movement.
        if (isFlier() && getControllingPassenger() instanceof Player rider) {
            setYRot(rider.getYRot());
            yRotO = getYRot();
            // Pitch is halved so the body tilts less than the rider's view.
            setXRot(rider.getXRot() * 0.5f);
            setRot(getYRot(), getXRot());
            yBodyRot = getYRot();
            yHeadRot = getYRot();

            Vec3 look = rider.getLookAngle();
            double yaw = Math.toRadians(rider.getYRot());
            // Sideways axis for strafe input xxa, while zza scales the look vector, so looking up
            // while moving forward climbs.
            Vec3 left = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
            Vec3 wanted = look.scale(rider.zza).add(left.scale(rider.xxa));
            // Each tick, motion moves 20% toward 0.6 times the input. From rest with full forward
            // input, speed goes 0.12, then 0.216.
            Vec3 motion = getDeltaMovement().lerp(wanted.scale(0.6), 0.2);
            setDeltaMovement(motion);
            move(MoverType.SELF, motion);
            calculateEntityAnimation(false);
            return;
        }
        super.travel(input);
    }

    public double attackDamage() {
        return attackDamage;
    }

    public String mobName() {
        Component name = getCustomName();
        String text = name == null ? mobType() : name.getString();
        // Strips the six-character "Echo: " prefix from custom names.
        return text.startsWith("Echo: ") ? text.substring(6) : text;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        EchoBrain.tick(this, level);
    }

    @Override
    public void tick() {
        super.tick();
        // The 10-tick grace gives EchoManager time to record a new echo before it is checked.
        if (!level().isClientSide() && tickCount > 10 && !isCorpse() && !EchoManager.isEcho(this)) {
            discard();
        }
    }

    @Override
    public boolean shouldBeSaved() {
        // Not written to chunk saves, so echoes do not survive unloading.
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceSqr) {
        return false;
    }
}
