// Stand-in for Minecraft's ItemStack: an item, a count, wear and the stack's data components, kept in fields.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public final class ItemStack {
    /** Host-facing: the empty stack (air, count 0) that empty slots hold. */
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    /**
     * Saves the item id, count, wear and custom data (as JSON text); the other components come
     * back from the item's defaults.
     */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(s -> BuiltInRegistries.ITEM.getKey(s.item).toString()),
            Codec.INT.optionalFieldOf("count", 1).forGetter(s -> s.count),
            Codec.INT.optionalFieldOf("damage", 0).forGetter(s -> s.damage),
            Codec.STRING.optionalFieldOf("custom_data", "").forGetter(s -> {
                CustomData data = s.get(DataComponents.CUSTOM_DATA);
                return data == null ? "" : data.copyTag().toJson().toString();
            })
    ).apply(i, ItemStack::decode));

    private final Item item;
    private int count;
    /** Uses taken off a damageable item (see Item.Properties#durability). */
    private int damage;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
        this.components = new HashMap<>(item.components);
    }

    /**
     * Count and damage come back as stored, with no range check; Minecraft's codec only takes
     * counts of 1 to 99.
     */
    private static ItemStack decode(String id, int count, int damage, String customData) {
        Identifier key = Identifier.tryParse(id);
        // An unknown or malformed id becomes air here, where Minecraft's codec fails on it.
        Item item = key == null ? Items.AIR : BuiltInRegistries.ITEM.getOptional(key).orElse(Items.AIR);
        ItemStack stack = new ItemStack(item, count);
        stack.damage = damage;
        if (!customData.isEmpty()) {
            stack.set(DataComponents.CUSTOM_DATA,
                    CustomData.of(CompoundTag.fromJson(JsonParser.parseString(customData).getAsJsonObject())));
        }
        return stack;
    }

    public Item getItem() {
        // A used-up stack is air, as an empty hand.
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return count;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public void grow(int amount) {
        count += amount;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    /** Host-facing: how many of this item fit in one slot. */
    public int getMaxStackSize() {
        return item.maxStackSize;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.damage = damage;
        c.components.clear();
        c.components.putAll(components);
        return c;
    }

    /** Host-facing (inventory merging): same item, same wear, same components. */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.item == b.item && a.damage == b.damage && a.components.equals(b.components);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    /** Sets (or with null removes) a component; gives back the value it had. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    /** The item's translated name. */
    public Component getHoverName() {
        // A CUSTOM_NAME component is ignored here; Minecraft shows it in place of the item's name.
        return Component.translatable(item.getDescriptionId());
    }

    /** Wears a damageable item; at its durability the stack breaks (one item is used up). */
    public void hurtAndBreak(int amount, LivingEntity entity, InteractionHand hand) {
        if (item.maxDamage <= 0 || isEmpty()) return;
        if (entity instanceof Player player && player.hasInfiniteMaterials()) return;
        damage += amount;
        if (damage >= item.maxDamage) {
            shrink(1);
            damage = 0;
        }
    }

    /** Host-facing: right-click with this stack (the item decides). */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    /** Host-facing (LivingEntity's item use): how long this stack can be held in use. */
    public int getUseDuration(LivingEntity entity) {
        return item.getUseDuration(this, entity);
    }

    /** Host-facing (LivingEntity's item use): the entity let go with timeLeft ticks of use left. */
    public boolean releaseUsing(Level level, LivingEntity entity, int timeLeft) {
        return item.releaseUsing(this, level, entity, timeLeft);
    }

    @Override
    public String toString() {
        return count + " " + item + (damage > 0 ? " (" + damage + "/" + item.maxDamage + " worn)" : "");
    }
}
