// Stand-in for Minecraft's Player: a profile, an inventory, abilities, experience, chat output and the melee attack.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.Host;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    public AbstractContainerMenu containerMenu = new AbstractContainerMenu();
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.LUCK);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.name();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public boolean isCreative() {
        return abilities.instabuild;
    }

    public boolean hasInfiniteMaterials() {
        return isCreative();
    }

    /** Mining speed against the block: tools are not told apart here. */
    public float getDestroySpeed(BlockState state) {
        return 1.0f;
    }

    /** Whether breaking the block drops it: tools are not told apart here, so always. */
    public boolean hasCorrectToolForDrops(BlockState state) {
        return true;
    }

    /** Ticks asleep in a bed, or -1 while awake; the night passes after 100 and the player wakes. */
    private int sleepTicks = -1;

    /** Host-facing: lies down in a bed (BedBlock). */
    public void startSleeping() {
        sleepTicks = 0;
    }

    public boolean isSleepingLongEnough() {
        return sleepTicks >= 100;
    }

    @Override
    public void tick() {
        super.tick();
        // The counter reads 100 for one tick only before resetting, so isSleepingLongEnough holds
        // for that tick alone; Minecraft keeps it at 100 while the player stays in bed.
        if (sleepTicks >= 0 && ++sleepTicks > 100) {
            sleepTicks = -1;
        }
    }

    /** A chat line to this player (printed by the host). */
    public void sendSystemMessage(Component message) {
        Host.say("[chat " + gameProfile.name() + "] " + message.getString());
    }

    /** An action-bar line to this player (printed by the host). */
    public void sendOverlayMessage(Component message) {
        Host.say("[overlay " + gameProfile.name() + "] " + message.getString());
    }

    // ---- equipment lives in the inventory ----

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return inventory.getItem(inventory.slotOf(slot));
    }

    // ---- damage ----

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return super.isInvulnerableTo(level, source)
                || isCreative() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /** A dead player stays in its level until the host respawns it. */
    @Override
    protected void onDeath() {
    }

    /**
     * Host-facing: a melee hit on the entity, with the player as source, for ATTACK_DAMAGE plus the main-hand
     * item's added attack damage.
     */
    public boolean attack(Entity target) {
        if (!(level() instanceof ServerLevel level) || !isAlive() || target == this) return false;
        // Unlike Minecraft's melee attack, there is no attack-cooldown scaling and there are no
        // critical or sweep hits here.
        double damage = getAttributeValue(Attributes.ATTACK_DAMAGE);
        for (ItemAttributeModifiers.Entry entry : getMainHandItem()
                .getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers()) {
            if (entry.attribute().equals(Attributes.ATTACK_DAMAGE)
                    && entry.modifier().operation() == AttributeModifier.Operation.ADD_VALUE) {
                damage += entry.modifier().amount();
            }
        }
        swing(InteractionHand.MAIN_HAND, true);
        return target.hurtServer(level, damageSources().playerAttack(this), (float) damage);
    }

    /** Adds experience points, filling levels as they complete. */
    public void giveExperiencePoints(int points) {
        totalExperience += points;
        // Negative points leave progress below zero with no level taken away, unlike Minecraft,
        // which lowers the level.
        experienceProgress += (float) points / getXpNeededForNextLevel();
        while (experienceProgress >= 1.0f) {
            experienceProgress = (experienceProgress - 1.0f) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    // ---- movement ----

    /** A flying player does not fall. */
    @Override
    protected double getDefaultGravity() {
        return abilities.flying ? 0.0 : super.getDefaultGravity();
    }
}
