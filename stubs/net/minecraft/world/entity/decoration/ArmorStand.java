// Stand-in for Minecraft's ArmorStand: a living stand; a marker one has no size.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    /** Called by the project through reflection, under this name. */
    private void setMarker(boolean marker) {
        this.marker = marker;
    }

    @Override
    public float getBbWidth() {
        return marker ? 0f : super.getBbWidth();
    }

    @Override
    public float getBbHeight() {
        return marker ? 0f : super.getBbHeight();
    }

    @Override
    public boolean isPickable() {
        return !marker && super.isPickable();
    }
}
