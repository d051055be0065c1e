package dev.torvalia.skill.fx;

import dev.torvalia.compat.Compat;
import dev.torvalia.data.Element;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

/** Casting effects for elemental spells. */
public final class CastFx {

    private CastFx() {}

    /** Casting acknowledgement: a swing, a circle under the feet and one at the aim point,
     *  an orbit of particles and the element's cast sound. */
    public static void cast(ServerPlayer p, Element element) {
        var level = p.level();
        Palette pal = Palette.of(element);

        Compat.swing(p, InteractionHand.MAIN_HAND, true);
        Circles.ground(level, element, p.position(), 3.2, 16);
        Circles.castCircle(p, element, 3.0, 12);    // the aimed-at spot that marks the ability
        Fx.orbit(p, pal, 12);
        Tasks.sound(level, p.position(), pal.cast(), 0.7F, 1.3F);
    }

    /** Transformation effect: a tall pillar, a large ground circle, a cast circle, a shockwave,
     *  a spiral climb and a core sphere, topped with a flash and the hit sound. */
    public static void transform(ServerPlayer p, Element element) {
        var level = p.level();
        Palette pal = Palette.of(element);
        Vec3 at = p.position();

        // Main element going up, big.
        Fx.pillar(level, pal, at, 7.0, 1.4, 14);
        // Runic circle beneath the feet.
        Circles.ground(level, element, at, 6.0, 44);
        // The conjuration spot in front of the caster.
        Circles.castCircle(p, element, 4.2, 20);
        // An expanding bloom of the element.
        Fx.shockwave(level, pal, at, 7.0, 10);
        // Spiral climb of the main color.
        Fx.spiral(level, pal.main(), at, 1.2, 3.2, 3.0, 16);
        // Inner sphere — elemental mass at the core.
        Fx.sphere(level, pal.accent(), at.add(0, 1.0, 0), 30, 0.35);

        Tasks.flash(level, at.x, at.y + 1.0, at.z);
        Tasks.sound(level, at, pal.hit(), 1.2F, 0.7F);
    }
}
