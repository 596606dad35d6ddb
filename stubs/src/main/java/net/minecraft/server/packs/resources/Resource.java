// Stand-in for Minecraft (the host, not served here): a resource found in a pack.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    private final IoSupplier<InputStream> streamSupplier;

    public Resource(IoSupplier<InputStream> streamSupplier) {
        this.streamSupplier = streamSupplier;
    }

    public InputStream open() throws IOException { return streamSupplier.get(); }

    @FunctionalInterface
    public interface IoSupplier<T> {
        T get() throws IOException;
    }
}
