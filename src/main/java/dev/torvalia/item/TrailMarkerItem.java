package dev.torvalia.item;

import dev.architectury.event.events.common.TickEvent;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.torvalia.Torvalia;
import dev.torvalia.compat.Compat;
import dev.torvalia.compat.MobTypes;
import dev.torvalia.dungeon.DungeonConfig;
import dev.torvalia.dungeon.DungeonRegistries;
import dev.torvalia.dungeon.DungeonStore;
import dev.torvalia.dungeon.Spire;
import dev.torvalia.registry.TorvaliaRegistries;
import dev.torvalia.sound.TorvaliaSounds;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Places a marker for the way back, inside the dungeon only.
 *
 * <p>A marker is an invisible, silent, invulnerable armor stand without
 * gravity, named with a bold "X" in the item's colour. Each player keeps at
 * most DungeonConfig.markerMax markers, the oldest going first; markers expire
 * after DungeonConfig.markerTicks, and a player's markers vanish once that
 * player is no longer on their floor.
 */
public final class TrailMarkerItem extends Item {

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create("torvalia", Registries.ITEM);

    /** The ordinary marker: plain orange. */
    public static final RegistrySupplier<Item> TRAIL_MARKER =
            marker("trail_marker", null);

    /** One marker per dye colour, named in that colour. */
    public static final Map<DyeColor, RegistrySupplier<Item>> DYED = new EnumMap<>(DyeColor.class);
    static {
        for (DyeColor dye : DyeColor.values()) {
            DYED.put(dye, marker("trail_marker_" + dye.getName(), dye));
        }
    }

    private static final String TAG = "torvalia_marker";
    /** The colour of the undyed marker. */
    private static final int PLAIN_COLOR = 0xFFAA00;
    /**
     * Owner UUID to that owner's stand UUIDs, oldest first; markerMax and clearLeftBehind both
     * rely on that order.
     */
    private static final Map<UUID, ArrayDeque<UUID>> PLACED = new HashMap<>();

    /** The colour of this marker's name. */
    private final int color;

    private TrailMarkerItem(Properties properties, int color) {
        super(properties);
        this.color = color;
    }

    private static RegistrySupplier<Item> marker(String id, DyeColor dye) {
        return ITEMS.register(id, () -> new TrailMarkerItem(new Item.Properties()
                .arch$tab(TorvaliaRegistries.MAIN_TAB)
                .stacksTo(64)
                .setId(ResourceKey.create(Registries.ITEM,
                        Identifier.fromNamespaceAndPath("torvalia", id))),
                dye == null ? PLAIN_COLOR : (dye.getTextColor() & 0xFFFFFF)));
    }

    public static void init() {
        ITEMS.register();
        TickEvent.SERVER_POST.register(server -> {
            ServerLevel dungeon = server.getLevel(DungeonRegistries.DUNGEON);
            if (dungeon == null) return;
            // Every half second, drop the markers their owners have left
            // behind; every five seconds, expire old markers near players.
            if (server.getTickCount() % 10 == 3) {
                clearLeftBehind(server, dungeon);
            }
            if (server.getTickCount() % 100 != 11) return;
            // Expiry is measured in overworld game time, the same clock use() wrote into the tag.
            long now = server.overworld().getGameTime();
            for (ServerPlayer p : dungeon.players()) {
                // Only markers within 96 blocks across and 48 up or down of some player are
                // checked, so far-off markers wait until a player comes near.
                for (ArmorStand stand : dungeon.getEntitiesOfClass(ArmorStand.class,
                        p.getBoundingBox().inflate(96, 48, 96),
                        s -> s.entityTags().contains(TAG))) {
                    // A marker with no expiry tag, or an unreadable one, reads as 0 and so is
                    // discarded at the first check.
                    if (expiry(stand) <= now) {
                        stand.discard();
                    }
                }
            }
        });
    }

    /** Makes the stand a marker without a hitbox; setMarker is not accessible, so it is called reflectively. */
    private static void markerOnly(ArmorStand stand) {
        try {
            Method m = ArmorStand.class.getDeclaredMethod("setMarker", boolean.class);
            m.setAccessible(true);
            m.invoke(stand, true);
        } catch (ReflectiveOperationException e) {
            // The stand still works, only with a hitbox.
            Torvalia.LOGGER.warn("Could not make a trail marker hitbox-free: {}", e.toString());
        }
    }

