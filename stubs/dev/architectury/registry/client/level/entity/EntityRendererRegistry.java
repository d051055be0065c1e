// Stand-in for Architectury's EntityRendererRegistry: keeps entity type -> renderer provider for the client.
package dev.architectury.registry.client.level.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRendererRegistry {
    private EntityRendererRegistry() {}

    private record Entry(Supplier<? extends EntityType<?>> type, EntityRendererProvider<?> provider) {}

    private static final List<Entry> ENTRIES = new ArrayList<>();

    public static <T extends Entity> void register(Supplier<? extends EntityType<? extends T>> type,
                                                   EntityRendererProvider<T> provider) {
        ENTRIES.add(new Entry(type, provider));
    }

    /** Host-facing: the provider registered for a type (the latest one), or null. */
    public static EntityRendererProvider<?> provider(EntityType<?> type) {
        // The type suppliers resolve late (after DeferredRegister.register()), so they are read here.
        for (int i = ENTRIES.size() - 1; i >= 0; i--) {
            if (ENTRIES.get(i).type().get() == type) return ENTRIES.get(i).provider();
        }
        return null;
    }
}
