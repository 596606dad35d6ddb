// Stand-in for Minecraft (the host, not served here): the named pieces of render state a render type is made of.
package net.minecraft.client.renderer;

import java.util.OptionalDouble;

public class RenderStateShard {
    protected final String name;

    /**
     * Keeps only the name; Minecraft's shard also holds the setup and clear actions it runs around
     * drawing.
     */
    protected RenderStateShard(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(String name) { super(name); }
    }

    public static class LineStateShard extends RenderStateShard {
        public LineStateShard(OptionalDouble width) { super("line_width[" + (width.isPresent() ? width.getAsDouble() : "window_scale") + "]"); }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name) { super(name); }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) { super(name); }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(String name) { super(name); }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(String name) { super(name); }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String name) { super(name); }
    }

    public static final ShaderStateShard RENDERTYPE_LINES_SHADER = new ShaderStateShard("rendertype_lines");
    public static final LayeringStateShard VIEW_OFFSET_Z_LAYERING = new LayeringStateShard("view_offset_z_layering");
    public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard("write_mask_state[color]");
    public static final CullStateShard NO_CULL = new CullStateShard("no_cull");
    public static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("always");
}
