// Stand-in for Minecraft (the host, not served here): a kind of render pass, by name.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    /**
     * Each call here makes a new object, so two calls are never ==; Minecraft returns one shared
     * instance per kind, and per texture for the entity kinds.
     */
    public static RenderType solid() { return new RenderType("solid"); }
    public static RenderType cutout() { return new RenderType("cutout"); }
    public static RenderType translucent() { return new RenderType("translucent"); }
    public static RenderType lines() { return new RenderType("lines"); }
    public static RenderType debugFilledBox() { return new RenderType("debug_filled_box"); }
    public static RenderType armorEntityGlint() { return new RenderType("armor_entity_glint"); }
    public static RenderType entitySolid(ResourceLocation texture) { return new RenderType("entity_solid:" + texture); }
    public static RenderType entityCutout(ResourceLocation texture) { return new RenderType("entity_cutout:" + texture); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return new RenderType("entity_cutout_no_cull:" + texture); }
    public static RenderType entityTranslucent(ResourceLocation texture) { return new RenderType("entity_translucent:" + texture); }
    public static RenderType armorCutoutNoCull(ResourceLocation texture) { return new RenderType("armor_cutout_no_cull:" + texture); }
    public static RenderType eyes(ResourceLocation texture) { return new RenderType("eyes:" + texture); }
    public static RenderType textBackground() { return new RenderType("text_background"); }

    /** A render type of its own, by name; the format, mode and state are not kept (nothing is drawn). */
    public static RenderType create(String name, com.mojang.blaze3d.vertex.VertexFormat format,
            com.mojang.blaze3d.vertex.VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, CompositeState state) {
        return new RenderType(name);
    }

    public static final class CompositeState {
        private CompositeState() {}

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        public static final class CompositeStateBuilder {
            /**
             * Each setter ignores its shard and the built state holds nothing here; Minecraft's
             * builder keeps every shard for the render type.
             */
            public CompositeStateBuilder setShaderState(RenderStateShard.ShaderStateShard shard) { return this; }
            public CompositeStateBuilder setLineState(RenderStateShard.LineStateShard shard) { return this; }
            public CompositeStateBuilder setLayeringState(RenderStateShard.LayeringStateShard shard) { return this; }
            public CompositeStateBuilder setTransparencyState(RenderStateShard.TransparencyStateShard shard) { return this; }
            public CompositeStateBuilder setWriteMaskState(RenderStateShard.WriteMaskStateShard shard) { return this; }
            public CompositeStateBuilder setCullState(RenderStateShard.CullStateShard shard) { return this; }
            public CompositeStateBuilder setDepthTestState(RenderStateShard.DepthTestStateShard shard) { return this; }
            public CompositeState createCompositeState(boolean outline) { return new CompositeState(); }
        }
    }

    @Override public String toString() { return name; }
}
