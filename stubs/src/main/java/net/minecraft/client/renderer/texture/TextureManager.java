// Stand-in for Minecraft (the host, not served here): the client's texture registry; it keeps what is registered, nothing is loaded or bound.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new ConcurrentHashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        textures.put(location, texture);
    }

    /** The texture registered under the location, or the default when none is. */
    public AbstractTexture getTexture(ResourceLocation location, AbstractTexture defaultTexture) {
        return textures.getOrDefault(location, defaultTexture);
    }
}
