package dev.torvalia.echo;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;
import dev.architectury.utils.EnvExecutor;
import dev.torvalia.Torvalia;
import dev.torvalia.compat.Compat;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.data.Progression;
import dev.torvalia.data.Stat;
import dev.torvalia.dungeon.DungeonRegistries;
import dev.torvalia.dungeon.DungeonStore;
import dev.torvalia.dungeon.GateBlock;
import dev.torvalia.dungeon.GateExitBlock;
import dev.torvalia.dungeon.Spire;
import dev.torvalia.skill.ManaState;
import dev.torvalia.skill.SkillHandler;
import dev.torvalia.skill.fx.SummonerFx;
import dev.torvalia.trade.TorvaliaNpc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * Server-side lifecycle of summoned echoes, plus per-player roster helpers.
 *
 * <p>{@link #summonAll(ServerPlayer)} spawns an echo for each roster entry within the slot count,
 * spending mana; {@link #dismissAll(ServerPlayer, boolean)} removes them. Each echo is a {@link Mob}
 * tagged {@value #TAG} and tracked in {@link #ACTIVE} by UUID. A tagged entity that is not tracked is
 * refused when it is added to a level. A hit that would kill an echo is cancelled and the echo is
 * removed instead.
 */
public final class EchoManager {

    /** Entity tag marking every summoned echo. */
    public static final String TAG = "torvalia_echo";

    /** Scoreboard team name for unselected echoes; selected ones use it with a "_sel" suffix. */
    private static final String TEAM = "torvalia_echo";

    /** Class id of the Summoner. */
    public static final String SUMMONER = "summoner";

    /** Mob types that will not be bound as echoes. */
    private static final Set<String> BLOCKED = Set.of("wither", "ender_dragon");

    /** Echo UUID → its live state. */
    private static final Map<UUID, Info> ACTIVE = new HashMap<>();

    /** Slot of short-lived spectral echoes, which are not tied to a roster entry. */
    static final int TEMP_SLOT = -1;

    /** Roster slots of the echoes that were out when their owner died; they are re-summoned on respawn. */
    private static final Map<UUID, List<Integer>> DIED_WITH = new HashMap<>();

    /** A tracked gate: its dimension and position, plus the label and by-line shown in the roster. */
    public record Found(ResourceKey<Level> dim, BlockPos pos, String label, String by) {}
    /** Gates each player has found. */
    private static final Map<UUID, List<Found>> FOUND = new HashMap<>();
    /** Which tracked gate is selected for an owner. */
    private static final Map<UUID, Found> SELECTED = new HashMap<>();
    /** Explicit rally point: send echoes here instead of following the owner. */
    private static final Map<UUID, Found> RALLY = new HashMap<>();
    /** An owner's selected echo, by roster slot: it joins the selected team. */
    private static final Map<UUID, Integer> SELECTED_SLOT = new HashMap<>();
    /** Per-echo order override by slot, from the radial wheel. Absent = follow the group order. */
    private static final Map<UUID, Map<Integer, Integer>> PERSONAL = new HashMap<>();

    private static final double SELECT_RANGE = 8.0;
    private static final String[] ORDER_NAMES = {"Guard", "Attack", "Seek", "Guide"};

    private EchoManager() {}

    /** Registers the event hooks and the echo subsystems; the client side also sets up EchoClient. */
    public static void init() {
        // Tagged entities that are not tracked (e.g. loaded from disk) are refused.
        EntityEvent.ADD.register((entity, level) -> {
            // Runs only on the server. A tagged echo loaded from disk after a restart is not in
            // ACTIVE, so it is vetoed here and never comes back as an ownerless copy. The veto
            // also covers a live echo until spawnEntry has put it into ACTIVE.
            if (!level.isClientSide() && entity.entityTags().contains(TAG) && !ACTIVE.containsKey(entity.getUUID())) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
        EntityEvent.LIVING_HURT.register(EchoManager::onHurt);
        EntityEvent.LIVING_DEATH.register(EchoManager::onDeath);

        // Drive follow/teleport.
        TickEvent.SERVER_POST.register(server -> tick(server.getTickCount(), server));

        // Echoes must not outlive their owner's session, and neither should gate selections.
        PlayerEvent.PLAYER_QUIT.register(player -> {
            dismissAll(player, false);
            FOUND.remove(player.getUUID());
            RALLY.remove(player.getUUID());
            SELECTED.remove(player.getUUID());
        });

        // Echoes that were out when their owner died come back on respawn.
        PlayerEvent.PLAYER_RESPAWN.register((player, end, reason) -> {
            // This clears any echoes still tracked for the player before the remembered slots are
            // spawned, so no slot ends up out twice.
            dismissAll(player, false);
            // The list is removed as it is read, so the slots are re-summoned at most once per
            // death. A slot that has fallen out of the roster or past the slot count since the
            // death is skipped.
            List<Integer> slots = DIED_WITH.remove(player.getUUID());
            if (slots != null) {
                PlayerData data = PlayerDataStore.of(player);
                for (int slot : slots) {
                    if (slot < data.echo.entries.size() && slot < slots(data)) {
                        spawn(player, data, slot);
                    }
                }
            }
        });

        EchoNetwork.init();
        EchoView.init();
        EchoCommands.init();
        EnvExecutor.runInEnv(Env.CLIENT, () -> EchoClient::init);
    }

    /** The tracked-echo record for a mob, or null if it is not one of ours. */
    public static Info info(Entity entity) {
        return ACTIVE.get(entity.getUUID());
    }

    public static boolean isEcho(Entity entity) {
        return ACTIVE.containsKey(entity.getUUID());
    }

    /** The order of the group that the echo in this roster slot belongs to. */
    public static int modeOf(ServerPlayer owner, int slot) {
        EchoRoster roster = PlayerDataStore.of(owner).echo;
        if (slot < 0 || slot >= roster.entries.size()) return 0;
        // The group index is clamped to 0–3, so an out-of-range stored group reads the nearest
        // valid mode and does not throw.
        return roster.groupModes[Math.max(0, Math.min(3, roster.entries.get(slot).group()))];
    }

    /**
     * The effective order for one echo: an override from {@link EchoView} wins, then a personal
     * order set through the wheel, then the echo's roster-group order.
     */
    public static int effectiveMode(ServerPlayer owner, UUID echoId, int slot) {
        int override = EchoView.orderFor(echoId);
        if (override >= 0) return override;
        int personal = personalOrder(owner, slot);
        return personal >= 0 ? personal : modeOf(owner, slot);
    }

    /** Set one group's order (group < 0 = all four). */
    public static void setGroupMode(ServerPlayer owner, int group, int mode) {
        EchoRoster roster = PlayerDataStore.of(owner).echo;
        // Modes are clamped to 0–3 here. Hold (5) is only reachable through a personal order.
        int m = Math.max(0, Math.min(3, mode));
        for (int g = 0; g < 4; g++) {
            if (group < 0 || group == g) roster.groupModes[g] = m;
        }
        PlayerDataStore.markDirty(owner);
    }

    /** Move one roster echo to a group. */
    public static void setEchoGroup(ServerPlayer owner, int slot, int group) {
        List<EchoRoster.Entry> entries = PlayerDataStore.of(owner).echo.entries;
        if (slot >= 0 && slot < entries.size()) {
            entries.set(slot, entries.get(slot).withGroup(group));
            PlayerDataStore.markDirty(owner);
        }
    }

    /** Deal the entire roster round-robin across the four groups. */
    public static void evenSplit(ServerPlayer owner) {
        List<EchoRoster.Entry> entries = PlayerDataStore.of(owner).echo.entries;
        for (int i = 0; i < entries.size(); i++) {
            entries.set(i, entries.get(i).withGroup(i % 4));
        }
        PlayerDataStore.markDirty(owner);
    }

    /** Every echo to one group. */
    public static void allToGroup(ServerPlayer owner, int group) {
        List<EchoRoster.Entry> entries = PlayerDataStore.of(owner).echo.entries;
        for (int i = 0; i < entries.size(); i++) {
            entries.set(i, entries.get(i).withGroup(group));
        }
        PlayerDataStore.markDirty(owner);
    }

    /** Group the roster by mob type, types taking groups in order of first appearance (wrapping at four). */
    public static void groupByType(ServerPlayer owner) {
        List<EchoRoster.Entry> entries = PlayerDataStore.of(owner).echo.entries;
        List<String> types = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            String t = entries.get(i).type();
            if (!types.contains(t)) types.add(t);
            // Each type gets the index of its first appearance, wrapped at four. For example,
            // types A, B, C, D, E map to groups 0, 1, 2, 3, 0.
            entries.set(i, entries.get(i).withGroup(types.indexOf(t) % 4));
        }
        PlayerDataStore.markDirty(owner);
    }

    static void setRally(ServerPlayer owner, Found gate) {
        RALLY.put(owner.getUUID(), gate);
    }

    /**
     * The rally gate's position for this echo, or null if there is none, it is in another dimension,
     * it is gone, or (in the dungeon) it is on another floor than the echo.
     */
    static BlockPos rallyPoint(ServerPlayer owner, EchoEntity e) {
        Found f = RALLY.get(owner.getUUID());
        // A rally in another dimension returns null but keeps the entry. Only a gate that is no
        // longer among the found gates clears the rally.
        if (f == null || !f.dim().equals(e.level().dimension())) return null;
        if (!foundGates(owner).contains(f)) {
            RALLY.remove(owner.getUUID());
            return null;
        }
        if (e.level().dimension().equals(DungeonRegistries.DUNGEON)) {
            MinecraftServer server = e.level().getServer();
            // The floor test compares the gate's block centre with the echo's position against the
            // same tower height. Differing floors return null, so the echo falls back to
            // following.
            int total = DungeonStore.get(server).ensureTower(server);
            if (Spire.floorAt(f.pos().getX() + 0.5, f.pos().getZ() + 0.5, total)
                    != Spire.floorAt(e.getX(), e.getZ(), total)) {
                return null;
            }
        }
        return f.pos();
    }

    /** Track a gate for this owner unless it is already known; the first one becomes the selection. */
    public static void addFound(ServerPlayer owner, Found gate) {
        List<Found> list = FOUND.computeIfAbsent(owner.getUUID(), id -> new ArrayList<>());
        boolean known = list.stream().anyMatch(f -> f.dim().equals(gate.dim()) && f.pos().equals(gate.pos()));
        if (!known) {
            list.add(gate);
            if (!SELECTED.containsKey(owner.getUUID())) SELECTED.put(owner.getUUID(), gate);
        }
    }

    /** The owner's tracked gates, pruned of the ones that are gone. */
    public static List<Found> foundGates(ServerPlayer owner) {
        List<Found> list = FOUND.getOrDefault(owner.getUUID(), List.of());
        // Drop entries whose block is plainly gone. An unloaded chunk keeps its entry: otherwise
        // a gate forgets itself whenever everyone steps far enough away.
        List<Found> alive = new ArrayList<>();
        for (Found f : list) {
            ServerLevel level = owner.level().getServer().getLevel(f.dim());
            // An unloaded chunk counts as alive. A dimension the server no longer has drops the
            // entry.
            if (level != null && (!level.hasChunkAt(f.pos())
                    || level.getBlockState(f.pos()).getBlock() instanceof GateBlock
                    || level.getBlockState(f.pos()).getBlock() instanceof GateExitBlock)) {
                alive.add(f);
            }
        }
        // The stored list is a copy, so callers that change the returned list do not change what
        // is stored.
        FOUND.put(owner.getUUID(), new ArrayList<>(alive));
        return alive;
    }

    /** The tracked gate the owner has chosen, or the first one. Pruned list stays consistent. */
    public static Found selectedGate(ServerPlayer owner) {
        Found sel = SELECTED.get(owner.getUUID());
        List<Found> alive = foundGates(owner);
        // A selection that was pruned away falls back to the first surviving gate, or is cleared
        // when none are left.
        if (sel == null || !alive.contains(sel)) {
            sel = alive.isEmpty() ? null : alive.get(0);
            if (sel == null) SELECTED.remove(owner.getUUID());
            else SELECTED.put(owner.getUUID(), sel);
        }
        return sel;
    }

    /** Select a tracked gate by its index in the pruned list. */
    public static void selectGate(ServerPlayer owner, int index) {
        List<Found> alive = foundGates(owner);
        // The index refers to the pruned list, matching the order of the gate rows that sendRoster
        // sends.
        if (index >= 0 && index < alive.size()) SELECTED.put(owner.getUUID(), alive.get(index));
    }

    public static void sendRoster(ServerPlayer owner, boolean open) {
        PlayerData data = PlayerDataStore.of(owner);
        List<EchoRosterPayload.Row> rows = new ArrayList<>();
        for (int i = 0; i < data.echo.entries.size(); i++) {
            EchoRoster.Entry en = data.echo.entries.get(i);
            // -99 is a sentinel that never equals a roster index, so it means no echo is selected.
            rows.add(new EchoRosterPayload.Row(en.name(), en.type(), en.group(), isActive(owner.getUUID(), i),
                    i < slots(data), SELECTED_SLOT.getOrDefault(owner.getUUID(), -99) == i,
                    personalOrder(owner, i)));
        }
        List<Integer> modes = new ArrayList<>();
        for (int m : data.echo.groupModes) modes.add(m);
        Found selected = selectedGate(owner);
        List<EchoRosterPayload.GateRow> gates = new ArrayList<>();
        for (Found f : foundGates(owner)) {
            int dist = f.dim().equals(owner.level().dimension())
                    ? (int) Math.sqrt(owner.distanceToSqr(f.pos().getX() + 0.5, f.pos().getY(), f.pos().getZ() + 0.5))
                    : -1;
            gates.add(new EchoRosterPayload.GateRow(f.label(), f.by(), dist, f.equals(selected)));
        }
        NetworkManager.sendToPlayer(owner, new EchoRosterPayload(open, isSummoner(data), rows, modes, gates,
                EchoView.viewingName(owner)));
    }

    public static boolean isSummoner(PlayerData data) {
        return SUMMONER.equals(data.classId);
    }

    public static int slots(PlayerData data) {
        return EchoConfig.slots(data.get(Stat.INTELLECT), data.echo.bonusSlots);
    }

    /** How many of this owner's echoes are currently on the field. */
    public static int activeCount(UUID owner) {
        int n = 0;
        for (Info i : ACTIVE.values()) {
            if (i.owner.equals(owner)) n++;
        }
        return n;
    }

    /** This owner's living echoes right now, for the command paths. */
    static List<EchoEntity> echoesOf(ServerPlayer owner) {
        List<EchoEntity> out = new ArrayList<>();
        for (Map.Entry<UUID, Info> en : ACTIVE.entrySet()) {
            if (en.getValue().owner.equals(owner.getUUID())
                    && owner.level() instanceof ServerLevel level
                    && level.getEntity(en.getKey()) instanceof EchoEntity echo && echo.isAlive()) {
                out.add(echo);
            }
        }
        return out;
    }

    private static boolean isActive(UUID owner, int slot) {
        for (Info i : ACTIVE.values()) {
            if (i.owner.equals(owner) && i.slot == slot) return true;
        }
        return false;
    }

    /** Whether a mob may become an echo. */
    public static boolean eligible(LivingEntity entity) {
        // Entities tagged as echoes are excluded even when untracked, so one echo can never be
        // bound as another.
        if (!(entity instanceof Mob) || entity instanceof EchoEntity || entity instanceof TorvaliaNpc
                || isEcho(entity) || entity.entityTags().contains(TAG)) {
            return false;
        }
        Identifier key = EntityType.getKey(entity.getType());
        // A null key is not eligible. The block list is matched on the path only, so the ids are
        // blocked under any namespace.
        return key != null && !BLOCKED.contains(key.getPath());
    }

    /**
     * Something died. A dying owner's echoes are dismissed and remembered for the respawn; a
     * player's kill may leave a soul body; a monster killed by an echo gives the echo's owner a
     * little XP, a fraction of the mob's max health.
     */
    private static EventResult onDeath(LivingEntity victim, DamageSource source) {
        if (victim.level().isClientSide()) return EventResult.pass();

        // A dying owner's echoes are dismissed and remembered for the respawn.
        if (victim instanceof ServerPlayer dead) {
            List<Integer> slots = new ArrayList<>();
            for (Info i : ACTIVE.values()) {
                // Spectral echoes use TEMP_SLOT (-1) and are not remembered. Only roster echoes
                // come back on respawn.
                if (i.owner.equals(dead.getUUID()) && i.slot >= 0) slots.add(i.slot);
            }
            // The map is only written when at least one roster echo was out. A death with none out
            // leaves any earlier list untouched.
            if (!slots.isEmpty()) DIED_WITH.put(dead.getUUID(), slots);
            // This runs after the slots are collected, because dismissAll empties the ACTIVE
            // entries that the loop reads.
            dismissAll(dead, false);
            return EventResult.pass();
        }

        Entity killer = source.getEntity();

        // A player's killing blow may leave the mob as a soul body that can become their echo.
        if (killer instanceof ServerPlayer player) {
            leaveBody(player, victim);
            return EventResult.pass();
        }

        // An echo killed a monster: credit modest XP to its owner.
        if (killer == null || !(victim instanceof Enemy) || isEcho(victim)) return EventResult.pass();

        Info info = ACTIVE.get(killer.getUUID());
        if (info == null || !(killer.level() instanceof ServerLevel level)) return EventResult.pass();

        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(info.owner);
        if (owner == null) return EventResult.pass();

        // The XP is half the victim's max health times the configured fraction, truncated, with a
        // floor of 1. For example, max health 20 with a fraction of 0.25 gives (int)(10 × 0.25) =
        // 2. Max health 2 with the same fraction gives 0, which is raised to 1.
        Progression.giveXp(owner, Math.max(1, (int) (victim.getMaxHealth() / 2.0F
                * EchoConfig.echoXpFraction)));
        return EventResult.pass();
    }

    /**
     * Leave the body of a mob whose killing blow came from this player. Only a Summoner can bind
     * souls, the mob has to be a kind they could have bound, and the bind chance has to roll.
     */
    private static void leaveBody(ServerPlayer player, LivingEntity victim) {
        PlayerData data = PlayerDataStore.of(player);
        if (!isSummoner(data) || !eligible(victim) || !(victim.level() instanceof ServerLevel level)) return;
        if (player.getRandom().nextDouble() * 100 >= EchoConfig.chancePercent(data.get(Stat.INTELLECT), data.level)) return;
        EchoCorpse body = EchoEntities.CORPSE.get().create(level, EntitySpawnReason.MOB_SUMMONED);
        if (body == null) return;
        Identifier key = EntityType.getKey(victim.getType());
        String name = victim.getType().getDescription().getString();
        body.configure(key.toString(), victim, 1.0, 1.0);
        body.setNoGravity(false);
        body.setOwner(player.getUUID(), name);
        body.setCustomName(Component.literal("Soul of " + name));
        body.setCustomNameVisible(true);
        body.setGlowingTag(true);
        // Place the body where the mob fell, facing its way.
        body.snapTo(victim.getX(), victim.getY(), victim.getZ(), victim.getYRot(), 0f);
        if (level.addFreshEntity(body)) {
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, victim.getX(),
                    victim.getY() + victim.getBbHeight() / 2f, victim.getZ(), 25, 0.4, 0.6, 0.4, 0.05);
            Compat.overlay(player, Component.literal("The " + name + " leaves a soul body. "
                    + "Right-click it to bind it as an echo.").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Bind a soul body the owner just picked, choosing which echo group it joins. */
    public static void bindCorpse(ServerPlayer player, int entityId, int group) {
        // The body must be alive, belong to the player, and be within 10 blocks (100 squared).
        if (!(player.level().getEntity(entityId) instanceof EchoCorpse body) || !body.isAlive()
                || !player.getUUID().equals(body.owner()) || body.distanceToSqr(player) > 100.0) return;
        PlayerData data = PlayerDataStore.of(player);
        if (!isSummoner(data)) return;
        // Roster size is capped at the slot count here. A roster can still hold more entries than
        // there are slots if the slot count later drops.
        if (data.echo.entries.size() >= slots(data)) {
            tell(player, Component.literal("No free echo slot. Use an Echo Shard or release an echo.")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        int g = Math.max(0, Math.min(3, group));
        data.echo.entries.add(new EchoRoster.Entry(body.mobType(), body.bodyName(), g));
        PlayerDataStore.markDirty(player);
        if (body.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, body.getX(), body.getY() + 0.8, body.getZ(), 30,
                    0.3, 0.5, 0.3, 0.2);
        }
        // The body is discarded only after the entry has been added, so its name is read below
        // after discard.
        body.discard();
        tell(player, Component.translatable("torvalia.echo.bound", body.bodyName())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        sendRoster(player, false);
    }

    /**
     * Something is hurt. Echoes never hurt players or other echoes, and players never hurt echoes.
     * An echo cannot be hurt before its invulnerability runs out, and a hit that would kill it is
     * cancelled and the echo removed instead.
     */
    private static EventResult onHurt(LivingEntity victim, DamageSource source, float amount) {
        if (victim.level().isClientSide()) return EventResult.pass();
        Entity attacker = source.getEntity();
        boolean attackerEcho = attacker != null && isEcho(attacker);
        // The echo-on-player and echo-on-echo checks come before the isEcho(victim) early return.
        // That way they also protect players, who are never echoes.
        if (attackerEcho && (victim instanceof Player || isEcho(victim))) {
            return EventResult.interruptFalse(); // echoes never hurt players or other echoes
        }
        if (!isEcho(victim)) return EventResult.pass();
        // No damage until the echo's invulnerability window has passed.
        if (victim instanceof EchoEntity echo && victim.level().getGameTime() < echo.invulnUntil) {
            return EventResult.interruptFalse();
        }
        if (attacker instanceof Player) return EventResult.interruptFalse(); // players never hurt echoes
        // Absorption counts toward the health pool, so a hit the absorption hearts would soak does
        // not count as lethal.
        float hp = victim.getHealth() + victim.getAbsorptionAmount();
        // A killing hit is cancelled and the echo is removed. The vanilla death never happens, so
        // onDeath is never reached for an echo and leaves no drops.
        if (amount >= hp) {
            // The cast holds because every tracked echo is spawned as an EchoEntity, which is a
            // Mob.
            defeat((Mob) victim);
            return EventResult.interruptFalse();
        }
        return EventResult.pass();
    }

    /** The echo falls: release effect, remove, and tell the owner. */
    private static void defeat(Mob mob) {
        Info info = ACTIVE.get(mob.getUUID());
        if (mob.level() instanceof ServerLevel level) {
            SummonerFx.released(level, mob.position());
            if (info != null) {
                ServerPlayer owner = level.getServer().getPlayerList().getPlayer(info.owner);
                if (owner != null) {
                    owner.sendSystemMessage(Component.translatable("torvalia.echo.fallen", ((EchoEntity) mob).mobName())
                            .withStyle(ChatFormatting.GRAY));
                }
            }
        }
        remove(mob);
    }

    private static void remove(Mob mob) {
        ACTIVE.remove(mob.getUUID());
        if (mob.level() instanceof ServerLevel level) {
            // The team entry is keyed by scoreboard name and would stay behind after discard, so
            // it is cleared here first.
            level.getScoreboard().removePlayerFromTeam(mob.getScoreboardName());
        }
        mob.discard();
    }

    /** Toggle-key handler: recall every echo if any is out, otherwise summon. */
    public static void toggle(ServerPlayer player) {
        Torvalia.LOGGER.info("[echo] toggle received from {} (active echoes: {})",
                player.getName().getString(), activeCount(player.getUUID()));
        if (activeCount(player.getUUID()) > 0) {
            dismissAll(player, true);
        } else {
            summonAll(player);
        }
    }

    /** Message to the player, mirrored to the overlay so it is unmissable. */
    private static void tell(ServerPlayer player, Component message) {
        player.sendSystemMessage(message);
        Compat.overlay(player, message);
    }

    /** A translatable with a literal English fallback, so a missing lang key can never show raw. */
    private static Component msg(String key, String fallback, Object... args) {
        return Component.translatableWithFallback(key, fallback, args);
    }

    /**
     * Summon every roster entry within the slot count that is not already out, spawning each in turn
     * until either the mana dries up or there are no slots left. A failed spawn refunds the mana and
     * moves on to the next entry.
     *
     * @return how many echoes were actually summoned.
     */
    public static int summonAll(ServerPlayer player) {
        String who = player.getName().getString();
        PlayerData data = PlayerDataStore.of(player);
        if (!isSummoner(data)) {
            Torvalia.LOGGER.info("[echo] summon for {} refused: class is '{}'", who, data.classId);
            return 0;
        }
        if (data.echo.entries.isEmpty()) {
            Torvalia.LOGGER.info("[echo] summon for {} refused: empty roster", who);
            tell(player, msg("torvalia.echo.none",
                    "No echoes in your roster yet. Defeat monsters as a Summoner to bind them."));
            return 0;
        }
        int slotCount = slots(data);
        int summoned = 0;
        boolean anyPending = false;
        // Only entries below both the roster size and the slot count are summoned. Extra roster
        // entries beyond the slots stay unsummoned.
        for (int slot = 0; slot < data.echo.entries.size() && slot < slotCount; slot++) {
            if (isActive(player.getUUID(), slot)) continue;
            anyPending = true;
            // Mana is spent before the spawn. If the spawn fails, the cost is refunded below, so a
            // failed echo costs nothing.
            if (!ManaState.spend(player, EchoConfig.summonMana)) {
                Torvalia.LOGGER.info("[echo] summon for {} stopped: not enough mana (need {})",
                        who, EchoConfig.summonMana);
                tell(player, msg("torvalia.echo.no_mana", "Not enough mana (need %s)", EchoConfig.summonMana));
                // The loop stops at the first unaffordable echo. Later entries are not tried even
                // if they would also fail.
                break;
            }
            String name = data.echo.entries.get(slot).name();
            Mob mob;
            try {
                mob = spawn(player, data, slot);
            } catch (RuntimeException e) {
                Torvalia.LOGGER.error("[echo] exception while summoning {} for {}", name, who, e);
                mob = null;
            }
            if (mob != null) summoned++;
            else {
                ManaState.add(player, EchoConfig.summonMana);
                tell(player, msg("torvalia.echo.spawn_failed", "Could not spawn %s", name));
            }
        }
        // anyPending stays false only when every slot in range is already out. A mana shortfall
        // still counts as pending, so this message does not show then.
        if (!anyPending) {
            tell(player, msg("torvalia.echo.all_out", "All your echoes are already out."));
        }
        SkillHandler.sendMana(player, true);
        PlayerDataStore.markDirty(player);
        Torvalia.LOGGER.info("[echo] summoned {} echo(es) for {} (roster {}, slots {})",
                summoned, who, data.echo.entries.size(), slotCount);
        if (summoned > 0) {
            Compat.overlay(player, msg("torvalia.echo.summoned", "Summoned %s echo(es)", summoned));
        }
        return summoned;
    }

    /**
     * Debug report: explain why {@link #summonAll} would or would not fire, adding a test Zombie to
     * an empty roster first so the rest of the path can be exercised immediately. Returns the report
     * rather than printing it, so the caller routes it.
     */
    static Component debug(ServerPlayer player) {
        PlayerData data = PlayerDataStore.of(player);
        StringBuilder sb = new StringBuilder();
        sb.append("class=").append(data.classId.isEmpty() ? "(none)" : data.classId)
                .append(" roster=").append(data.echo.entries.size())
                .append(" slots=").append(slots(data))
                .append(" mana=").append((int) ManaState.get(player)).append("/").append(ManaState.max(data))
                .append(" cost=").append(EchoConfig.summonMana);
        if (!isSummoner(data)) {
            return Component.literal(sb + " -> not a Summoner; nothing run.");
        }
        if (data.echo.entries.isEmpty()) {
            // This mutates the real roster and marks it for saving, so the test Zombie stays after
            // the debug run.
            data.echo.entries.add(new EchoRoster.Entry("minecraft:zombie", "Zombie"));
            PlayerDataStore.markDirty(player);
            sb.append(" (roster was empty: added a test Zombie)");
        }
        // Echoes already out are dismissed first, so summonAll tries every slot in range and the
        // report shows a full summon.
        dismissAll(player, false);
        int n = summonAll(player);
        sb.append(" -> summoned ").append(n).append(", active now ").append(activeCount(player.getUUID()));
        return Component.literal(sb.toString());
    }

    /** Remove every echo currently owned by this player. */
    public static void dismissAll(ServerPlayer player, boolean message) {
        List<UUID> ids = new ArrayList<>();
        for (Map.Entry<UUID, Info> e : ACTIVE.entrySet()) {
            // The IDs are collected before anything is removed, because remove() changes ACTIVE
            // and would break iteration over its entry set.
            if (e.getValue().owner.equals(player.getUUID())) ids.add(e.getKey());
        }
        int count = 0;
        for (UUID id : ids) {
            Entity entity = findAnywhere(player.level().getServer(), id);
            if (entity instanceof Mob mob) {
                // The recall effect plays only for a living owner in the same level.
                if (mob.level() instanceof ServerLevel level && player.isAlive() && player.level() == level) {
                    SummonerFx.recalled(level, mob.position(), player);
                }
                remove(mob);
                count++;
            }
            // The entry is dropped even when the entity is not found in any level, such as an
            // unloaded chunk, so the slot frees up either way.
            ACTIVE.remove(id);
        }
        if (message && count > 0) {
            Compat.overlay(player, Component.translatable("torvalia.echo.dismissed", count));
        }
    }

    /**
     * Permanently remove a roster entry, dismissing all of the player's live echoes first.
     * Returns true if an entry was removed.
     */
    public static boolean release(ServerPlayer player, int index) {
        PlayerData data = PlayerDataStore.of(player);
        if (index < 0 || index >= data.echo.entries.size()) return false;
        // Every live echo is dismissed, not just this slot. Removing an entry shifts the slot
        // numbers of every later entry, so tracked slots, the selection and personal orders would
        // point at the wrong echo.
        dismissAll(player, false);
        SELECTED_SLOT.remove(player.getUUID());
        // Personal orders and the selected slot are keyed by roster index, and the removal shifts
        // those indexes. They are dropped rather than remapped.
        PERSONAL.remove(player.getUUID());
        data.echo.entries.remove(index);
        PlayerDataStore.markDirty(player);
        return true;
    }

    // ---- internals ---------------------------------------------------------------------------

    private static Mob spawn(ServerPlayer owner, PlayerData data, int slot) {
        return spawnEntry(owner, data, data.echo.entries.get(slot), slot, 0);
    }

    /** Spawn every roster entry within the slot count as a short-lived spectral echo. */
    static int spawnLegion(ServerPlayer owner, PlayerData data, int lifetimeTicks) {
        int n = 0;
        for (int i = 0; i < data.echo.entries.size() && i < slots(data); i++) {
            if (spawnEntry(owner, data, data.echo.entries.get(i), TEMP_SLOT, lifetimeTicks) != null) n++;
        }
        return n;
    }

    /** Remove an echo in a puff of soul particles. */
    static void consume(Mob mob) {
        if (mob.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SOUL, mob.getX(), mob.getY() + 0.8, mob.getZ(),
                    20, 0.3, 0.5, 0.3, 0.05);
        }
        remove(mob);
    }

    private static Mob spawnEntry(ServerPlayer owner, PlayerData data, EchoRoster.Entry entry, int slot,
                                  int lifetimeTicks) {
        // Identifier.parse throws on a malformed type string. summonAll catches that as a failed
        // spawn, but the respawn and tick paths do not.
        Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(entry.type()));
        ServerLevel level = owner.level();
        if (type.isEmpty()) {
            Torvalia.LOGGER.warn("[echo] unknown entity type in roster: {}", entry.type());
            return null;
        }
        Entity template = type.get().create(level, EntitySpawnReason.MOB_SUMMONED);
        if (!(template instanceof LivingEntity proto)) {
            Torvalia.LOGGER.warn("[echo] {} is not a living entity (got {})", entry.type(), template);
            return null;
        }
        // Not the real mob: an EchoEntity modelled on the template, with scaled stats.
        EchoEntity mob = EchoEntities.ECHO.get().create(level, EntitySpawnReason.MOB_SUMMONED);
        if (mob == null) return null;
        double bonus = data.level * EchoConfig.healthPerLevel + data.get(Stat.INTELLECT)
                * EchoConfig.healthPerIntellect;
        // Spectral echoes (lifetimeTicks > 0) get 60% of the health multiplier, and the second
        // multiplier gets half the bonus. For example, a bonus of 0.5 gives health ×1.5, or 0.9
        // for a spectral echo, and 1.25 for the second value.
        mob.configure(entry.type(), proto, (1.0 + bonus) * (lifetimeTicks > 0 ? 0.6 : 1.0),
                1.0 + bonus / 2.0);
        // The template only supplied stats to copy. It is never added to the level.
        proto.discard();

        mob.setOwnerId(owner.getUUID());
        // tempUntil is an absolute game time. tick() consumes the echo once the game time reaches
        // it.
        if (lifetimeTicks > 0) mob.tempUntil = level.getGameTime() + lifetimeTicks;
        Vec3 spot = freeSpot(mob, owner);
        mob.snapTo(spot.x, spot.y, spot.z, owner.getYRot(), 0f);

        // This must come before addFreshEntity. The tag added just below makes the ADD hook refuse
        // any tagged entity that ACTIVE does not know.
        ACTIVE.put(mob.getUUID(), new Info(owner.getUUID(), slot, owner.getX(), owner.getY(), owner.getZ()));
        mob.addTag(TAG);
        mob.setPersistenceRequired();
        mob.setCanPickUpLoot(false);
        mob.setCustomName(Component.literal((lifetimeTicks > 0 ? "Spectral " : "Echo: ") + entry.name()));
        mob.setCustomNameVisible(true);
        mob.setGlowingTag(true);
        // Joins the unselected team first.
        joinTeam(level, mob, false);
        if (slot == SELECTED_SLOT.getOrDefault(owner.getUUID(), -99)) {
            mob.setSelected(true); // spawned already selected
            joinTeam(level, mob, true);
        }
        mob.setTarget(null);

        if (!level.addFreshEntity(mob)) {
            Torvalia.LOGGER.warn("[echo] addFreshEntity refused {} (vetoed by another handler?)", entry.type());
            // The put above happened before the add, so a refused spawn has to be taken out again.
            // Otherwise the slot reads as active and the tick would treat the mob as lost.
            ACTIVE.remove(mob.getUUID());
            return null;
        }
        // Reached only after ACTIVE holds this UUID. The ADD hook would veto a tagged mob that is
        // not tracked, so the put must come before addFreshEntity.
        SummonerFx.summoned(level, mob.position());
        return mob;
    }

    /** Multiply an attribute's base by a factor, if the entity has it at all. */
    private static void scale(AttributeInstance attr, double mult) {
        if (attr != null) attr.setBaseValue(attr.getBaseValue() * mult);
    }

    private static void joinTeam(ServerLevel level, Mob mob, boolean selected) {
        Scoreboard sb = level.getScoreboard();
        String name = selected ? TEAM + "_sel" : TEAM;
        PlayerTeam team = sb.getPlayerTeam(name);
        // The team is created once per scoreboard with friendly fire off, and later calls reuse it
        // as it stands.
        if (team == null) {
            team = sb.addPlayerTeam(name);
            Compat.setTeamColor(team, selected);
            team.setAllowFriendlyFire(false);
        }
        sb.addPlayerToTeam(mob.getScoreboardName(), team);
    }

    /** Distance along a look ray to an entity's looser hitbox, for picking what the crosshair covers. */
    private static double lookDistance(Entity e, Vec3 eye, Vec3 end) {
        // The hitbox is inflated by 0.3 so thin mobs are easier to target. A miss returns
        // MAX_VALUE, which the callers treat as nothing picked.
        return e.getBoundingBox().inflate(0.3).clip(eye, end)
                .map(hit -> hit.distanceTo(eye)).orElse(Double.MAX_VALUE);
    }

    // ---- selection + personal orders (the wheel) ----------------------------------------------

    /** One echo's personal order from the wheel, or -1 for none (it follows its group order). */
    static int personalOrder(ServerPlayer owner, int slot) {
        Map<Integer, Integer> m = PERSONAL.get(owner.getUUID());
        Integer v = m == null ? null : m.get(slot);
        return v == null ? -1 : v;
    }

    /** Orders 0-3 and 5 (hold) are stored; anything else clears the personal order. */
    public static void setPersonalOrder(ServerPlayer owner, int slot, int mode) {
        Map<Integer, Integer> m = PERSONAL.computeIfAbsent(owner.getUUID(), k -> new HashMap<>());
        // Because && binds tighter than ||, this accepts 0–3 or 5. Any other value, including -1
        // from choice 4, removes the override.
        if (mode >= 0 && mode <= 3 || mode == 5) m.put(slot, mode);
        else m.remove(slot);
    }

    /** The owner's selected echo, or null if none is selected or it is not active. */
    public static EchoEntity selectedEcho(ServerPlayer owner) {
        Integer slot = SELECTED_SLOT.get(owner.getUUID());
        return slot == null ? null : echoInSlot(owner, slot);
    }

    private static EchoEntity echoInSlot(ServerPlayer owner, int slot) {
        for (Map.Entry<UUID, Info> e : ACTIVE.entrySet()) {
            if (e.getValue().owner.equals(owner.getUUID()) && e.getValue().slot == slot
                    && findAnywhere(owner.level().getServer(), e.getKey()) instanceof EchoEntity echo) {
                return echo;
            }
        }
        return null;
    }

    private static void markSelected(EchoEntity echo, boolean on) {
        echo.setSelected(on);
        if (echo.level() instanceof ServerLevel level) joinTeam(level, echo, on);
    }

    /** The select key: open the wheel on what the owner is looking at - a soul body to bind, or
     *  one of their echoes to command. */
    public static void pressSelect(ServerPlayer player) {
        if (!isSummoner(PlayerDataStore.of(player))) return;
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(SELECT_RANGE));
        AABB area = player.getBoundingBox().expandTowards(player.getLookAngle().scale(SELECT_RANGE))
                .inflate(1.5);
        EchoCorpse body = null;
        double bodyD = Double.MAX_VALUE;
        for (EchoCorpse c : level.getEntitiesOfClass(EchoCorpse.class, area,
                c -> c.isAlive() && player.getUUID().equals(c.owner()))) {
            double d = lookDistance(c, eye, end);
            if (d < bodyD) { bodyD = d; body = c; }
        }
        EchoEntity echo = null;
        double echoD = Double.MAX_VALUE;
        for (EchoEntity c : level.getEntitiesOfClass(EchoEntity.class, area,
                c -> !c.isCorpse() && c.isAlive())) {
            Info info = info(c);
            // Spectral echoes (negative slot) are skipped, since a personal order or selection is
            // keyed by slot.
            if (info == null || !info.owner.equals(player.getUUID()) || info.slot < 0) continue;
            double d = lookDistance(c, eye, end);
            if (d < echoD) { echoD = d; echo = c; }
        }
        // A soul body wins a tie with an echo, so binding comes first when both lie on the ray.
        if (body != null && bodyD < Double.MAX_VALUE && bodyD <= echoD) {
            PlayerData data = PlayerDataStore.of(player);
            List<String> labels = new java.util.ArrayList<>();
            for (int g = 0; g < 4; g++) {
                int n = 0;
                for (EchoRoster.Entry en : data.echo.entries) {
                    if (en.group() == g) n++;
                }
                // groupModes values index ORDER_NAMES directly, so setGroupMode's 0–3 clamp keeps
                // this within the four names.
                labels.add("Group " + (g + 1) + ": " + ORDER_NAMES[data.echo.groupModes[g]] + " (" + n + ")");
            }
            NetworkManager.sendToPlayer(player,
                    new EchoWheelPayload(body.getId(), true, body.bodyName(), labels, -1));
            return;
        }
        if (echo != null && echoD != Double.MAX_VALUE) {
            int slot = info(echo).slot;
            boolean selected = SELECTED_SLOT.getOrDefault(player.getUUID(), -99) == slot;
            int personal = personalOrder(player, slot);
            List<String> labels = new java.util.ArrayList<>(java.util.List.of(ORDER_NAMES));
            labels.add("Group order");
            labels.add(selected ? "Deselect" : "Select");
            labels.add("Hold");
            NetworkManager.sendToPlayer(player, new EchoWheelPayload(echo.getId(), false,
                    echo.mobName(), labels, personal == 5 ? 6 : (personal >= 0 ? personal : 4)));
            return;
        }
        Compat.overlay(player, Component.literal(
                "Look at one of your echoes or a soul body and press the select key.")
                .withStyle(ChatFormatting.GRAY));
    }

    private static void setSelection(ServerPlayer player, EchoEntity echo, int slot, boolean on) {
        Integer current = SELECTED_SLOT.get(player.getUUID());
        // The previous selection is always cleared first, so at most one echo per owner carries
        // the selected team.
        if (current != null) {
            EchoEntity old = echoInSlot(player, current);
            if (old != null) markSelected(old, false);
            SELECTED_SLOT.remove(player.getUUID());
        }
        if (on) {
            SELECTED_SLOT.put(player.getUUID(), slot);
            markSelected(echo, true);
        }
    }

    /** Wheel answer: order id 0-3 for the echo, 4 = drop personal order, 5 = toggle selection, 6 = hold. */
    static void wheelPick(ServerPlayer player, int entityId, int choice) {
        Entity e = player.level().getEntity(entityId);
        if (e instanceof EchoCorpse body) {
            // choice is the group to bind into, not an order.
            if (choice >= 0 && choice < 4 && player.getUUID().equals(body.owner())) {
                bindCorpse(player, entityId, choice);
            }
            return;
        }
        // Commands reach only echoes within 20 blocks (400 squared).
        if (!(e instanceof EchoEntity echo) || echo.isCorpse() || echo.distanceToSqr(player) > 400.0) return;
        Info info = info(echo);
        if (info == null || !info.owner.equals(player.getUUID()) || info.slot < 0) return;
        int slot = info.slot;
        if (choice >= 0 && choice <= 3) {
            setPersonalOrder(player, slot, choice);
            setSelection(player, echo, slot, true); // an ordered echo becomes the selected one
            Compat.overlay(player, Component.literal(echo.mobName() + ": " + ORDER_NAMES[choice] + ".")
                    .withStyle(ChatFormatting.GOLD));
        } else if (choice == 4) {
            setPersonalOrder(player, slot, -1);
            Compat.overlay(player, Component.literal(echo.mobName() + " follows its group again.")
                    .withStyle(ChatFormatting.GRAY));
        } else if (choice == 6) {
            // Hold: stay put until given another order.
            setPersonalOrder(player, slot, 5);
            setSelection(player, echo, slot, true);
            echo.getNavigation().stop();
            Compat.overlay(player, Component.literal(echo.mobName() + " holds here until you give it another order.")
                    .withStyle(ChatFormatting.GOLD));
        } else if (choice == 5) {
            // Choosing 5 on the echo that is already selected deselects it. On any other echo it
            // moves the selection there.
            boolean on = SELECTED_SLOT.getOrDefault(player.getUUID(), -99) != slot;
            setSelection(player, echo, slot, on);
            Compat.overlay(player, Component.literal((on ? "Selected " : "Deselected ") + echo.mobName() + ".")
                    .withStyle(on ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        }
        sendRoster(player, false);
    }

    /** Owner movement tracking: last known position per owner, when they last moved, when last sampled. */
    private static final Map<UUID, Vec3> LAST_POS = new HashMap<>();
    private static final Map<UUID, Integer> MOVED_AT = new HashMap<>();
    private static final Map<UUID, Integer> SEEN_AT = new HashMap<>();

    /**
     * True only once the owner has stood (almost) still for a moment. Sampled once per tick; a
     * same-tick re-query returns the same answer rather than resetting the stillness window.
     */
    private static boolean standingStill(ServerPlayer owner, int tick) {
        UUID id = owner.getUUID();
        Integer seen = SEEN_AT.get(id);
        if (seen == null || seen != tick) {
            Vec3 last = LAST_POS.get(id);
            Vec3 now = owner.position();
            // A move counts when the squared distance exceeds 0.0004, meaning more than 0.02
            // blocks. The first sample also counts as a move.
            if (last == null || last.distanceToSqr(now) > 0.0004) MOVED_AT.put(id, tick);
            LAST_POS.put(id, now);
            SEEN_AT.put(id, tick);
        }
        // Stillness needs 10 ticks without movement.
        return tick - MOVED_AT.getOrDefault(id, tick) >= 10; // about half a second
    }

    /**
     * Per server tick: teleport far echoes back to their owner, and re-summon ones that went missing
     * without being killed.
     */
    private static void tick(int tick, MinecraftServer server) {
        if (ACTIVE.isEmpty()) return;
        // This iterates over a copy, because remove(), consume() and re-spawning all change ACTIVE
        // during the loop.
        for (Map.Entry<UUID, Info> e : new ArrayList<>(ACTIVE.entrySet())) {
            Info info = e.getValue();
            ServerPlayer owner = server.getPlayerList().getPlayer(info.owner);
            if (owner == null) { // owner left the server: clean up
                Entity stray = findAnywhere(server, e.getKey());
                if (stray instanceof Mob m) remove(m);
                ACTIVE.remove(e.getKey());
                continue;
            }
            Entity entity = findAnywhere(server, e.getKey());
            // An echo in another level than its owner drops to the else branch. It is removed
            // there and re-summoned next to the owner instead of being teleported.
            if (entity instanceof Mob mob && !mob.isRemoved() && mob.isAlive() && mob.level() == owner.level()) {
                // Temporary spectral echoes expire.
                if (mob instanceof EchoEntity temp && temp.tempUntil > 0
                        && mob.level().getGameTime() >= temp.tempUntil) {
                    consume(mob);
                    continue;
                }
                // Echoes only keep burning while in lava.
                if (mob.getRemainingFireTicks() > 0 && !mob.isInLava()) mob.clearFire();
                // An echo carrying a rider is left alone.
                if (mob.isVehicle()) continue;
                int curMode = effectiveMode(owner, e.getKey(), info.slot);
                // Modes 2 and 4 are both treated as seeking here.
                boolean seeker = curMode == 2 || curMode == 4;
                // Seeking echoes roam, so they get a wider leash. Hold never teleports; other
                // non-Guard orders stay put while the owner stands still.
                boolean holding = curMode == 5
                        || (curMode != 0 && standingStill(owner, tick));
                double leash = seeker ? 150.0 : EchoConfig.teleportDistance;
                // A commanded echo chasing a live target is not pulled back while within 150 blocks.
                boolean commanded = false;
                if (mob instanceof EchoEntity ee && ee.commandTarget != null) {
                    Entity victim = ((ServerLevel) mob.level()).getEntity(ee.commandTarget);
                    if (victim instanceof LivingEntity target && target.isAlive()) {
                        // The 150-block rule is compared squared, to match the leash test below.
                        commanded = mob.distanceToSqr(owner) < 150.0 * 150.0;
                        if (mob.getTarget() != target) mob.setTarget(target);
                    } else ee.commandTarget = null;
                }
                // Land echoes hold their ground while their owner is airborne.
                boolean landMob = !(mob instanceof EchoEntity ee && ee.isFlier());
                boolean ownerAirborne = !owner.onGround()
                        && !owner.isInWater() && !owner.isInLava();
                if (!holding && !commanded && !(landMob && ownerAirborne)
                        && (mob.level() != owner.level()
                        || mob.distanceToSqr(owner) > leash * leash)) {
                    teleportTo(mob, owner);
                }
                // Occasional soul wisps.
                if ((tick + info.slot) % 20 == 0 && mob.level() instanceof ServerLevel level) {
                    level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, mob.getX(), mob.getY() + mob.getBbHeight() * 0.5,
                            mob.getZ(), 2, 0.3, 0.4, 0.3, 0.01);
                }
            } else {
                // Gone or out of the owner's level. Forget it so the slot is free again, then
                // re-summon it if it was not killed and its roster slot is still in range.
                boolean lost = entity == null || entity instanceof Mob m && m.isAlive();
                if (entity instanceof Mob m2) remove(m2);
                ACTIVE.remove(e.getKey());
                PlayerData data = PlayerDataStore.of(owner);
                // The slot must still be a roster slot within the slot count. Spectral echoes
                // never return.
                if (lost && info.slot >= 0 && info.slot < data.echo.entries.size()
                        && info.slot < slots(data)) {
                    spawn(owner, data, info.slot);
                }
            }
        }
    }

    private static Entity findAnywhere(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity found = level.getEntity(id);
            if (found != null) return found;
        }
        return null;
    }

    /** Clears the shared exploration memory through {@link EchoBrain#resetExploration}. */
    public static void forgetExploration() {
        EchoBrain.resetExploration();
    }

    /** Snap an echo to a free, solid, dry spot right next to its owner. */
    static void teleportTo(Mob mob, ServerPlayer owner) {
        Vec3 spot = freeSpot(mob, owner);
        mob.getNavigation().stop();
        // The destination is always the owner's level.
        ServerLevel ownerLevel = owner.level();
        mob.teleportTo(ownerLevel, spot.x, spot.y, spot.z, java.util.Set.of(), owner.getYRot(), 0f, false);
    }

    /**
     * A free, solid, dry standing spot near the owner for this mob: its real hitbox has room,
     * it has something to stand on (waived for fliers), and neither its feet nor the block above
     * is in fluid. Rings out from the owner's feet; falls back to the owner's own position.
     */
    private static Vec3 freeSpot(Mob mob, ServerPlayer owner) {
        ServerLevel level = owner.level();
        boolean flier = mob instanceof EchoEntity ee && ee.isFlier();
        // The radii are tried in this order, so 2 blocks is preferred. Each ring has 12 points 30°
        // apart from a random start angle.
        double[] radii = {2.0, 1.5, 3.0, 1.0, 4.0};
        double[] heights = {0.0, 1.0, -1.0, 2.0, -2.0};
        for (double r : radii) {
            double start = owner.getRandom().nextDouble() * Math.PI * 2;
            for (int i = 0; i < 12; i++) {
                double angle = start + i * Math.PI / 6.0;
                double x = owner.getX() + Math.cos(angle) * r;
                double z = owner.getZ() + Math.sin(angle) * r;
                for (double dy : heights) {
                    double y = owner.getY() + dy;
                    AABB box = mob.getBoundingBox().move(x - mob.getX(), y - mob.getY(), z - mob.getZ());
                    if (!level.noCollision(mob, box)) continue;
                    if (!flier) {
                        AABB ground = box.move(0, -1.0, 0);
                        // Non-fliers need a collision one block below, meaning something to stand
                        // on.
                        if (level.noCollision(mob, ground)) continue;
                    }
                    BlockPos feet = BlockPos.containing(x, y, z);
                    if (!level.getFluidState(feet).isEmpty()
                            || !level.getFluidState(feet.above()).isEmpty()) continue;
                    return new Vec3(x, y, z);
                }
            }
        }
        // The owner's own position is used when no spot passes, even if it would collide or is in
        // fluid.
        return owner.position();
    }

    /** Live state of one echo: whose it is, its roster slot, and the owner's position at summon. */
    public static final class Info {
        public final UUID owner;
        public final int slot;
        /**
         * gx, gy and gz start as the owner's position at summon and are not final, so other code
         * can move them.
         */
        public double gx;
        public double gy;
        public double gz;
        Info(UUID owner, int slot, double x, double y, double z) {
            this.owner = owner;
            this.slot = slot;
            gx = x;
            gy = y;
            gz = z;
        }
    }
}
