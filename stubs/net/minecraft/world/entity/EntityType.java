// Stand-in for Minecraft's EntityType: a factory and a size; creates and spawns its entities.
package net.minecraft.world.entity;

import java.util.function.Supplier;

import dev.architectury.registry.level.entity.EntityAttributeRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final float eyeHeight;
    /** The vanilla types' own attributes; the mod's come from EntityAttributeRegistry. */
    Supplier<AttributeSupplier.Builder> attributes;

    private EntityType(EntityFactory<T> factory, float width, float height, float eyeHeight) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    /** The registry id, or null before the type is registered. */
    public static Identifier getKey(EntityType<?> type) {
        // Minecraft's entity registry is defaulted and gives minecraft:pig for an unregistered
        // type, never null.
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public float eyeHeight() {
        return eyeHeight;
    }

    Holder<EntityType<?>> builtInRegistryHolder() {
        return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this);
    }

    /** The translated name, e.g. "entity.minecraft.wither_skeleton" (falling back to "Wither Skeleton"). */
    public Component getDescription() {
        Identifier id = getKey(this);
        if (id == null) return Component.literal("Entity");
        StringBuilder fallback = new StringBuilder();
        for (String word : id.getPath().split("_")) {
            if (word.isEmpty()) continue;
            if (fallback.length() > 0) fallback.append(' ');
            fallback.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        // Minecraft's description is a plain translatable with no fallback text.
        return Component.translatableWithFallback("entity." + id.getNamespace() + "." + id.getPath(), fallback.toString());
    }

    /** The default attributes of living entities of this type. */
    public AttributeSupplier defaultAttributes() {
        AttributeSupplier.Builder builder = attributes != null ? attributes.get() : EntityAttributeRegistry.attributes(this);
        return (builder != null ? builder : LivingEntity.createLivingAttributes()).build();
    }

    public T create(Level level, EntitySpawnReason reason) {
        return factory.create(this, level);
    }

    /** Creates the entity at the block's bottom centre and adds it to the level; null when the level refuses it. */
    public T spawn(ServerLevel level, BlockPos pos, EntitySpawnReason reason) {
        T entity = create(level, reason);
        if (entity == null) return null;
        entity.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360f, 0f);
        if (entity instanceof LivingEntity living) {
            living.yHeadRot = living.getYRot();
            living.yBodyRot = living.getYRot();
        }
        // Minecraft calls finalizeSpawn on mobs before adding them; this stub does not.
        return level.addFreshEntity(entity) ? entity : null;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6f;
        private float height = 1.8f;
        private Float eyeHeight;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        /** The category only steers natural spawning, which the stand-in does not do. */
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        /** Only the client's tracking distance; nothing here tracks. */
        public Builder<T> clientTrackingRange(int chunks) {
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, width, height, eyeHeight != null ? eyeHeight : height * 0.85f);
        }
    }
}
