// Stand-in for Minecraft's ServerPlayer: a player on the server with its connection and last client input.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    /** Set when the player joins (PlayerList#placeNewPlayer). */
    public ServerGamePacketListenerImpl connection;
    private Input lastClientInput = Input.EMPTY;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        // The server and client settings are ignored here, unlike Minecraft, whose player keeps
        // both.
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

    /** The client walks its player: on the ground, forward and back move it along its facing; jump leaves the ground. */
    @Override
    public void travel(Vec3 input) {
        if (onGround()) {
            double yaw = Math.toRadians(getYRot());
            double step = (isShiftKeyDown() ? 0.065 : 0.215) * input.z;
            Vec3 m = getDeltaMovement();
            if (input.z != 0) m = new Vec3(-Math.sin(yaw) * step, m.y, Math.cos(yaw) * step);
            if (lastClientInput.jump()) m = new Vec3(m.x, 0.42, m.z);
            setDeltaMovement(m);
        }
        super.travel(input);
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
