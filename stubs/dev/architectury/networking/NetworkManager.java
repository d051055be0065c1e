// Stand-in for Architectury's NetworkManager: payload receivers per channel id; sending encodes the
// payload with its StreamCodec into a RegistryFriendlyByteBuf, decodes it from those bytes and hands
// the copy to the other side's receiver (client and server share the host's one thread).
package dev.architectury.networking;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class NetworkManager {
    private NetworkManager() {}

    @FunctionalInterface
    public interface NetworkReceiver<T> {
        void receive(T value, PacketContext context);
    }

    public interface PacketContext {
        /** Server side: the sending player; client side: the client's own player. */
        Player getPlayer();

        /** Runs the task on the game thread (the host has one thread, so at once). */
        void queue(Runnable task);
    }

    private record Channel<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                          NetworkReceiver<T> receiver) {}

    private static final Map<Identifier, Channel<?>> C2S = new HashMap<>();
    private static final Map<Identifier, Channel<?>> S2C = new HashMap<>();

    public static <T extends CustomPacketPayload> void registerC2S(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, NetworkReceiver<T> receiver) {
        register(C2S, type, codec, receiver);
    }

    public static <T extends CustomPacketPayload> void registerS2C(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, NetworkReceiver<T> receiver) {
        register(S2C, type, codec, receiver);
    }

    private static <T extends CustomPacketPayload> void register(Map<Identifier, Channel<?>> side,
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            NetworkReceiver<T> receiver) {
        if (side.putIfAbsent(type.id(), new Channel<>(codec, receiver)) != null) {
            throw new IllegalStateException("Payload channel registered twice: " + type.id());
        }
    }

    /** Whether the server has a receiver for this client-to-server channel. */
    public static boolean canServerReceive(CustomPacketPayload.Type<?> type) {
        return C2S.containsKey(type.id());
    }

    /** Client to server: the receiver runs with the player the client stands for. */
    public static void sendToServer(CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer sender = mc == null ? null : mc.serverPlayer();
        deliver(C2S, "client-to-server", payload, sender);
    }

    /** Server to client: received only when the host's client stands for this player. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // A player the host's client does not stand for gets nothing once the round trip is done.
        // Architectury would send the payload to that player's connection.
        Player receiver = mc != null && mc.serverPlayer() == player ? mc.player : null;
        deliver(S2C, "server-to-client", payload, receiver);
    }

    /** Encodes and decodes the payload; runs the receiver on the copy when there is a player to give it. */
    private static void deliver(Map<Identifier, Channel<?>> side, String way, CustomPacketPayload payload, Player player) {
        Identifier id = payload.type().id();
        Channel<?> channel = side.get(id);
        if (channel == null) throw new IllegalStateException("No " + way + " channel registered for " + id);
        run(channel, payload, player);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void run(Channel<T> channel, CustomPacketPayload payload, Player player) {
        T copy = roundTrip(channel.codec(), (T) payload);
        if (player == null) return;
        channel.receiver().receive(copy, new PacketContext() {
            @Override
            public Player getPlayer() {
                return player;
            }

            @Override
            public void queue(Runnable task) {
                task.run();
            }
        });
    }

    private static <T> T roundTrip(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, T payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        try {
            codec.encode(buf, payload);
            T copy = codec.decode(buf);
            if (buf.isReadable()) {
                throw new IllegalStateException(buf.readableBytes() + " bytes left unread after decoding " + payload);
            }
            return copy;
        } finally {
            buf.release();
        }
    }
}
