/*
 * Registers one staff item per Element at class load, in Element's declared order, and records
 * each under its element in STAFFS. Each staff stacks to one, sits in the main tab and carries
 * main-hand attack damage and speed modifiers. init must run to register the deferred entries.
 * isStaff then checks a stack against every registered staff.
 */
package dev.torvalia.item;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.torvalia.data.Element;
import dev.torvalia.registry.TorvaliaRegistries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/**
 * One staff per element, each a separate item with the same main-hand attack
 * damage and speed.
 */
public final class StaffItems {

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create("torvalia", Registries.ITEM);

    /**
     * Both values are added to the player's attack damage and speed only while the staff is in the
     * main hand.
     */
    public static final double STAFF_DAMAGE = 2.0;
    public static final double STAFF_SPEED = -2.4;

    /**
     * LinkedHashMap keeps Element.values() order, so iteration here and in isStaff follows the
     * enum's declaration order.
     */
    public static final Map<Element, RegistrySupplier<Item>> STAFFS = new LinkedHashMap<>();

    static {
        for (Element element : Element.values()) {
            // An element id "x" yields the item path "x_staff" in the torvalia namespace, which
            // also names the item's resource key.
            String path = element.id() + "_staff";
            STAFFS.put(element, ITEMS.register(path, () -> new Item(new Item.Properties()
                    .arch$tab(TorvaliaRegistries.MAIN_TAB)
                    .stacksTo(1)
                    .attributes(ItemAttributeModifiers.builder()
                            .add(Attributes.ATTACK_DAMAGE,
                                    new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, STAFF_DAMAGE,
                                            AttributeModifier.Operation.ADD_VALUE),
                                    EquipmentSlotGroup.MAINHAND)
                            .add(Attributes.ATTACK_SPEED,
                                    new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, STAFF_SPEED,
                                            AttributeModifier.Operation.ADD_VALUE),
                                    EquipmentSlotGroup.MAINHAND)
                            .build())
                    .setId(ResourceKey.create(Registries.ITEM,
                            Identifier.fromNamespaceAndPath("torvalia", path))))));
        }
    }

    private StaffItems() {
    }

    /**
     * Registers every staff supplier queued by the static block; isStaff calls get() on those
     * suppliers.
     */
    public static void init() {
        ITEMS.register();
    }

    public static boolean isStaff(ItemStack stack) {
        // An empty stack returns false without calling any supplier.
        if (stack.isEmpty()) return false;
        for (var staff : STAFFS.values()) {
            if (stack.is(staff.get())) return true;
        }
        return false;
    }
}
