// Stand-in for Minecraft's FluidState: the fluid in a block (water, lava) or none.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);

    private final String fluid;

    /** A fluid named {@code fluid} (e.g. "water"); null for none. */
    public FluidState(String fluid) {
        this.fluid = fluid;
    }

    public boolean isEmpty() {
        return fluid == null;
    }

    @Override
    public String toString() {
        return fluid == null ? "empty" : fluid;
    }
}
