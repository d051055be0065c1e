package dev.torvalia.item;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.torvalia.compat.Compat;
import dev.torvalia.registry.TorvaliaRegistries;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;

/**
 * A quiver that holds up to CAPACITY arrows.
 *
 * <p>Using the quiver packs the plain arrows in the inventory into it;
 * sneak-using it takes up to a stack back out.
 *
 * <p>While a bow or crossbow is held and the inventory has no arrows, the
 * quiver is swapped in its slot for a stack of loan arrows that carries the
 * rest of the quiver's arrows as a reserve. The loan is topped up from that
 * reserve as it runs low, and turned back into a quiver when the bow is put
 * away, the player dies or leaves, or the loan disappears.
 *
 * <p>Storage is a count in the stack's custom data, capped at CAPACITY; the
 * lore line shows it.
 */
public final class QuiverItem extends Item {

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create("torvalia", Registries.ITEM);

    public static final RegistrySupplier<Item> QUIVER =
            ITEMS.register("quiver", () -> new QuiverItem(new Item.Properties()
                    .arch$tab(TorvaliaRegistries.MAIN_TAB)
                    .stacksTo(1)
                    .setId(ResourceKey.create(Registries.ITEM,
                            Identifier.fromNamespaceAndPath("torvalia", "quiver")))));

    /**
     * Both setStored and restore clamp to this value, so a count above it is cut down, never
     * stored.
     */
    public static final int CAPACITY = 640;
    private static final String COUNT = "arrows";
    private static final String LOAN = "quiver_loan";
    private static final String RESERVE = "quiver_reserve";
    private static final String LOAN_ID = "quiver_loan_id";

    /** A quiver swapped out for loan arrows: the loan's id, its slot and the reserve it keeps. */
    private static final class Stash {
        final String id;
        int slot;
        int reserve;

        Stash(String id, int slot, int reserve) {
            this.id = id;
            this.slot = slot;
            this.reserve = reserve;
        }
    }

    /**
     * Keyed by player UUID. An entry means that player's quiver is out on loan; carriesQuiver
     * treats the entry as a carried quiver.
     */
    private static final Map<UUID, Stash> STASH = new HashMap<>();

    private QuiverItem(Properties properties) {
        super(properties);
    }

