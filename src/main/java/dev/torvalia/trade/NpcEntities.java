/*
 * Registers the torvalia:npc entity type through an Architectury deferred register and gives it
 * the villager attribute set. NPC resolves to the built type only after init has run
 * ENTITY_TYPES.register().
 */
package dev.torvalia.trade;

import dev.architectury.registry.level.entity.EntityAttributeRegistry;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.npc.villager.Villager;

/** The {@link TorvaliaNpc} entity type. */
public final class NpcEntities {

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create("torvalia", Registries.ENTITY_TYPE);

    /**
     * Misc-category mob, 0.6 wide and 1.95 tall with eyes at 1.62, tracked by clients within 10
     * chunks; TorvaliaNpc::new is its factory.
     */
    public static final RegistrySupplier<EntityType<TorvaliaNpc>> NPC = ENTITY_TYPES.register("npc",
            () -> EntityType.Builder.of(TorvaliaNpc::new, MobCategory.MISC)
                    .sized(0.6F, 1.95F).eyeHeight(1.62F).clientTrackingRange(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE,
                            Identifier.fromNamespaceAndPath("torvalia", "npc"))));

    private NpcEntities() {
    }

    public static void init() {
        ENTITY_TYPES.register();
        // TorvaliaNpc reuses the villager attribute set.
        EntityAttributeRegistry.register(NPC, Villager::createAttributes);
    }
}
