// Stand-in for NeoForge's loader SPI (the host, not served here): a mod file and its resources.
package net.neoforged.neoforgespi.locating;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;

public interface IModFile {
    /** The class path the stand-in runs the mods from. */
    IModFile CLASS_PATH = parts -> {
        String name = String.join("/", parts);
        URL url = Thread.currentThread().getContextClassLoader().getResource(name);
        if (url != null && url.getProtocol().equals("file")) {
            try {
                return Path.of(url.toURI());
            } catch (URISyntaxException ignored) {
                // falls through to a path that does not exist
            }
        }
        return Path.of("mods", name);
    };

    Path findResource(String... path);
}
