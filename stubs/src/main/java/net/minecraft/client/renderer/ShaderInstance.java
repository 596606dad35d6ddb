// Stand-in for Minecraft (the host, not served here): a loaded shader program; the stand-in has no GL.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

public class ShaderInstance implements AutoCloseable {
    private final String name;

    public ShaderInstance(Object resourceProvider, ResourceLocation location, VertexFormat format) {
        this.name = location.toString();
    }

    public ShaderInstance(Object resourceProvider, String name, VertexFormat format) {
        this.name = name;
    }

    public String getName() { return name; }
    public void apply() {}
    public void clear() {}
    @Override public void close() {}
}
