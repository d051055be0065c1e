// Stand-in for Minecraft's Mob: a target, goals run by a GoalSelector, straight-line navigation and look control.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    protected PathNavigation navigation;
    protected MoveControl moveControl;
    private final LookControl lookControl;
    private final Sensing sensing;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean aggressive;
    private boolean canPickUpLoot;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = createNavigation(level);
        this.moveControl = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.sensing = new Sensing(this);
        registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    /** Adds the mob's goals; called once from the constructor. */
    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public GoalSelector getGoalSelector() {
        return goalSelector;
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public Sensing getSensing() {
        return sensing;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    /** Whether the mob may vanish when no player is near (nothing despawns here). */
    public boolean removeWhenFarAway(double distanceSqr) {
        return !persistenceRequired;
    }

    /** The goals, then the navigation, then the mob's own AI step. */
    @Override
    protected void serverAiStep(ServerLevel level) {
        if (target != null && (!target.isAlive() || target.level() != level())) target = null;
        // Sensing and the move, look and jump controls are not ticked here; Minecraft ticks them
        // each step.
        goalSelector.tick();
        navigation.tick();
        customServerAiStep(level);
    }

    protected void customServerAiStep(ServerLevel level) {
    }

    /** Hits the target with this mob's ATTACK_DAMAGE, the mob being both source and direct entity. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        // No knockback, enchantment or weapon bonus is applied, unlike Minecraft.
        return target.hurtServer(level, damageSources().mobAttack(this), damage);
    }

    /** Melee reach: the mob's box grown sideways overlaps the target's box. */
    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        return getBoundingBox().inflate(0.83, 0.0, 0.83).intersects(target.getBoundingBox());
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Turns the body and head to face the entity at once. */
    public void lookAt(Entity entity, float maxYRotIncrease, float maxXRotIncrease) {
        lookControl.setLookAt(entity, maxYRotIncrease, maxXRotIncrease);
    }
}
