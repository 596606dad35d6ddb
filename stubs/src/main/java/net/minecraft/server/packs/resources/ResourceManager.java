// Stand-in for Minecraft (the host, not served here): finds resources; the stand-in reads them from
// the class path, under assets/<namespace>/<path>.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class ResourceManager implements ResourceProvider {
    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader.getResource(path) == null) return Optional.empty();
        return Optional.of(new Resource(() -> {
            InputStream stream = loader.getResourceAsStream(path);
            if (stream == null) throw new FileNotFoundException(id.toString());
            return stream;
        }));
    }
}
