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
    private final java.util.Map<String, com.mojang.blaze3d.shaders.Uniform> uniforms = new java.util.HashMap<>();
    private final java.util.Map<String, Object> samplers = new java.util.HashMap<>();
    /** The stand-in loads no program, so every uniform name is taken as declared. */
    public com.mojang.blaze3d.shaders.Uniform getUniform(String name) { return uniforms.computeIfAbsent(name, com.mojang.blaze3d.shaders.Uniform::new); }
    public void setSampler(String name, Object textureId) { samplers.put(name, textureId); }
    public void setDefaultUniforms(VertexFormat.Mode mode, org.joml.Matrix4f modelView, org.joml.Matrix4f projection, com.mojang.blaze3d.platform.Window window) {}
    public void apply() {}
    public void clear() {}
    @Override public void close() {}
}
