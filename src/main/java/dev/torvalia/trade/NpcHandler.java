package dev.torvalia.trade;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.EntityEvent;
import dev.torvalia.Torvalia;
import dev.torvalia.dungeon.DungeonRegistries;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;

/**
 * Server wiring for the two service NPCs: registers their trades, the Gate Shard drops, the removal
 * of old villager-based NPCs and the {@code /torvalia npc spawn} command.
 */
public final class NpcHandler {

    public static final String BROKER_TAG = "torvalia_broker";
    public static final String SCHOLAR_TAG = "torvalia_scholar";

    private NpcHandler() {
    }

    public static void init() {
        TradeItems.init();
        NpcTrades.init();

        // Enemies killed by a player inside the Dungeon may drop Gate Shards (the trade currency);
        // tough ones drop extra.
        EntityEvent.LIVING_DEATH.register((entity, source) -> {
            // Shards only drop for Enemy kills credited to a player inside the Dungeon dimension.
            // Deaths from the environment or in other dimensions drop nothing.
            if (entity instanceof Enemy && source.getEntity() instanceof ServerPlayer
                    && entity.level() instanceof ServerLevel level
                    && level.dimension().equals(DungeonRegistries.DUNGEON)) {
                // The chance is taken from TradeConfig, so 0.25 means about one drop in four
                // kills.
                if (entity.getRandom().nextDouble() < TradeConfig.shardDropChance) {
                    // Enemies with a max health of 50 or more drop 1 plus the boss bonus, for
                    // example 1 + 2 = 3. Others drop exactly 1.
                    int count = 1 + (entity.getMaxHealth() >= 50f ? TradeConfig.bossShardBonus : 0);
                    entity.spawnAtLocation(level, new ItemStack(TradeItems.GATE_SHARD.get(), count));
                }
            }
            return EventResult.pass();
        });

        // Only TorvaliaNpc instances are service NPCs; reject old tagged vanilla villagers when they load.
        EntityEvent.ADD.register((entity, level) -> {
            // interruptFalse stops the tagged plain villager from joining the world. TorvaliaNpc
            // also extends Villager, so it must be excluded explicitly or new NPCs would be
            // removed as well.
            if (!level.isClientSide() && entity instanceof Villager && !(entity instanceof TorvaliaNpc)
                    && (entity.entityTags().contains(BROKER_TAG) || entity.entityTags().contains(SCHOLAR_TAG))) {
                Torvalia.LOGGER.info("[npc] removed an old villager-based NPC");
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });

        // Admin command: /torvalia npc spawn <broker|scholar>.
        CommandRegistrationEvent.EVENT.register((dispatcher, registry, selection) -> {
            LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("torvalia");
            // Only gamemaster-level sources see and run the npc subtree.
            root.then(Commands.literal("npc").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.literal("spawn")
                            .then(Commands.literal("broker").executes(ctx -> spawn(ctx.getSource(), true)))
                            .then(Commands.literal("scholar").executes(ctx -> spawn(ctx.getSource(), false)))));
            dispatcher.register(root);
        });
    }

    /** Is this entity one of our NPCs? */
    public static boolean isNpc(Entity entity) {
        return entity instanceof TorvaliaNpc;
    }

    /**
     * Spawns a typed shop NPC. The {@code ADD} listener leaves it alone because it is a
     * {@link TorvaliaNpc}.
     */
    public static TorvaliaNpc spawnNpc(ServerLevel level, BlockPos pos, boolean broker) {
        // spawn may return null, for example when placement fails. Callers must handle a null
        // result.
        TorvaliaNpc npc = NpcEntities.NPC.get().spawn(level, pos, EntitySpawnReason.COMMAND);
        if (npc == null) return null;
        ResourceKey<VillagerProfession> prof = broker ? VillagerProfession.ARMORER : VillagerProfession.LIBRARIAN;
        // The profession only drives the look; the broker/scholar role comes from the tag and
        // custom name set below.
        npc.setVillagerData(npc.getVillagerData().withProfession(level.registryAccess(), prof).withLevel(2));
        npc.addTag(broker ? BROKER_TAG : SCHOLAR_TAG);
        npc.setCustomName(Component.translatable(broker ? "npc.torvalia.broker" : "npc.torvalia.scholar"));
        npc.setCustomNameVisible(true);
        return npc;
    }

    /** Spawns a service NPC at the command source's position and faces it toward the command user. */
    private static int spawn(CommandSourceStack source, boolean broker) {
        ServerLevel level = source.getLevel();
        BlockPos pos = BlockPos.containing(source.getPosition());
        TorvaliaNpc npc = spawnNpc(level, pos, broker);
        if (npc == null) {
            source.sendFailure(Component.literal("Could not spawn the NPC here."));
            return 0;
        }
        if (source.getEntity() != null) {
            // The head yaw is copied from the body so the NPC faces the user straight away.
            // Console sources have no entity and skip this.
            npc.lookAt(source.getEntity(), 360f, 360f);
            npc.setYHeadRot(npc.getYRot());
        }
        source.sendSuccess(() -> Component.literal("Spawned a " + (broker ? "Skill Broker" : "Scholar")), true);
        return 1;
    }

}
