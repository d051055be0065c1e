// Stand-in for Minecraft's ServerPlayer: a player on the server with its connection and last client input.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** Set when the player joins (PlayerList#placeNewPlayer). */
    public ServerGamePacketListenerImpl connection;
    private Input lastClientInput = Input.EMPTY;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, profile);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public Input getLastClientInput() {
        return lastClientInput;
    }

    /** Host-facing: the keys the client holds; shift also makes the player sneak, forward/backward steer a mount. */
    public void setLastClientInput(Input input) {
        this.lastClientInput = input;
        setShiftKeyDown(input.shift());
        zza = input.forward() == input.backward() ? 0f : input.forward() ? 1f : -1f;
    }

    /** Sneaking gets the player off what it rides. */
    @Override
    public void tick() {
        super.tick();
        if (isPassenger() && isShiftKeyDown()) {
            stopRiding();
        }
    }
}
