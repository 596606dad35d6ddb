// Stand-in for NeoForge (the host, not served here): FMLPaths.
package net.neoforged.fml.loading;

public class FMLPaths {
    /** The game directory: the working directory of the stand-in launcher. */
    public static final FMLPaths GAMEDIR = new FMLPaths("");
    public static final FMLPaths CONFIGDIR = new FMLPaths("config");

    private final String relative;

    private FMLPaths(String relative) {
        this.relative = relative;
    }

    public java.nio.file.Path get() {
        return java.nio.file.Path.of("").toAbsolutePath().resolve(relative).normalize();
    }
}
