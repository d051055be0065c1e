// Stand-in for Minecraft's LivingEntity: health, absorption, attributes, effects, equipment, item use and the hurt/death flow.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import dev.architectury.event.events.common.EntityEvent;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes;
    private float health;
    private float absorption;
    private boolean dead;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    /** Movement input: sideways, up and forward. */
    public float xxa;
    public float yya;
    public float zza;
    public int hurtTime;
    public int deathTime;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    /** The amount the last hit did, for the invulnerable-time window. */
    private float lastHurt;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;

    private boolean swinging;
    private int swingTime;

    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemDuration;
    /** Ticks of use left; the project shortens it by reflection under this exact name. */
    protected int useItemRemaining;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = type.defaultAttributes().createInstances();
        this.health = getMaxHealth();
    }

    /** The attributes every living entity has. */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.JUMP_STRENGTH)
                .add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.SCALE)
                .add(Attributes.STEP_HEIGHT);
    }

    // ---- attributes ----

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    /** The attribute's value, or 0 when this entity does not have it. */
    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        // A missing attribute gives 0 in this stub; Minecraft throws for an attribute the entity
        // lacks.
        return instance == null ? 0.0 : instance.getValue();
    }

    @Override
    public float getScale() {
        AttributeInstance scale = attributes == null ? null : attributes.get(Attributes.SCALE);
        return scale == null ? 1.0f : (float) scale.getValue();
    }

    // ---- health ----

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0f, Math.min(getMaxHealth(), health));
    }

    /** Host-facing (the respawn): no longer dead, no effects, fire or motion; health is set after. */
    public void revive() {
        dead = false;
        deathTime = 0;
        hurtTime = 0;
        activeEffects.clear();
        clearFire();
        stopUsingItem();
        setDeltaMovement(Vec3.ZERO);
        resetFallDistance();
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (health > 0) setHealth(health + amount);
    }

    public float getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(float amount) {
        this.absorption = Math.max(0f, amount);
    }

    public boolean isDeadOrDying() {
        return health <= 0;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0;
    }

    // ---- hurt and death ----

    /** Invulnerable entities take only damage that bypasses invulnerability. */
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Only the invulnerable flag counts here; Minecraft also spares fire-immune entities from
        // fire damage.
        return isInvulnerable() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /**
     * LIVING_HURT first (an interrupt cancels the hit), then the invulnerable-time window, absorption,
     * health; at zero health the entity dies.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || isDeadOrDying()) return false;
        if (EntityEvent.LIVING_HURT.invoker().hurt(this, source, amount).interruptsFurtherEvaluation()) return false;
        if (isRemoved() || isDeadOrDying() || isInvulnerableTo(level, source)) return false;
        float damage = amount;
        if (invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Inside the window only the part above the last hit lands.
            if (amount <= lastHurt) return false;
            damage = amount - lastHurt;
        } else {
            invulnerableTime = 20;
        }
        lastHurt = amount;
        hurtTime = 10;
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = tickCount;
            attacker.lastHurtMob = this;
            attacker.lastHurtMobTimestamp = attacker.tickCount;
        }
        // No armor, enchantment or Resistance reduction happens first, unlike Minecraft;
        // absorption and health take the amount as given.
        float absorbed = Math.min(absorption, damage);
        absorption -= absorbed;
        damage -= absorbed;
        health = Math.max(0f, health - damage);
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /** LIVING_DEATH (an interrupt keeps the entity alive), then the entity dies. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (EntityEvent.LIVING_DEATH.invoker().die(this, source).interruptsFurtherEvaluation()) return;
        dead = true;
        health = 0f;
        stopUsingItem();
        onDeath();
    }

    /** Mobs leave the level at once; players stay dead in it until the host respawns them. */
    protected void onDeath() {
        // Removal is immediate and nothing drops here; in Minecraft the body stays twenty ticks
        // for the death animation.
        discard();
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    // ---- effects ----

    /** A new effect replaces a weaker or shorter one of the same kind. */
    public boolean addEffect(MobEffectInstance instance) {
        MobEffectInstance old = activeEffects.get(instance.getEffect());
        if (old != null && (old.getAmplifier() > instance.getAmplifier()
                || old.getAmplifier() == instance.getAmplifier() && old.getDuration() >= instance.getDuration())) {
            return false;
        }
        activeEffects.put(instance.getEffect(), instance);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect) != null;
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    private void tickEffects() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            if (!it.next().tickDown()) it.remove();
        }
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    // ---- item use ----

    /** Starts holding the hand's item in use for its use duration. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedHand = hand;
        useItemDuration = stack.getUseDuration(this);
        useItemRemaining = useItemDuration;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItemDuration - useItemRemaining : 0;
    }

    /** Lets go of the item in use: the item's releaseUsing gets the ticks that were left. */
    public void releaseUsingItem() {
        if (isUsingItem()) {
            ItemStack stack = useItem;
            int left = useItemRemaining;
            stopUsingItem();
            stack.releaseUsing(level(), this, left);
        }
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
        useItemDuration = 0;
    }

    private void updateUsingItem() {
        if (!isUsingItem()) return;
        // Identity test: any other stack object in the hand ends the use, where Minecraft compares
        // only the item.
        if (getItemInHand(usedHand) != useItem) {
            stopUsingItem();
        } else if (--useItemRemaining <= 0) {
            // Running out only stops the use here; Minecraft finishes it then, as in eating or
            // drinking.
            stopUsingItem();
        }
    }

    // ---- swinging ----

    public void swing(InteractionHand hand, boolean broadcast) {
        swinging = true;
        swingTime = 0;
    }

    /** The arm swing's progress, 0..1. */
    public float getAttackAnim(float partialTick) {
        return swinging ? Math.min(1f, (swingTime + partialTick) / 6f) : 0f;
    }

    // ---- ticking ----

    @Override
    public void tick() {
        baseTick();
        if (hurtTime > 0) hurtTime--;
        if (swinging && ++swingTime >= 6) swinging = false;
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        tickEffects();
        updateUsingItem();
        if (health > getMaxHealth()) health = getMaxHealth();
        if (isDeadOrDying()) {
            deathTime++;
            return;
        }
        aiStep();
        checkInsideBlocks();
    }

    /** The server-side AI (for mobs), then the movement. */
    protected void aiStep() {
        if (level() instanceof ServerLevel server) {
            serverAiStep(server);
        }
        if (getVehicle() == null) {
            travel(new Vec3(xxa, yya, zza));
        }
    }

    protected void serverAiStep(ServerLevel level) {
    }

    /** Applies the motion (the input is steering the stand-in leaves to the AI). */
    public void travel(Vec3 input) {
        applyMotion();
        calculateEntityAnimation(false);
    }

    /** Feeds the walk animation from the distance moved this tick. */
    public void calculateEntityAnimation(boolean flying) {
        double dx = getX() - xo;
        double dz = getZ() - zo;
        double dy = flying ? getY() - yo : 0.0;
        walkAnimation.update((float) Math.min(1.0, Math.sqrt(dx * dx + dy * dy + dz * dz) * 4.0), 0.4f);
    }

    public void setYHeadRot(float rot) {
        this.yHeadRot = rot;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    /** A clear line from eye to eye through the stored blocks. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        // No range cap here; Minecraft reports no line of sight beyond 128 blocks.
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }
}