    public static void init() {
        ITEMS.register();
        TickEvent.SERVER_POST.register(QuiverItem::tick);
        PlayerEvent.PLAYER_QUIT.register(QuiverItem::restore);
        // Hand the quiver back before a player dies, so it is what gets dropped.
        EntityEvent.LIVING_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer player) restore(player);
            return EventResult.pass();
        });
        // After a respawn from death the old loan is gone with the old inventory, so the stash is
        // only dropped and no quiver is handed back. Leaving the End keeps the inventory, and the
        // stash with it.
        PlayerEvent.PLAYER_RESPAWN.register((player, conquered, reason) -> {
            if (!conquered) STASH.remove(player.getUUID());
        });
    }

    // ---------- count in the stack's data ----------

    public static int stored(ItemStack quiver) {
        CustomData data = quiver.get(DataComponents.CUSTOM_DATA);
        return data == null ? 0 : data.copyTag().getIntOr(COUNT, 0);
    }

    private static void setStored(ItemStack quiver, int count) {
        // Clamps to 0..CAPACITY; for example, 700 is stored as 640 and -5 as 0.
        int n = Math.max(0, Math.min(CAPACITY, count));
        CustomData.update(DataComponents.CUSTOM_DATA, quiver, tag -> tag.putInt(COUNT, n));
        quiver.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("Arrows: " + n + " / " + CAPACITY).withStyle(ChatFormatting.GRAY))));
    }

    private static ItemStack makeQuiver(int count) {
        ItemStack q = new ItemStack(QUIVER.get());
        setStored(q, count);
        return q;
    }

    private static boolean isLoan(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().getBooleanOr(LOAN, false);
    }

    private static int reserveOf(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? 0 : data.copyTag().getIntOr(RESERVE, 0);
    }

    private static void setReserve(ItemStack stack, int reserve) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(RESERVE, reserve));
    }

    /** An arrow stack that is not somebody's loan. */
    private static boolean plainArrow(ItemStack stack) {
        return stack.is(Items.ARROW) && !isLoan(stack);
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        ItemStack quiver = player.getItemInHand(hand);
        int have = stored(quiver);

        if (player.isShiftKeyDown()) {
            if (have <= 0) {
                Compat.overlay(player, Component.literal("The quiver is empty."));
                return InteractionResult.FAIL;
            }
            // At most one stack comes out per use; with 100 stored, 64 come out and 36 stay.
            int take = Math.min(64, have);
            ItemStack out = new ItemStack(Items.ARROW, take);
            // The count drops only once the arrows fit, so a full inventory loses nothing.
            if (!player.getInventory().add(out)) {
                Compat.overlay(player, Component.literal("Your inventory is full."));
                return InteractionResult.FAIL;
            }
            setStored(quiver, have - take);
            Compat.overlay(player, Component.literal("Took " + take + " arrows."));
            return InteractionResult.SUCCESS;
        }

        int room = CAPACITY - have;
        int moved = 0;
        Inventory inv = player.getInventory();
        // Loan arrows are skipped: packing them would swallow the loan.
        for (int i = 0; i < inv.getContainerSize() && room > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (!plainArrow(s)) continue;
            int n = Math.min(room, s.getCount());
            s.shrink(n);
            room -= n;
            moved += n;
        }
        if (moved == 0) {
            Compat.overlay(player, Component.literal(
                    room <= 0 ? "The quiver is full." : "No arrows to pack."));
            return InteractionResult.FAIL;
        }
        setStored(quiver, have + moved);
        Compat.overlay(player, Component.literal("Packed " + moved + " arrows."));
        return InteractionResult.SUCCESS;
    }

    /** True while the player has a quiver in the inventory or one swapped out for a loan. */
    public static boolean carriesQuiver(ServerPlayer p) {
        if (STASH.containsKey(p.getUUID())) return true;
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(QUIVER.get())) return true;
        }
        return false;
    }

    private static boolean holdingBow(ServerPlayer p) {
        return p.getMainHandItem().getItem() instanceof BowItem
                || p.getMainHandItem().getItem() instanceof CrossbowItem
                || p.getOffhandItem().getItem() instanceof BowItem
                || p.getOffhandItem().getItem() instanceof CrossbowItem;
    }

    // ---------- in-inventory loan ----------

    private static String loanId(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? "" : data.copyTag().getStringOr(LOAN_ID, "");
    }

    /**
     * Returns the slot of the first loan stack matching the stash, or -1.
     * Every other loan stack is turned into plain arrows.
     */
    private static int findLoan(Inventory inv, Stash st) {
        int found = -1;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(Items.ARROW) && isLoan(s)) {
                // Only the first stack whose id matches the stash counts as the loan; duplicates
                // and stale loans become plain arrows of the same count.
                if (st != null && found < 0 && st.id.equals(loanId(s))) {
                    found = i;
                } else {
                    inv.setItem(i, new ItemStack(Items.ARROW, s.getCount()));
                }
            }
        }
        return found;
    }

    /**
     * Turns the player's loan back into a quiver holding what is left of it.
     * If the loan is gone, a quiver with the stashed reserve goes back into its
     * old slot when that is free, else anywhere in the inventory, or is dropped
     * when the inventory is full.
     */
    private static void restore(ServerPlayer p) {
        Stash st = STASH.remove(p.getUUID());
        Inventory inv = p.getInventory();
        if (st == null) {
            // Without a stash every loan stack is stale, so passing null turns them all into plain
            // arrows.
            findLoan(inv, null);
            return;
        }
        int slot = findLoan(inv, st);
        if (slot >= 0) {
            ItemStack s = inv.getItem(slot);
            // What is left of the loan plus its reserve becomes the quiver count; for example, 10
            // arrows with 200 in reserve give a quiver of 210.
            inv.setItem(slot, makeQuiver(Math.min(CAPACITY, reserveOf(s) + s.getCount())));
        } else {
            ItemStack q = makeQuiver(st.reserve);
            // The old slot is reused only when it is in range and empty, so nothing there gets
            // overwritten.
            if (st.slot >= 0 && st.slot < inv.getContainerSize() && inv.getItem(st.slot).isEmpty()) {
                inv.setItem(st.slot, q);
            } else if (!inv.add(q)) {
                p.spawnAtLocation(p.level(), q);
            }
        }
    }

    /** The loan is on the player's cursor. */
    private static boolean carriesLoan(ServerPlayer p, Stash st) {
        ItemStack carried = p.containerMenu.getCarried();
        return carried.is(Items.ARROW) && isLoan(carried) && st.id.equals(loanId(carried));
    }

    private static void tick(MinecraftServer server) {
        // Runs on every 4th tick; lending and topping up act at most this often.
        if (server.getTickCount() % 4 != 0) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive()) continue;
            Inventory inv = p.getInventory();
            boolean holding = holdingBow(p);
            Stash st = STASH.get(p.getUUID());
            // Called even without a stash, which turns any stale loan stacks into plain arrows.
            int loanSlot = findLoan(inv, st);
            if (st != null) {
                // Wait while the loan is being moved on the cursor.
                if (loanSlot < 0 && carriesLoan(p, st)) continue;
                if (!holding) {
                    restore(p);
                    continue;
                }
                if (loanSlot >= 0) {
                    ItemStack s = inv.getItem(loanSlot);
                    int reserve = reserveOf(s);
                    // Top the loan back up from the reserve once it runs low.
                    if (s.getCount() < 24 && reserve > 0) {
                        // Fills the stack back up to 64 as far as the reserve allows; for example,
                        // 20 left with 30 in reserve gives 50 and a reserve of 0.
                        int add = Math.min(64 - s.getCount(), reserve);
                        s.grow(add);
                        reserve -= add;
                        setReserve(s, reserve);
                    }
                    // The stash follows the loan's slot and reserve, so a lost loan is restored
                    // with the latest reserve.
                    st.slot = loanSlot;
                    st.reserve = reserve;
                    continue;
                }
                // The loan is gone: hand the quiver back with the stashed reserve.
                restore(p);
                continue;
            }
            if (!holding) continue;

            // Lend arrows only when the inventory has none of its own.
            boolean hasArrows = false;
            int quiverSlot = -1;
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack s = inv.getItem(i);
                // Any arrow stack counts here, tipped ones included, because Items.ARROW is
                // checked and not plainArrow.
                if (s.is(Items.ARROW)) {
                    hasArrows = true;
                    break;
                }
                if (quiverSlot < 0 && s.is(QUIVER.get()) && stored(s) > 0) {
                    quiverSlot = i;
                }
            }
            // Not lending while arrows are on the cursor keeps a player from holding a loan and
            // own arrows at once.
            if (!hasArrows && quiverSlot >= 0 && !p.containerMenu.getCarried().is(Items.ARROW)) {
                int have = stored(inv.getItem(quiverSlot));
                int give = Math.min(64, have);
                // A fresh random id ties this loan to its stash, so a copied or left-over loan
                // stack never matches.
                String id = UUID.randomUUID().toString();
                ItemStack loan = new ItemStack(Items.ARROW, give);
                CustomData.update(DataComponents.CUSTOM_DATA, loan, tag -> {
                    tag.putBoolean(LOAN, true);
                    tag.putString(LOAN_ID, id);
                    // The reserve kept in the loan stack matches the one in the stash; for
                    // example, 150 stored give a loan of 64 with 86 in reserve.
                    tag.putInt(RESERVE, have - give);
                });
                loan.set(DataComponents.LORE, new ItemLore(List.of(
                        Component.literal("From your quiver").withStyle(ChatFormatting.GRAY))));
                // The quiver is replaced outright, so the arrows now exist only as the loan and
                // its reserve.
                inv.setItem(quiverSlot, loan);
                STASH.put(p.getUUID(), new Stash(id, quiverSlot, have - give));
            }
        }
    }
}
