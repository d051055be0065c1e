/*
 * Registers two entity types, "echo" and "soul_body", in a deferred register under the "torvalia"
 * namespace, and gives both the same attribute table. The type suppliers are only built when the
 * platform resolves the register. init() submits the register and then binds attributes to each
 * supplier.
 */
package dev.torvalia.echo;

import dev.architectury.registry.level.entity.EntityAttributeRegistry;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class EchoEntities {

    /**
     * Entries added below are only queued here; nothing reaches the game registry until init()
     * calls register().
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create("torvalia", Registries.ENTITY_TYPE);

    /**
     * The ResourceKey path must equal the registered name "echo". Tracking range 10 is counted in
     * chunks.
     */
    public static final RegistrySupplier<EntityType<EchoEntity>> ECHO = ENTITY_TYPES.register(
            "echo",
            () -> EntityType.Builder.of(EchoEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.95f)
                    .eyeHeight(1.6f)
                    .clientTrackingRange(10)
                    .build(ResourceKey.create(
                            Registries.ENTITY_TYPE,
                            Identifier.fromNamespaceAndPath("torvalia", "echo")
                    ))
    );

    /**
     * Registered under "soul_body" rather than the field name, with the same box and eye height as
     * the echo.
     */
    public static final RegistrySupplier<EntityType<EchoCorpse>> CORPSE = ENTITY_TYPES.register(
            "soul_body",
            () -> EntityType.Builder.of(EchoCorpse::new, MobCategory.MISC)
                    .sized(0.6f, 1.95f)
                    .eyeHeight(1.6f)
                    .clientTrackingRange(10)
                    .build(ResourceKey.create(
                            Registries.ENTITY_TYPE,
                            Identifier.fromNamespaceAndPath("torvalia", "soul_body")
                    ))
    );

    private EchoEntities() {}

    public static void init() {
        ENTITY_TYPES.register();
        EntityAttributeRegistry.register(ECHO, EchoEntity::createAttributes);
        // The corpse type uses EchoEntity's attribute table, so anything it reads from attributes
        // matches a default echo.
        EntityAttributeRegistry.register(CORPSE, EchoEntity::createAttributes);
    }
}
