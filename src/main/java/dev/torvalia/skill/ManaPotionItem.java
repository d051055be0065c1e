/*
 * Restores mana when the potion is used, on the server only: it checks that the reserve has room,
 * adds the larger of a fixed minimum and a fraction of max mana, and saves and syncs the new
 * value. After that it takes one potion from the stack (unless the player has infinite materials),
 * plays a sound and particles, and shows the amount actually gained.
 */
package dev.torvalia.skill;

import dev.torvalia.compat.Compat;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.sound.TorvaliaSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Mana Potion — a consumable that restores a chunk of mana, worth
 * {@link #FRACTION} of the player's maximum (so it keeps paying off as
 * the reserve grows), with a floor of {@link #MINIMUM}.
 */
public class ManaPotionItem extends Item {
    /** Fraction of max mana restored. */
    public static final double FRACTION = 0.6;
    /** Minimum restored, so early potions aren't worthless. */
    public static final int MINIMUM = 30;

    public ManaPotionItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player whoUsed, InteractionHand hand) {
        // The client gets SUCCESS with no effect. The ServerLevel pattern binding supplies
        // serverLevel for the sound and particles below.
        if (level.isClientSide() || !(whoUsed instanceof ServerPlayer player)
                || !(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }
        PlayerData data = PlayerDataStore.of(player);
        double max = ManaState.max(data);
        // A full reserve returns FAIL so the potion is not used up.
        if (ManaState.get(player) >= max) {
            Compat.overlay(player, Component.literal("Your mana is already full.")
                    .withStyle(ChatFormatting.GRAY));
            return InteractionResult.FAIL;
        }

        double before = ManaState.get(player);
        // For example, max 100 gives 60, and max 40 gives 24, which is raised to 30. ManaState.add
        // clamps the total to max.
        ManaState.add(player, Math.max(MINIMUM, max * FRACTION));
        // The mana field changed, so the player's data has to be saved.
        PlayerDataStore.markDirty(player);
        SkillHandler.sendMana(player, true);

        ItemStack stack = whoUsed.getItemInHand(hand);
        if (!whoUsed.hasInfiniteMaterials()) {
            stack.shrink(1);
        }
        serverLevel.playSound(null, player.blockPosition(),
                TorvaliaSounds.custom("item.mana_potion"), SoundSource.PLAYERS, 1.0F, 1.0F);
        serverLevel.sendParticles(ParticleTypes.ENCHANT, player.getX(), player.getY() + 1.2,
                player.getZ(), 20, 0.4, 0.6, 0.4, 0.4);
        // Shows the real gain after clamping. At 90 of 100 this reads "+10", not "+60".
        Compat.overlay(player, Component.literal("+"
                        + Math.round(ManaState.get(player) - before) + " mana")
                .withStyle(ChatFormatting.AQUA));
        return InteractionResult.SUCCESS;
    }
}
