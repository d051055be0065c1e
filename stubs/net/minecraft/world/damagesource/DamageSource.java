// Stand-in for Minecraft's DamageSource: a damage kind with its causing and direct entities.
package net.minecraft.world.damagesource;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final DamageType type;
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(DamageType type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageType type() {
        return type;
    }

    /** The entity the damage is credited to (the shooter for an arrow). */
    public Entity getEntity() {
        return causingEntity;
    }

    /** The entity that dealt the hit itself (the arrow for an arrow). */
    public Entity getDirectEntity() {
        return directEntity;
    }

    public boolean is(DamageType type) {
        return this.type == type;
    }

    public boolean is(TagKey<DamageType> tag) {
        return tag.contains(Identifier.fromNamespaceAndPath("minecraft", type.name()));
    }
}
