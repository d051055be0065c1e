// Stand-in for Architectury's EntityAttributeRegistry: keeps the default attributes per entity type.
package dev.architectury.registry.level.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

public final class EntityAttributeRegistry {
    private EntityAttributeRegistry() {}

    private record Entry(Supplier<? extends EntityType<?>> type, Supplier<AttributeSupplier.Builder> attributes) {}

    private static final List<Entry> ENTRIES = new ArrayList<>();

    public static void register(Supplier<? extends EntityType<? extends LivingEntity>> type,
                                Supplier<AttributeSupplier.Builder> attributes) {
        ENTRIES.add(new Entry(type, attributes));
    }

    /**
     * Host-facing: a fresh builder of the default attributes registered for a type (the latest
     * registration), or null when the type has none here.
     */
    public static AttributeSupplier.Builder attributes(EntityType<?> type) {
        for (int i = ENTRIES.size() - 1; i >= 0; i--) {
            if (ENTRIES.get(i).type().get() == type) return ENTRIES.get(i).attributes().get();
        }
        return null;
    }
}
