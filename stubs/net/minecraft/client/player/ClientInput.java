// Stand-in for Minecraft's ClientInput: the movement the player's keys ask for, read from the movement keys.
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.phys.Vec2;

public class ClientInput {
    private final Options options;

    public ClientInput(Options options) {
        this.options = options;
    }

    /** x: left (+) or right (-); y: forward (+) or back (-). */
    public Vec2 getMoveVector() {
        float x = (options.keyLeft.isDown() ? 1 : 0) - (options.keyRight.isDown() ? 1 : 0);
        float y = (options.keyUp.isDown() ? 1 : 0) - (options.keyDown.isDown() ? 1 : 0);
        return new Vec2(x, y);
    }
}
