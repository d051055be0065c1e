package dev.torvalia.skill.fx;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.torvalia.Torvalia;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * The command-driven props behind the skill FX engine: sprites (a {@code minecraft:paper} item
 * display with a pack {@code item_model}), blocks (a block display), and the animation primitives
 * both use. Every prop is tagged {@code torvalia_fx} so the sweep on server start/stop and on
 * player join ({@link #init}) reclaims anything left behind.
 */
public final class Props {
    private static final String TAG = "torvalia_fx";

    private Props() {}

    public static void init() {
        LifecycleEvent.SERVER_STOPPING.register(Props::sweep);
        LifecycleEvent.SERVER_STARTED.register(Props::sweep);
        PlayerEvent.PLAYER_JOIN.register(p -> sweep(p.level().getServer()));
    }

    private static void sweep(MinecraftServer server) {
        // Kills every entity carrying the tag in all levels. Because it also runs on each player
        // join, a join wipes props that other players' effects still have live.
        run(server, null, null, "kill @e[tag=" + TAG + "]");
    }

    /** Runs a command silently as the server, optionally in a given level and at a given spot. */
    private static void run(MinecraftServer server, ServerLevel level, Vec3 at, String command) {
        // Suppressed output keeps command feedback out of chat and logs. The source runs with
        // server permissions, so any command string built here executes unchecked.
        var source = server.createCommandSourceStack().withSuppressedOutput();
        if (level != null) {
            source = source.withLevel(level);
        }
        if (at != null) {
            source = source.withPosition(at);
        }
        try {
            server.getCommands().getDispatcher().execute(command, source);
        } catch (CommandSyntaxException e) {
            // Only parse or execution syntax errors are caught and logged. Other runtime
            // exceptions from the command propagate to the caller.
            Torvalia.LOGGER.warn("Prop command failed ({}): {}", e.getMessage(), command);
        }
    }

    private static String num(double v) {
        // Formats with ROOT locale so the decimal separator is always "." and adds the SNBT float
        // suffix, for example 0.5 becomes "0.500f". The three-decimal rounding limits precision.
        return String.format(java.util.Locale.ROOT, "%.3ff", v);
    }

    private static String uuidNbt(UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        // Splits the UUID into the four big-endian ints of the int-array NBT form. Presetting the
        // UUID lets later commands address the entity by the known id.
        return "[I;" + (int) (most >> 32) + "," + (int) most + ","
                + (int) (least >> 32) + "," + (int) least + "]";
    }

    /** A live prop: remove it, or glide it with an interpolated transformation. */
    public static final class Prop {
        private final ServerLevel level;
        /** The anchor the entity was summoned at or last {@code /tp}-ed to. */
        private Vec3 origin;
        /**
         * Random id chosen before summoning, so a Prop exists and can be addressed even if the
         * summon command fails.
         */
        private final UUID id = UUID.randomUUID();
        private boolean gone;

        private Prop(ServerLevel level, Vec3 origin) {
            this.level = level;
            this.origin = origin;
        }

        /**
         * Eases the model to a new {@code translation} relative to its anchor over {@code ticks},
         * with a {@code spinDeg} yaw and the given scale.
         */
        public void to(Vec3 offset, double sx, double sy, double sz, double spinDeg, int ticks) {
            if (gone) {
                return;
            }
            Props.run(level.getServer(), level, origin, "data merge entity " + id + " "
                    + transformation(offset, sx, sy, sz, spinDeg)
                    + ",start_interpolation:0,interpolation_duration:" + ticks + "}");
        }

        public void remove() {
            if (gone) {
                return;
            }
            gone = true;
            // Marked gone before the kill is issued, so repeat calls, including the scheduled
            // removeAfter, become no-ops.
            Props.run(level.getServer(), level, origin, "kill " + id);
        }

        /** Sets a free-rotation pose, eased over {@code ticks}. */
        public void pose(Vec3 offset, org.joml.Quaternionf rot, double sx, double sy, double sz, int ticks) {
            if (gone) {
                return;
            }
            Props.run(level.getServer(), level, origin,
                    "data merge entity " + id + " {transformation:{left_rotation:["
                            + num(rot.x) + "," + num(rot.y) + "," + num(rot.z) + "," + num(rot.w)
                            + "],right_rotation:[0f,0f,0f,1f],scale:["
                            + num(sx) + "," + num(sy) + "," + num(sz) + "],translation:["
                            + num(offset.x) + "," + num(offset.y) + "," + num(offset.z)
                            + "]},start_interpolation:0,interpolation_duration:" + ticks + "}");
        }

        /**
         * Moves the model to a new absolute point with a free rotation, eased. When the target is
         * more than 20 blocks from the anchor the entity is {@code /tp}-ed there and re-anchored;
         * otherwise this is a {@code pose} with the target relative to the anchor.
         */
        public void pin(Vec3 target, org.joml.Quaternionf rot, double sx, double sy, double sz, int ticks) {
            if (gone) {
                return;
            }
            // 400 is 20 squared, so this compares the distance against 20 blocks without taking a
            // square root.
            if (target.distanceToSqr(origin) > 400.0) {
                // Re-anchors before calling pose so the relative translation becomes zero after a
                // teleport.
                origin = target;
                Props.run(level.getServer(), level, target, "tp " + id + " ~ ~ ~");
            }
            pose(target.subtract(origin), rot, sx, sy, sz, ticks);
        }

        public Vec3 origin() {
            return origin;
        }

        public void removeAfter(int ticks) {
            // Fires regardless of earlier manual removal; remove() guards against double kills.
            Tasks.after(ticks, s -> remove());
        }
    }

    private static String transformation(Vec3 off, double sx, double sy, double sz, double spinDeg) {
        // A yaw quaternion uses half the angle: 90 degrees gives sin(45°) and cos(45°), both about
        // 0.707.
        double half = Math.toRadians(spinDeg) / 2.0;
        // Yaw quaternion around +Y; shifted half a scale on x/z so the model is centred on the anchor.
        // The returned string leaves its outer "{" open for callers to close.
        return "{transformation:{left_rotation:[0f," + num(Math.sin(half)) + ",0f," + num(Math.cos(half))
                + "],right_rotation:[0f,0f,0f,1f],scale:["
                + num(sx) + "," + num(sy) + "," + num(sz) + "],translation:["
                + num(off.x - sx / 2) + "," + num(off.y) + "," + num(off.z - sz / 2) + "]}";
    }

    /** A 2D {@code item_model} sprite prop, removed after {@code lifetime} ticks. */
    public static Prop sprite(ServerLevel level, Vec3 at, String model, int lifetime) {
        Prop prop = new Prop(level, at);
        String nbt = "{UUID:" + uuidNbt(prop.id) + ",Tags:[\"" + TAG + "\"],"
                + "item:{id:\"minecraft:paper\",count:1,components:{\"minecraft:item_model\":\"torvalia:fx/"
                + model + "\"}},item_display:\"none\","
                + "brightness:{block:15,sky:15},width:128f,height:128f,view_range:2.0f,shadow_radius:0f,"
                + "transformation:{left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],"
                + "scale:[0.05f,0.05f,0.05f],translation:[0f,0f,0f]}}";
        run(level.getServer(), level, at, "summon minecraft:item_display ~ ~ ~ " + nbt);
        prop.removeAfter(lifetime);
        return prop;
    }

    /** A block display prop of the given size, centred on x/z at {@code at}, removed after {@code lifetime} ticks. */
    public static Prop block(ServerLevel level, Vec3 at, String blockId,
                             double sx, double sy, double sz, int lifetime) {
        Prop prop = new Prop(level, at);
        String nbt = "{UUID:" + uuidNbt(prop.id) + ",Tags:[\"" + TAG + "\"],"
                + "block_state:{Name:\"" + blockId + "\"},"
                + "brightness:{block:15,sky:15},width:48f,height:48f,view_range:2.0f,shadow_radius:0f,"
                + transformation(Vec3.ZERO, sx, sy, sz, 0).substring(1) + "}"; // drop the leading "{"
        run(level.getServer(), level, at, "summon minecraft:block_display ~ ~ ~ " + nbt);
        prop.removeAfter(lifetime);
        return prop;
    }
}
