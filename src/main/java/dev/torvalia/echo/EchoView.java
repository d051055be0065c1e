package dev.torvalia.echo;

import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.networking.NetworkManager;
import dev.torvalia.compat.Compat;
import dev.torvalia.data.PlayerData;
import dev.torvalia.skill.ManaState;
import dev.torvalia.skill.SkillTargeting;
import dev.torvalia.skill.fx.SummonerFx;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * The summoner's eye: see through the eyes of one of your own echoes. While viewing, the player's
 * body is held still, H gives the echo orders, and sneaking gets you back to your body.
 *
 * One view per player. Switching to another echo, logging out, the echo disappearing or the
 * time running out ends it.
 */
public final class EchoView {
    private static final int MAX_TICKS = 1800; // 90 s cap so a forgotten view never strands the player
    private static final int MANA_COST = 12;

    private static final class Session {
        final UUID echo;
        /**
         * start and end are in server tick counts, not level game time. tick() compares them
         * against getTickCount().
         */
        final int start;
        final int end;
        /**
         * Any value other than -1 is read by orderFor. order() stores only 2 or 4.
         */
        int order = -1; // -1 until an order is given

        Session(UUID echo, int start) {
            this.echo = echo;
            this.start = start;
            this.end = start + MAX_TICKS;
        }
    }

    /**
     * Keyed by player UUID, which enforces one view per player. It is touched only from
     * server-thread events.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private EchoView() {
    }

    public static void init() {
        TickEvent.SERVER_POST.register(EchoView::tick);
        PlayerEvent.PLAYER_QUIT.register(player -> end(player, false));
    }

    /** Start the view on the looked-at echo (or switch to another echo). */
    public static boolean cast(ServerPlayer player, ServerLevel level, PlayerData data) {
        EchoEntity target = null;
        for (LivingEntity hit : SkillTargeting.ray(player, level, 40, 6, ParticleTypes.WITCH)) {
            if (!(hit instanceof EchoEntity echo) || !EchoManager.isEcho(echo)) {
                continue;
            }
            EchoManager.Info info = EchoManager.info(echo);
            if (info != null && info.owner.equals(player.getUUID())) {
                target = echo;
                break;
            }
        }
        if (target == null) {
            ManaState.add(player, MANA_COST);
            Compat.overlay(player, Component.literal("Look at one of your echoes to see through its eyes.").withStyle(ChatFormatting.GRAY));
            return true;
        }

        SummonerFx.eye(player, target);
        // Ending the old view first removes its slowness and resistance and sends a -1 reset
        // before the new payload. The next tick then reapplies the hold.
        end(player, false); // switching views hands control back first
        SESSIONS.put(player.getUUID(), new Session(target.getUUID(), player.level().getServer().getTickCount()));
        NetworkManager.sendToPlayer(player, new EchoViewPayload(target.getId()));
        player.sendSystemMessage(Component.literal("[Echo] You see through " + target.mobName() + "'s eyes. Press H to give it orders. Sneak to return.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** Current order of a viewed echo, or -1 if it has none or is not being viewed. */
    public static int orderFor(UUID echoId) {
        for (Session s : SESSIONS.values()) {
            if (s.echo.equals(echoId)) {
                return s.order;
            }
        }
        return -1;
    }

    /** Name of the echo a player is viewing, or an empty string. */
    public static String viewingName(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        if (s == null) {
            return "";
        }
        Entity e = player.level().getEntity(s.echo);
        return e instanceof EchoEntity echo ? echo.mobName() : "";
    }

    /** Order chosen by the viewing player; any kind other than 0 or 1 ends the view. */
    public static void order(ServerPlayer player, int kind) {
        Session s = SESSIONS.get(player.getUUID());
        if (s == null) {
            return;
        }
        switch (kind) {
            case 0 -> s.order = 2;
            case 1 -> s.order = 4;
            default -> end(player, true);
        }
    }

    public static void end(ServerPlayer player, boolean notify) {
        Session s = SESSIONS.remove(player.getUUID());
        if (s == null) {
            return;
        }
        player.removeEffect(MobEffects.SLOWNESS);
        player.removeEffect(MobEffects.RESISTANCE);
        if (notify) {
            Compat.overlay(player, Component.literal("You return to your body.").withStyle(ChatFormatting.GRAY));
        }
        // On quit the connection may already be gone, so the reset packet is only sent while one
        // exists.
        if (player.connection != null) {
            NetworkManager.sendToPlayer(player, new EchoViewPayload(-1));
        }
    }

    private static void tick(MinecraftServer server) {
        if (SESSIONS.isEmpty()) {
            return;
        }
        int now = server.getTickCount();
        // The loop iterates over a copy because end() and remove() change SESSIONS during
        // iteration.
        for (Map.Entry<UUID, Session> e : new HashMap<>(SESSIONS).entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            if (player == null) {
                SESSIONS.remove(e.getKey());
                continue;
            }
            Session s = e.getValue();
            Entity echo = player.level().getEntity(s.echo);
            boolean gone = !(echo instanceof EchoEntity) || !echo.isAlive() || !EchoManager.isEcho(echo);
            // The first 10 ticks ignore sneaking, so a sneak held while casting does not end the
            // view at once.
            if (!player.isAlive() || gone || now >= s.end || (player.isShiftKeyDown() && now - s.start > 10)) {
                end(player, true);
                continue;
            }
            // These 30-tick effects are refreshed every 10 ticks. After the view ends they lapse
            // within 30 ticks, even if the removal in end() is missed.
            if (now % 10 == 0) { // hold the body down; refreshed so it ends shortly after the view ends
                player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 9, false, false));
                player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 30, 4, false, false));
            }
            if (now % 40 == 0) {
                int left = (s.end - now) / 20;
                // This cast is safe because gone was false, which already proved the entity is an
                // EchoEntity.
                Compat.overlay(player, Component.literal("Eye of " + ((EchoEntity) echo).mobName() + " - H: orders, Sneak: return (" + left + "s)").withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
    }
}
