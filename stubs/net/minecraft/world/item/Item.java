// Stand-in for Minecraft's Item: one kind of item with the settings of its Properties and the use hooks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

public class Item {
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.fromNamespaceAndPath("minecraft", "base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.fromNamespaceAndPath("minecraft", "base_attack_speed");

    private final ResourceKey<Item> id;
    private final String descriptionPrefix;
    final int maxStackSize;
    final int maxDamage;
    final Rarity rarity;
    /** The components every new stack of this item starts with. */
    final Map<DataComponentType<?>, Object> components;

    public Item(Properties properties) {
        this.id = properties.id;
        this.descriptionPrefix = properties.descriptionPrefix;
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.components = Map.copyOf(properties.components);
    }

    /** Right-click with the item; by default nothing happens. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** How many ticks the item can be held in use; 0 = it is not held. */
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 0;
    }

    /** The entity let go of the item before the use ran out; true if that did something. */
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        return false;
    }

    /** "item.<ns>.<path>" (or "block.<ns>.<path>" for block items that asked for it). */
    public String getDescriptionId() {
        // With no id set, this falls back to the registry key or "unregistered"; Minecraft throws
        // when an item is built without an id.
        Identifier key = id != null ? id.identifier() : BuiltInRegistries.ITEM.getKey(this);
        return descriptionPrefix + "." + (key == null ? "unregistered" : key.getNamespace() + "." + key.getPath());
    }

    @Override
    public String toString() {
        Identifier key = BuiltInRegistries.ITEM.getKey(this);
        return key != null ? key.toString() : id != null ? id.identifier().toString() : super.toString();
    }

    /** The settings an item is built from. */
    public static class Properties {
        private ResourceKey<Item> id;
        private String descriptionPrefix = "item";
        private int maxStackSize = 64;
        private int maxDamage;
        private Rarity rarity = Rarity.COMMON;
        private RegistrySupplier<CreativeModeTab> tab;
        private final Map<DataComponentType<?>, Object> components = new HashMap<>();

        /** Architectury's addition: the creative tab the item is listed in. */
        public Properties arch$tab(RegistrySupplier<CreativeModeTab> tab) {
            this.tab = tab;
            return this;
        }

        public Properties stacksTo(int size) {
            this.maxStackSize = size;
            return this;
        }

        /** Damageable: it wears out after this many uses and no longer stacks. */
        public Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        // The stand-in has no enchanting, anvils or burning item entities, so these settings are not kept.
        public Properties enchantable(int value) {
            return this;
        }

        public Properties repairable(Item material) {
            return this;
        }

        public Properties fireResistant() {
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.descriptionPrefix = "block";
            return this;
        }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            components.put(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
            return this;
        }

        /** A sword of the material: its durability, and main-hand attack damage and speed modifiers. */
        public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) {
            return durability(material.durability()).attributes(ItemAttributeModifiers.builder()
                    .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID,
                            attackDamage + material.attackDamageBonus(), AttributeModifier.Operation.ADD_VALUE),
                            EquipmentSlotGroup.MAINHAND)
                    .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID,
                            attackSpeed, AttributeModifier.Operation.ADD_VALUE),
                            EquipmentSlotGroup.MAINHAND)
                    .build());
        }
    }
}
