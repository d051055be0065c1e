// Stand-in for Minecraft's Connection: a Netty handler a player's connection sits on (an in-memory
// EmbeddedChannel for the mod's test bot); packets are not sent over it.
package net.minecraft.network;

import io.netty.channel.ChannelInboundHandlerAdapter;

import net.minecraft.network.protocol.PacketFlow;

public class Connection extends ChannelInboundHandlerAdapter {
    public Connection(PacketFlow receiving) {
    }
}
