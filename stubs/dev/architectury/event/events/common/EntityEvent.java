// Stand-in for Architectury's EntityEvent: hurt, death and add hooks, fired by the entity and level stand-ins.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public interface EntityEvent {
    /** Fired first in hurtServer; an interrupt means no damage. */
    Event<LivingHurt> LIVING_HURT = EventFactory.create(LivingHurt.class);
    /** Fired when health reaches zero; an interrupt keeps the entity alive. */
    Event<LivingDeath> LIVING_DEATH = EventFactory.create(LivingDeath.class);
    /** Fired when an entity is added to a level; an interrupt keeps it out. */
    Event<Add> ADD = EventFactory.create(Add.class);

    interface LivingHurt {
        EventResult hurt(LivingEntity entity, DamageSource source, float amount);
    }

    interface LivingDeath {
        EventResult die(LivingEntity entity, DamageSource source);
    }

    interface Add {
        EventResult add(Entity entity, Level level);
    }
}
