// Stand-in for Minecraft's Arrow: the plain arrow, which can carry effects for what it hits.
package net.minecraft.world.entity.projectile.arrow;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    private final List<MobEffectInstance> effects = new ArrayList<>();

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    public Arrow(Level level, LivingEntity owner, ItemStack pickupItem, ItemStack weapon) {
        super(EntityTypes.ARROW, owner, level, pickupItem, weapon);
    }

    public Arrow(Level level, double x, double y, double z, ItemStack pickupItem, ItemStack weapon) {
        super(EntityTypes.ARROW, x, y, z, level, pickupItem, weapon);
    }

    /** An effect the arrow gives what it hits. */
    public void addEffect(MobEffectInstance effect) {
        effects.add(effect);
    }

    /** Each carried effect, for an eighth of its duration (as arrow effects last). */
    @Override
    protected void doPostHurtEffects(LivingEntity target) {
        for (MobEffectInstance effect : effects) {
            target.addEffect(new MobEffectInstance(effect.getEffect(), Math.max(1, effect.getDuration() / 8),
                    effect.getAmplifier()));
        }
    }
}
