// Stand-in for NeoForge's loader SPI (the host, not served here): what is known of a mod file.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    /** The stand-in's mods are all built into one class path, so they share one file. */
    IModFileInfo STAND_IN = () -> IModFile.CLASS_PATH;

    IModFile getFile();
}
