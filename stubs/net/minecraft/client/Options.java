// Stand-in for Minecraft's Options: the field of view and the movement key mappings.
package net.minecraft.client;

import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * Six movement keys and the field of view start at vanilla defaults; unlike Minecraft, nothing
 * loads from options.txt.
 */
public class Options {
    private static final KeyMapping.Category MOVEMENT =
            new KeyMapping.Category(Identifier.fromNamespaceAndPath("minecraft", "movement"));

    public final KeyMapping keyUp = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", GLFW.GLFW_KEY_A, MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", GLFW.GLFW_KEY_S, MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", GLFW.GLFW_KEY_D, MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, MOVEMENT);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public OptionInstance<Integer> fov() {
        return fov;
    }
}
