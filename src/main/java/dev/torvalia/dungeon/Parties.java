package dev.torvalia.dungeon;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.PlayerEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Party foundation: a small, in-memory group system. Parties last for the server session (they
 * reset on restart). Party members share one gate instance (keyed by the party's stable id) and
 * their loot share is divided among party members who are present.
 */
public final class Parties {

  public static final int MAX_SIZE = 6;
  private static final long INVITE_TICKS = 1200; // 1 minute

  /** A party: a leader and its members, with a stable id used as the gate instance key. */
  public static final class Party {
    public final UUID id = UUID.randomUUID();
    public UUID leader;
    public final Set<UUID> members = new LinkedHashSet<>();
  }

  /** A pending invite: the target party and the game time when it expires. */
  private record Invite(UUID party, long expires) {}

  private static final Map<UUID, Party> BY_PLAYER = new HashMap<>();
  private static final Map<UUID, Invite> INVITES = new HashMap<>();

  private Parties() {}

  public static void init() {
    // fully drop the quitting player so the party doesn't keep them in a left-but-still-listed state
    PlayerEvent.PLAYER_QUIT.register(player -> leave(player.level().getServer(), player.getUUID(), true));

    CommandRegistrationEvent.EVENT.register((dispatcher, registry, selection) -> {
      LiteralArgumentBuilder<CommandSourceStack> party = Commands.literal("party");
      party.then(Commands.literal("invite")
          .then(Commands.argument("player", EntityArgument.player())
              .executes(ctx -> invite(ctx.getSource().getPlayerOrException(),
                  EntityArgument.getPlayer(ctx, "player")))));
      party.then(Commands.literal("accept")
          .executes(ctx -> accept(ctx.getSource().getPlayerOrException())));
      party.then(Commands.literal("leave").executes(ctx -> {
        ServerPlayer me = ctx.getSource().getPlayerOrException();
        if (!inParty(me)) { ctx.getSource().sendFailure(Component.literal("You are not in a party")); return 0; }
        leave(ctx.getSource().getServer(), me.getUUID(), false);
        return 1;
      }));
      party.then(Commands.literal("kick")
          .then(Commands.argument("player", EntityArgument.player())
              .executes(ctx -> kick(ctx.getSource().getPlayerOrException(),
                  EntityArgument.getPlayer(ctx, "player")))));
      party.then(Commands.literal("list")
          .executes(ctx -> list(ctx.getSource().getPlayerOrException())));
      dispatcher.register(Commands.<CommandSourceStack>literal("torvalia").then(party));
    });
  }

  public static Party of(ServerPlayer p) { return BY_PLAYER.get(p.getUUID()); }

  public static boolean inParty(ServerPlayer p) { return BY_PLAYER.containsKey(p.getUUID()); }

  /**
   * Gate-instance key for a player: the party's stable id when in a party (so an invited member
   * shares one dungeon), otherwise the player's own uuid (solo instance).
   */
  public static UUID instanceKey(ServerPlayer p) {
    Party party = of(p);
    return party != null ? party.id : p.getUUID();
  }

  /**
   * Loot-share count for a player: party members found among {@code present} (at least 1), or 1
   * if not in a party.
   */
  public static int shareCount(ServerPlayer p, List<ServerPlayer> present) {
    Party party = of(p);
    if (party == null) return 1;
    int n = 0;
    for (ServerPlayer o : present) if (party.members.contains(o.getUUID())) n++;
    // Falls back to 1 when no member is present, so share() never divides by zero.
    return Math.max(1, n);
  }

  /** Split a loot count among {@code ways} (at least 1 each). */
  public static int share(int total, int ways) {
    // Each present share gets at least 1 while there is loot: 5 among 3 gives 1 each, and 0 gives
    // 0.
    return total <= 0 ? 0 : Math.max(1, total / Math.max(1, ways));
  }

  // -------------------------------------------------------------------------------------------
  // Command handlers and membership mechanics
  // -------------------------------------------------------------------------------------------

  private static final String PREFIX = "[Party] ";

  private static void tell(ServerPlayer p, String msg, ChatFormatting color) {
    p.sendSystemMessage(Component.literal(PREFIX + msg).withStyle(color));
  }

  /** Broadcast a party notice to every online party member. */
  private static void tellAll(MinecraftServer server, Party party, String msg) {
    for (UUID id : party.members) {
      ServerPlayer p = server.getPlayerList().getPlayer(id);
      if (p != null) tell(p, msg, ChatFormatting.AQUA);
    }
  }

  /** Leader (or a lone player creating a party) starts an invite to {@code other}. */
  private static int invite(ServerPlayer me, ServerPlayer other) {
    var server = me.level().getServer();
    if (me == other) { tell(me, "You cannot invite yourself.", ChatFormatting.RED); return 0; }
    Party party = of(me);
    // A lone inviter has no party yet and may invite; a party member who isn't leader may not.
    if (party != null && !party.leader.equals(me.getUUID())) {
      tell(me, "Only the party leader can invite.", ChatFormatting.RED); return 0;
    }
    if (party != null && party.members.size() >= MAX_SIZE) {
      tell(me, "The party is full.", ChatFormatting.RED); return 0;
    }
    // A player already in a party can't be invited, which keeps each player in at most one party
    // in BY_PLAYER.
    if (inParty(other)) { tell(me, other.getName().getString() + " is already in a party.", ChatFormatting.RED); return 0; }
    // create a party with the inviter as leader if not already in one
    if (party == null) {
      // The party is registered before any invite is accepted, so the inviter is listed as in a
      // party of one until it fills or dissolves.
      party = new Party(); party.leader = me.getUUID(); party.members.add(me.getUUID());
      BY_PLAYER.put(me.getUUID(), party);
    }
    // A new invite replaces any pending one for the same player, so only the latest inviter
    // counts.
    INVITES.put(other.getUUID(), new Invite(party.id, server.overworld().getGameTime() + INVITE_TICKS));
    tell(me, "Invited " + other.getName().getString() + ".", ChatFormatting.AQUA);
    tell(other, me.getName().getString() + " invited you to a party. Type /torvalia party accept (within a minute).",
        ChatFormatting.AQUA);
    return 1;
  }

  private static int accept(ServerPlayer me) {
    var server = me.level().getServer();
    // The invite is consumed before any check, so a failed accept still uses it up.
    Invite inv = INVITES.remove(me.getUUID());
    // Expiry is measured in overworld game time, the same clock invite() stamps.
    if (inv == null || inv.expires < server.overworld().getGameTime()) {
      tell(me, "You have no pending invite.", ChatFormatting.RED); return 0;
    }
    // A player who joined another party after being invited is refused here, and the invite is
    // already gone.
    if (inParty(me)) { tell(me, "Leave your current party first.", ChatFormatting.RED); return 0; }
    Party party = null;
    // Parties are found only through member entries, so a party whose members have all left can't
    // be found and the invite fails.
    for (Party p : new ArrayList<>(BY_PLAYER.values())) if (p.id.equals(inv.party)) { party = p; break; }
    // The size check is repeated because several invites can be open at once and earlier accepts
    // may have filled the party.
    if (party == null || party.members.size() >= MAX_SIZE) {
      tell(me, "That party is gone or full.", ChatFormatting.RED); return 0;
    }
    party.members.add(me.getUUID()); BY_PLAYER.put(me.getUUID(), party);
    tellAll(server, party, me.getName().getString() + " joined the party.");
    return 1;
  }

  /** Leader kicks another member of the party. */
  private static int kick(ServerPlayer me, ServerPlayer other) {
    Party party = of(me);
    if (party == null || !party.leader.equals(me.getUUID())) {
      tell(me, "Only a party leader can kick.", ChatFormatting.RED); return 0;
    }
    // The leader can't kick themself; they must leave instead.
    if (me == other || !party.members.contains(other.getUUID())) {
      tell(me, "That player is not in your party.", ChatFormatting.RED); return 0;
    }
    tell(other, "You were removed from the party.", ChatFormatting.RED);
    leave(me.level().getServer(), other.getUUID(), true);
    return 1;
  }

  /** Show members of the caller's party. */
  private static int list(ServerPlayer me) {
    Party party = of(me);
    if (party == null) { tell(me, "You are not in a party.", ChatFormatting.GRAY); return 0; }
    var server = me.level().getServer();
    StringBuilder sb = new StringBuilder();
    for (UUID id : party.members) {
      ServerPlayer p = server.getPlayerList().getPlayer(id);
      if (sb.length() > 0) sb.append(", ");
      sb.append(p != null ? p.getName().getString() : "(offline)");
      if (id.equals(party.leader)) sb.append(" (leader)");
    }
    tell(me, sb.toString(), ChatFormatting.AQUA);
    return 1;
  }

  /**
   * Remove a player from their party; notifies the party. If the leader leaves, leadership moves
   * to another member; if only one member remains the party is dissolved.
   */
  private static void leave(MinecraftServer server, UUID id, boolean silent) {
    // Removing both the membership and any pending invite lets quitting and kicked players start
    // fresh.
    Party party = BY_PLAYER.remove(id);
    INVITES.remove(id); // also drop any pending invite
    if (party == null) return;
    party.members.remove(id);
    ServerPlayer gone = server.getPlayerList().getPlayer(id);
    if (gone != null && !silent) tell(gone, "You left the party.", ChatFormatting.AQUA);
    // A party left with one member dissolves, and that member is removed from BY_PLAYER too, so
    // nobody stays in a party of one.
    if (party.members.size() <= 1) {
      // dissolve the remaining empty-ish party and clear membership maps
      for (UUID m : party.members) {
        BY_PLAYER.remove(m);
        ServerPlayer p = server.getPlayerList().getPlayer(m);
        if (p != null) tell(p, "The party disbanded.", ChatFormatting.AQUA);
      }
      party.members.clear();
      return;
    }
    // Members keep insertion order, so leadership passes to the earliest remaining joiner.
    if (party.leader.equals(id)) party.leader = party.members.iterator().next();
    tellAll(server, party, (gone != null ? gone.getName().getString() : "A member") + " left the party.");
  }
}
