// Stand-in for Minecraft (the host, not served here): the fluid in a block.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(Fluids.EMPTY, false);

    private final Fluid fluid;
    private final boolean source;

    /**
     * Unlike Minecraft, the source flag is given, not derived from the fluid.
     */
    public FluidState(Fluid fluid, boolean source) {
        this.fluid = fluid;
        this.source = source;
    }

    public Fluid getType() { return fluid; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    public boolean isSource() { return source; }
    public boolean isSourceOfType(Fluid fluid) { return source && this.fluid == fluid; }
    public boolean is(Fluid fluid) { return this.fluid == fluid; }
}
