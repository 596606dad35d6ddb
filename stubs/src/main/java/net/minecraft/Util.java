// Stand-in for Minecraft (the host, not served here): assorted helpers.
package net.minecraft;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;

public class Util {
    public static long getMillis() { return System.nanoTime() / 1000000L; }
    public static long getNanos() { return System.nanoTime(); }
    public static long getEpochMillis() { return System.currentTimeMillis(); }

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        return name.contains("win") ? OS.WINDOWS : name.contains("mac") ? OS.OSX : name.contains("linux") || name.contains("unix") ? OS.LINUX : OS.UNKNOWN;
    }

    /** The operating system; opening files and links is left to the desktop, which the stand-in does not call. */
    public enum OS {
        LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN;

        /**
         * Does nothing in this stub; Minecraft passes these to the system's opener.
         */
        public void openUri(URI uri) {}
        public void openUri(String uri) {}
        public void openFile(File file) {}
        public void openPath(Path path) {}
    }
}
