package dev.torvalia.client;

import dev.architectury.registry.client.level.entity.EntityRendererRegistry;
import dev.torvalia.mob.SpireMobs;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EvokerRenderer;
import net.minecraft.client.renderer.entity.RavagerRenderer;
import net.minecraft.client.renderer.entity.SkeletonRenderer;
import net.minecraft.client.renderer.entity.SpiderRenderer;
import net.minecraft.client.renderer.entity.VindicatorRenderer;
import net.minecraft.client.renderer.entity.WitchRenderer;
import net.minecraft.client.renderer.entity.WitherSkeletonRenderer;
import net.minecraft.client.renderer.entity.ZombieRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.EvokerRenderState;
import net.minecraft.client.renderer.entity.state.IllagerRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.RavagerRenderState;
import net.minecraft.client.renderer.entity.state.SkeletonRenderState;
import net.minecraft.client.renderer.entity.state.WitchRenderState;
import net.minecraft.client.renderer.entity.state.ZombieRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.illager.Evoker;
import net.minecraft.world.entity.monster.spider.Spider;

/**
 * Renderers for the spire's mobs. A spire mob borrows the model of a vanilla mob,
 * but not its texture. So each subclass below renders exactly like its vanilla
 * base mob — same MODEL, same ANIMATION — but with its own sprite.
 *
 * The renderer looks the texture up by CONVENTION rather than by stuffing an
 * Identifier into every entity: {@code textures/entity/<entity-path>.png}.
 * Another mob's texture is then a drop-in file with no edit here.
 */
public final class SpireMobClient {

    private SpireMobClient() {
    }

    /** Resolve {@code torvalia:textures/entity/<entity-path>.png} for a spire mob. */
    private static Identifier texture(EntityRenderState state) {
        // getKey is read at once for its path, so every entity type registered here has to be in
        // the entity registry.
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(state.entityType);
        // The namespace is always "torvalia" whatever the entity's own namespace, so a CRYPT_LORD
        // whose path is crypt_lord loads torvalia:textures/entity/crypt_lord.png.
        return Identifier.fromNamespaceAndPath("torvalia", "textures/entity/" + id.getPath() + ".png");
    }

    // One tiny subclass per base. The vanilla renderer does all the model work and
    // asks for a texture; we answer with ours.

    private static final class Zombies extends ZombieRenderer {
        Zombies(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public Identifier getTextureLocation(ZombieRenderState state) {
            return texture(state);
        }
    }

    private static final class Skeletons extends SkeletonRenderer {
        Skeletons(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public Identifier getTextureLocation(SkeletonRenderState state) {
            return texture(state);
        }
    }

    private static final class WitherSkeletons extends WitherSkeletonRenderer {
        WitherSkeletons(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public Identifier getTextureLocation(SkeletonRenderState state) {
            return texture(state);
        }
    }

    private static final class Spiders extends SpiderRenderer<Spider> {
        Spiders(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        public Identifier getTextureLocation(LivingEntityRenderState state) {
            return texture(state);
        }
    }

    private static final class Vindicators extends VindicatorRenderer {
        Vindicators(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public Identifier getTextureLocation(IllagerRenderState state) {
            return texture(state);
        }
    }

    private static final class Evokers extends EvokerRenderer<Evoker> {
        Evokers(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public Identifier getTextureLocation(EvokerRenderState state) {
            return texture(state);
        }
    }

    private static final class Witches extends WitchRenderer {
        Witches(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public Identifier getTextureLocation(WitchRenderState state) {
            return texture(state);
        }
    }

    private static final class Ravagers extends RavagerRenderer {
        Ravagers(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public Identifier getTextureLocation(RavagerRenderState state) {
            return texture(state);
        }
    }

    /**
     * Each spire mob must be registered with a renderer whose vanilla model matches its base
     * entity class; the texture follows from the entity path, so no texture needs listing here.
     */
    public static void init() {
        // Zombie bodies
        EntityRendererRegistry.register(SpireMobs.CRYPT_SHAMBLER, Zombies::new);
        EntityRendererRegistry.register(SpireMobs.CRYPT_LORD, Zombies::new);
        EntityRendererRegistry.register(SpireMobs.MOSSBACK, Zombies::new);
        EntityRendererRegistry.register(SpireMobs.DROWNED_HUSK, Zombies::new);

        // Skeleton bodies
        EntityRendererRegistry.register(SpireMobs.BONE_WARDEN, Skeletons::new);
        EntityRendererRegistry.register(SpireMobs.TIDE_STALKER, Skeletons::new);
        EntityRendererRegistry.register(SpireMobs.CINDER_ARCHER, Skeletons::new);

        // Wither-skeleton bodies
        EntityRendererRegistry.register(SpireMobs.DEEP_WARDEN, WitherSkeletons::new);
        EntityRendererRegistry.register(SpireMobs.ASH_REVENANT, WitherSkeletons::new);
        EntityRendererRegistry.register(SpireMobs.VOID_SOVEREIGN, WitherSkeletons::new);
        EntityRendererRegistry.register(SpireMobs.SPIRE_SOVEREIGN, WitherSkeletons::new);

        // Spider body
        EntityRendererRegistry.register(SpireMobs.CAVERN_LURKER, Spiders::new);

        // Illager bodies
        EntityRendererRegistry.register(SpireMobs.HOLLOW_KNIGHT, Vindicators::new);
        EntityRendererRegistry.register(SpireMobs.MAGMA_BRUTE, Vindicators::new);
        EntityRendererRegistry.register(SpireMobs.VOID_WALKER, Vindicators::new);
        EntityRendererRegistry.register(SpireMobs.CINDER_MAGUS, Evokers::new);
        EntityRendererRegistry.register(SpireMobs.RIFT_CASTER, Evokers::new);

        // Witch body
        EntityRendererRegistry.register(SpireMobs.EMBER_WITCH, Witches::new);

        // Ravager body
        EntityRendererRegistry.register(SpireMobs.ASHEN_COLOSSUS, Ravagers::new);
    }
}
