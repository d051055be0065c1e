// Stand-in for Minecraft's SoundType: a block's sound set (sounds do nothing here; the name is kept).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType AMETHYST_CLUSTER = new SoundType("amethyst_cluster");

    private final String name;

    private SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
