package dev.torvalia.item;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.torvalia.registry.TorvaliaRegistries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

/**
 * Knives, one per tool material — {@code torvalia:<tier>_knife}. Each is a plain item with
 * sword properties for its material, using a low damage bonus and a faster attack speed.
 * The netherite knife is fire resistant.
 */
public final class KnifeItems {

    /**
     * All knives share this register; init() must run after the static block has queued them.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create("torvalia", Registries.ITEM);

    private KnifeItems() {
    }

    /** Attack damage bonus passed to the material's sword properties. */
    public static final float KNIFE_DAMAGE = 1.5F;
    /** Attack speed passed to the material's sword properties. */
    public static final float KNIFE_SPEED = -1.6F;

    /** Every knife by tier path, registration order = the creative tab's sorted list. */
    public static final java.util.Map<String, RegistrySupplier<Item>> KNIVES = new java.util.LinkedHashMap<>();

    /** Registers one knife for the given material; fire-resistant if asked. */
    private static void add(String tier, net.minecraft.world.item.ToolMaterial material, boolean fire) {
        String id = tier + "_knife";
        // The item is built lazily when the register fires; the lambda captures id, material and
        // fire for that.
        KNIVES.put(id, ITEMS.register(id, () -> {
            var kprops = new Item.Properties().arch$tab(TorvaliaRegistries.MAIN_TAB)
                    .sword(material, KNIFE_DAMAGE, KNIFE_SPEED)
                    .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("torvalia", id)));
            // Only knives added with fire = true get fireResistant(); in the list below that is
            // netherite.
            return new Item(fire ? kprops.fireResistant() : kprops);
        }));
    }

    static {
        // The static block runs on first class load, so all seven knives are queued before
        // ITEMS.register() in init().
        add("wooden", net.minecraft.world.item.ToolMaterial.WOOD, false);
        add("stone", net.minecraft.world.item.ToolMaterial.STONE, false);
        add("copper", net.minecraft.world.item.ToolMaterial.COPPER, false);
        add("iron", net.minecraft.world.item.ToolMaterial.IRON, false);
        add("golden", net.minecraft.world.item.ToolMaterial.GOLD, false);
        add("diamond", net.minecraft.world.item.ToolMaterial.DIAMOND, false);
        add("netherite", net.minecraft.world.item.ToolMaterial.NETHERITE, true);
    }

    public static void init() {
        ITEMS.register();
    }

    /** True for any torvalia knife. */
    public static boolean isKnife(net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty()) return false;
        // This is a linear scan over the seven knives in registration order.
        for (var k : KNIVES.values()) if (stack.is(k.get())) return true;
        return false;
    }

    /** A melee weapon: anything carrying an ATTACK_DAMAGE modifier that isn't a knife.
     *  Uses the modifier, so even a custom melee tier reads as a melee weapon. */
    public static boolean isMeleeWeapon(net.minecraft.world.item.ItemStack stack) {
        // A knife never counts as a melee weapon, even though its sword properties carry attack
        // damage.
        return !isKnife(stack) && hasAttackDamage(stack);
    }

    /** True iff this stack deals attack damage (carries an ATTACK_DAMAGE attribute modifier).
     *  Works for every vanilla weapon/tool and any modded tier without hardcoding classes. */
    public static boolean hasAttackDamage(net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty()) return false;
        // A stack without an ATTRIBUTE_MODIFIERS component reads as EMPTY, so this returns false.
        for (var entry : stack.getOrDefault(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS,
                net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY).modifiers()) {
            // Only the attribute is checked, not the amount: a zero or negative ATTACK_DAMAGE
            // modifier still counts.
            if (entry.attribute().equals(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE))
                return true;
        }
        return false;
    }

    /** Every equippable armor slot. */
    public static final net.minecraft.world.entity.EquipmentSlot[] ARMOR_SLOTS = {
            net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
            net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET};

}
