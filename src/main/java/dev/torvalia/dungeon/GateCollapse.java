/*
 * Runs a timed escape from one dungeon floor, with all of its state kept in the floor's collapseAt
 * tick, where zero or less means no collapse is pending. start stores an absolute deadline, then
 * warns the players given to it with a chat line and a sound. tick must be called with the current
 * tick; it recomputes the time left, shows the portal beacon, the action-bar clock and escalating
 * warnings, and calls collapse once the deadline passes. collapse resets collapseAt to 0, so it
 * fires only once per start, and marks the floor cleared.
 */
package dev.torvalia.dungeon;

import dev.torvalia.compat.Compat;
import dev.torvalia.sound.TorvaliaSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Countdown that collapses a gate-dungeon floor. Once started, every player on
 * the floor has a fixed window to loot the chests and leave through the portal;
 * whoever is still there when it runs out dies.
 *
 * DungeonConfig.gateCollapseScale multiplies every rank's base window, and
 * DungeonConfig.gateCollapse turns the mechanic off entirely.
 */
public final class GateCollapse {
    private static final String PREFIX = "[Torvalia] ";

    private GateCollapse() {
    }

    /** The window for one floor's escape, in ticks (never shorter than 10 seconds). */
    public static long ticksFor(GateRank rank) {
        // Converts seconds to ticks at 20 per second, then clamps to 200 ticks. For example, 60
        // seconds at scale 1.0 gives 1200 ticks, while 60 seconds at scale 0.1 gives 120 ticks,
        // which is raised to 200.
        return Math.max(200, Math.round(rank.collapseSeconds() * DungeonConfig.gateCollapseScale * 20.0));
    }

    /** Schedule a collapse and warn everyone on the floor. */
    public static void start(ServerLevel level, DungeonStore.FloorState fs, GateRank rank, List<ServerPlayer> here, long now) {
        if (!DungeonConfig.gateCollapse) {
            return;
        }
        // The deadline is an absolute tick, so tick only needs the current time to know how much
        // is left.
        fs.collapseAt = now + ticksFor(rank);
        String loss = DungeonConfig.gateCollapseLoseItems ? " and lose everything you carry" : "";
        for (ServerPlayer p : here) {
            p.sendSystemMessage(Component.literal(PREFIX + "The dungeon is unstable! It collapses in " + clock(fs.collapseAt - now) + ". Loot the chests and leave through the portal, or you will die" + loss + "!").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
            p.level().playSound(null, p.blockPosition(), TorvaliaSounds.of(SoundEvents.WARDEN_SONIC_BOOM), SoundSource.PLAYERS, 0.6f, 0.6f);
        }
    }

    /** Per floor: keep a visible countdown and warn as it runs out. */
    public static void tick(ServerLevel level, DungeonStore.FloorState fs, GateRank rank, long now) {
        // A value of 0 or less means no collapse is scheduled; collapse writes 0 back so that
        // later calls stop here.
        if (fs.collapseAt <= 0) {
            return;
        }
        List<ServerPlayer> here = DungeonManager.playersOnFloor(level, fs.floor);
        long left = fs.collapseAt - now;
        if (left <= 0) {
            collapse(level, fs, rank, here);
            return;
        }
        // Rounds up to whole seconds, so 1190 ticks left reads as 60 and a single tick left still
        // reads as 1.
        long secs = (left + 19) / 20;
        // BlockPos.ZERO marks a floor with no recorded up portal. With nobody present there is no
        // one to see the particles.
        if (!fs.upPortal.equals(BlockPos.ZERO) && !here.isEmpty()) {
            ParticleOptions dust = Compat.dust(rank.rgb(), 1.6f);
            for (int dy = 0; dy < 14; dy += 2) {
                level.sendParticles(dust, fs.upPortal.getX() + 0.5, fs.upPortal.getY() + dy, fs.upPortal.getZ() + 0.5, 2, 0.25, 0.30, 0.25, 0.0);
            }
            level.sendParticles(ParticleTypes.END_ROD, fs.upPortal.getX() + 0.5, fs.upPortal.getY() + 1, fs.upPortal.getZ() + 0.5, 3, 0.3, 1.0, 0.3, 0.02);
        }
        // Colour escalates from gold, to red at 30 seconds or less, to dark red in the last 10
        // seconds.
        boolean urgent = secs <= 10;
        ChatFormatting colour = urgent ? ChatFormatting.DARK_RED : (secs <= 30 ? ChatFormatting.RED : ChatFormatting.GOLD);
        for (ServerPlayer p : here) {
            Compat.overlay(p, Component.literal("DUNGEON COLLAPSING  " + clock(left) + "  - reach the portal!").withStyle(colour, ChatFormatting.BOLD));
            if (urgent) {
                // Pitch rises as time runs out, from 0.5 at 10 seconds to 0.95 at 1 second.
                p.level().playSound(null, p.blockPosition(), TorvaliaSounds.of(SoundEvents.ANVIL_LAND), SoundSource.PLAYERS, 1.0f, 0.5f + (10 - secs) * 0.05f);
            } else if (secs == 60 || secs == 30) {
                p.sendSystemMessage(Component.literal(PREFIX + secs + " seconds until the dungeon collapses!").withStyle(colour));
                p.level().playSound(null, p.blockPosition(), TorvaliaSounds.of(SoundEvents.BELL_BLOCK), SoundSource.PLAYERS, 1.0f, 0.6f);
            }
            if (secs <= 30) {
                level.sendParticles(ParticleTypes.ASH, p.getX(), p.getY() + 2.0, p.getZ(), 25, 4.0, 2.0, 4.0, 0.02);
            }
        }
    }

    private static void collapse(ServerLevel level, DungeonStore.FloorState fs, GateRank rank, List<ServerPlayer> here) {
        fs.collapseAt = 0;
        // Spectators, creative players and players who are already dead are spared.
        for (ServerPlayer p : new ArrayList<>(here)) {
            if (p.isSpectator() || p.isCreative() || !p.isAlive()) {
                continue;
            }
            level.sendParticles(ParticleTypes.EXPLOSION, p.getX(), p.getY() + 1.0, p.getZ(), 3, 0.6, 0.6, 0.6, 0.0);
            level.playSound(null, p.blockPosition(), TorvaliaSounds.of(SoundEvents.GENERIC_EXPLODE), SoundSource.PLAYERS, 1.5f, 0.7f);
            Compat.overlay(p, Component.literal("THE GATE HAS COLLAPSED").withStyle(rank.color(), ChatFormatting.BOLD));
            p.sendSystemMessage(Component.literal(PREFIX + "The dungeon collapsed around you." + (DungeonConfig.gateCollapseLoseItems ? " Everything you carried is lost." : "")).withStyle(ChatFormatting.DARK_RED));
            if (DungeonConfig.gateCollapseLoseItems) {
                // Clearing happens before the lethal damage, so the death leaves nothing behind to
                // drop.
                p.getInventory().clearContent();
            }
            // Maximum float damage from the generic kill source is meant to be lethal however much
            // armour the player has.
            p.hurtServer(level, level.damageSources().genericKill(), Float.MAX_VALUE);
        }
        fs.cleared = true;
    }

    public static String clock(long ticks) {
        // Uses the same round-up as tick and floors negatives at zero, so 1201 ticks prints "1:01"
        // and -5 prints "0:00"; seconds are zero-padded to two digits.
        long s = Math.max(0, (ticks + 19) / 20);
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }
}
