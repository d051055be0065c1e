package dev.torvalia.compat;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.BlockEvent;
import dev.architectury.networking.NetworkManager;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.TeamColor;

/**
 * Compat: one spot to adjust when Minecraft/Architectury renames an API, so call sites elsewhere stay
 * version-clean.
 */
public final class Compat {
    private Compat() {}

    /** Push reaction for blocks that pistons must not move. */
    public static final PushReaction IMMOVABLE = PushReaction.BLOCK;

    // --- Style ---
    /** A style that runs a command on click and shows a hint on hover. */
    public static Style clickCommand(Style base, String command, String hint) {
        return base.withClickEvent(new ClickEvent.RunCommand(command))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(hint)));
    }

    // --- Player ---
    /** Show a message in the player's overlay (action bar). */
    public static void overlay(Player player, Component message) {
        player.sendOverlayMessage(message);
    }

    // --- Levels ---
    /** Is keep-inventory on? */
    public static boolean keepInventory(ServerLevel level) {
        return level.getGameRules().get(GameRules.KEEP_INVENTORY);
    }

    // --- Block entities ---
    /** Register a block entity type with its single block. */
    public static <T extends BlockEntity> BlockEntityType<T> blockEntityType(
            BlockEntityType.BlockEntitySupplier<? extends T> factory, Block block) {
        // The type is valid only for this one block; a block entity placed in any other block
        // fails validation.
        return new BlockEntityType<>(factory, Set.of(block));
    }

    // --- Particles ---
    /** A fixed-colour dust dot. */
    public static ParticleOptions dust(int rgb, float size) {
        return new DustParticleOptions(rgb, size);
    }

    /** A dust dot that blends from colour `from` to `to` over its life. */
    public static ParticleOptions fade(int from, int to, float size) {
        return new DustColorTransitionOptions(from, to, size);
    }

    // --- Client input ---
    /** One frame of the player's key state. */
    public record Input(boolean forward, boolean backward, boolean jump, boolean shift) {}

    /** From the newest client input, or idle when none has arrived yet. */
    public static Input input(ServerPlayer player) {
        var in = player.getLastClientInput();
        // A player who has sent no input yet reads as idle rather than as null, so callers never
        // null-check.
        return in == null ? new Input(false, false, false, false)
                : new Input(in.forward(), in.backward(), in.jump(), in.shift());
    }

    // --- Entities ---
    /** Move an entity in place, keeping its current yaw and pitch (rotation is relative with a zero offset). */
    public static void moveKeepingRotation(Entity entity, ServerLevel level, Vec3 pos) {
        // Relative.ROTATION makes the two zero angles offsets from the current yaw and pitch, so
        // the entity keeps facing where it was; the final false leaves the camera unset.
        entity.teleportTo(level, pos.x, pos.y, pos.z, Relative.ROTATION, 0.0F, 0.0F, false);
    }

    /** Send the player to the default spawn. */
    public static void teleportToDefaultSpawn(ServerPlayer player) {
        // DO_NOTHING runs no follow-up after the transition, such as a sound or message.
        player.teleport(TeleportTransition.createDefault(player, TeleportTransition.DO_NOTHING));
    }

    /** Schedule a save of the overworld's saved data. */
    public static void flushSavedData(MinecraftServer server) {
        // Only marks the data for saving; the write happens later, when the server next saves.
        server.overworld().getDataStorage().scheduleSave();
    }

    /** Swing an entity's arm. */
    public static void swing(LivingEntity entity, InteractionHand hand) {
        // This form swings locally without broadcasting; use the three-argument form to force the
        // swing out to other clients.
        swing(entity, hand, false);
    }

    public static void swing(LivingEntity entity, InteractionHand hand, boolean broadcast) {
        entity.swing(hand, broadcast);
    }

    /** Set the hurt-invulnerability window (ticks). */
    public static void setInvulnerableTime(Entity entity, int ticks) {
        // Only the hurt cool-down is changed; permanent invulnerability is a separate flag set
        // below.
        entity.invulnerableTime = ticks;
    }

    /** Total invulnerability. */
    public static void setPermanentlyInvulnerable(Entity entity, boolean value) {
        entity.setInvulnerable(value);
    }

    /** Whether the entity is permanently invulnerable. */
    public static boolean isPermanentlyInvulnerable(Entity entity) {
        return entity.isInvulnerable();
    }

    // --- Mob goals ---
    /** A mob's AI goal selector. */
    public static GoalSelector goals(Mob mob) {
        return mob.getGoalSelector();
    }

    // --- Blocks ---
    /** Vanilla coloured blocks, reached through their colour sets. */
    public static final Block RED_CARPET = Blocks.CARPET.red();
    public static final Block WHITE_CARPET = Blocks.CARPET.white();
    public static final Block PURPLE_CARPET = Blocks.CARPET.purple();
    public static final Block PURPLE_STAINED_GLASS = Blocks.STAINED_GLASS.purple();

    /** Set a scoreboard team's colour: gold, or dark purple otherwise. */
    public static void setTeamColor(PlayerTeam team, boolean gold) {
        // The colour is wrapped in Optional.of, so this always sets a colour and never clears it.
        team.setColor(Optional.of(gold ? TeamColor.GOLD : TeamColor.DARK_PURPLE));
    }

    // --- Architectury events / networking ---
    /** A handler for the block-break event. */
    @FunctionalInterface
    public interface BreakHandler {
        EventResult breakBlock(Level level, BlockPos pos, BlockState state, ServerPlayer player);
    }

    public static void onBlockBreak(BreakHandler handler) {
        // The method reference adapts BreakHandler to Architectury's own event interface, so
        // callers need not import it.
        BlockEvent.BREAK.register(handler::breakBlock);
    }

    /** Register a C2S (client->server) payload. */
    public static <T extends CustomPacketPayload> void registerC2S(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            NetworkManager.NetworkReceiver<T> receiver) {
        // Registration must happen during mod setup, before any such payload is sent.
        NetworkManager.registerC2S(type, codec, receiver);
    }

    /** Register an S2C (server->client) payload. See {@link #registerC2S}. */
    public static <T extends CustomPacketPayload> void registerS2C(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            NetworkManager.NetworkReceiver<T> receiver) {
        NetworkManager.registerS2C(type, codec, receiver);
    }
}