    /**
     * Discards every marker whose owner is offline, outside the dungeon or on
     * another floor, and forgets markers that no longer exist.
     */
    private static void clearLeftBehind(MinecraftServer server, ServerLevel dungeon) {
        int total = DungeonStore.get(server).totalFloors;
        var it = PLACED.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer owner = server.getPlayerList().getPlayer(e.getKey());
            // -1 = not in the dungeon at all: every mark goes.
            int here = (owner != null && owner.level().dimension().equals(DungeonRegistries.DUNGEON))
                    ? Spire.floorAt(owner.getX(), owner.getZ(), total) : -1;
            var marks = e.getValue().iterator();
            while (marks.hasNext()) {
                Entity mark = dungeon.getEntity(marks.next());
                if (mark == null || !mark.isAlive()) {
                    marks.remove();
                } else if (here <= 0 || Spire.floorAt(mark.getX(), mark.getZ(), total) != here) {
                    mark.discard();
                    marks.remove();
                }
            }
            // Owners whose markers are all gone are dropped from the map.
            if (e.getValue().isEmpty()) it.remove();
        }
    }

    /** The game time stored in the marker's expiry tag, or 0 if there is none. */
    private static long expiry(Entity stand) {
        for (String t : stand.entityTags()) {
            // Any tag of the form TAG_<number> counts; "torvalia_marker" alone does not match,
            // since the prefix has an underscore after it.
            if (t.startsWith(TAG + "_")) {
                try {
                    return Long.parseLong(t.substring(TAG.length() + 1));
                } catch (NumberFormatException ignored) {
                    return 0;
                }
            }
        }
        return 0;
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(level instanceof ServerLevel sl) || !(player instanceof ServerPlayer sp)
                || !level.dimension().equals(DungeonRegistries.DUNGEON)) {
            Compat.overlay(player, Component.literal("Trail markers only work inside the dungeon.")
                    .withStyle(ChatFormatting.GRAY));
            return InteractionResult.FAIL;
        }

        // COMMAND is the spawn reason the stand is created with; a null stand fails the use
        // without using up the item.
        ArmorStand stand = MobTypes.ARMOR_STAND.create(sl, EntitySpawnReason.COMMAND);
        if (stand == null) return InteractionResult.FAIL;
        long expires = sl.getServer().overworld().getGameTime() + DungeonConfig.markerTicks;
        // Placed just above the player's feet.
        stand.snapTo(sp.getX(), sp.getY() + 0.2, sp.getZ(), 0, 0);
        stand.addTag(TAG);
        // The expiry lives in a tag, so it stays with the entity and is read back by expiry().
        stand.addTag(TAG + "_" + expires);
        stand.setInvisible(true);
        stand.setNoGravity(true);
        Compat.setPermanentlyInvulnerable(stand, true);
        stand.setSilent(true);
        stand.setCustomNameVisible(true);
        stand.setCustomName(Component.literal("X")
                .withStyle(s -> s.withColor(color).withBold(true)));
        // Has to happen before addFreshEntity so the stand is added already without its hitbox.
        markerOnly(stand);
        sl.addFreshEntity(stand);
        sl.playSound(null, sp.blockPosition(),
                TorvaliaSounds.custom("item.trail_marker"), SoundSource.PLAYERS, 0.6f, 1.0f);

        ArrayDeque<UUID> mine = PLACED.computeIfAbsent(sp.getUUID(), k -> new ArrayDeque<>());
        mine.add(stand.getUUID());
        // Pushes out the oldest markers past the cap; the ones no longer loaded are only
        // forgotten, not discarded.
        while (mine.size() > DungeonConfig.markerMax) {
            Entity old = sl.getEntity(mine.poll());
            if (old != null) old.discard();
        }

        // Creative players keep the item.
        if (!player.getAbilities().instabuild) {
            ItemStack stack = player.getItemInHand(hand);
            stack.shrink(1);
        }
        return InteractionResult.SUCCESS;
    }
}
