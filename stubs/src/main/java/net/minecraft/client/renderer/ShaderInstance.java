// Stand-in for Minecraft (the host, not served here): a loaded shader program. As the real one, it
// reads the program file `<namespace>:shaders/core/<path>.json` and the vertex and fragment sources
// it names through the resource provider, so a missing or broken shader fails here too; the
// stand-in has no GL, so nothing is compiled or drawn.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private final Map<String, Object> samplers = new HashMap<>();

    public ShaderInstance(ResourceProvider resourceProvider, ResourceLocation location, VertexFormat format) throws IOException {
        this(resourceProvider, location.toString(), format);
    }

    public ShaderInstance(ResourceProvider resourceProvider, String name, VertexFormat format) throws IOException {
        this.name = name;
        ResourceLocation id = ResourceLocation.parse(name);
        JsonObject program;
        try (Reader reader = new InputStreamReader(resourceProvider.getResourceOrThrow(
                id.withPath("shaders/core/" + id.getPath() + ".json")).open(), StandardCharsets.UTF_8)) {
            program = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Invalid shader " + name, e);
        }
        readSource(resourceProvider, program.get("vertex").getAsString(), ".vsh");
        readSource(resourceProvider, program.get("fragment").getAsString(), ".fsh");
        if (program.has("samplers")) {
            for (JsonElement sampler : program.getAsJsonArray("samplers")) {
                samplers.put(sampler.getAsJsonObject().get("name").getAsString(), null);
            }
        }
        if (program.has("uniforms")) {
            for (JsonElement uniform : program.getAsJsonArray("uniforms")) {
                String uniformName = uniform.getAsJsonObject().get("name").getAsString();
                // Made without the program file's type, count or values, which Minecraft reads
                // from each entry.
                uniforms.put(uniformName, new Uniform(uniformName));
            }
        }
    }

    /** Reads one stage's source, `<namespace>:shaders/core/<path><extension>`, as the real one does. */
    private static void readSource(ResourceProvider resourceProvider, String stage, String extension) throws IOException {
        ResourceLocation id = ResourceLocation.parse(stage);
        try (InputStream source = resourceProvider.getResourceOrThrow(
                id.withPath("shaders/core/" + id.getPath() + extension)).open()) {
            // Only read; #moj_import lines are not followed, so a missing include fails in
            // Minecraft but not here.
            source.readAllBytes();
        }
    }

    public String getName() { return name; }
    /** The uniform the program file declares under this name, or null. */
    public Uniform getUniform(String name) { return uniforms.get(name); }
    public void setSampler(String name, Object textureId) { samplers.put(name, textureId); }
    public void setDefaultUniforms(VertexFormat.Mode mode, org.joml.Matrix4f modelView, org.joml.Matrix4f projection, com.mojang.blaze3d.platform.Window window) {}
    public void apply() {}
    public void clear() {}
    @Override public void close() {}
}
