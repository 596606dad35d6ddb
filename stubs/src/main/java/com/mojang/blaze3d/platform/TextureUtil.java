// Stand-in for Minecraft's blaze3d (not served here): texture helpers; the stand-in has no GL.
package com.mojang.blaze3d.platform;

import java.util.concurrent.atomic.AtomicInteger;

public class TextureUtil {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public static int generateTextureId() { return NEXT_ID.getAndIncrement(); }
    /**
     * Frees nothing; Minecraft deletes the GL texture.
     */
    public static void releaseTextureId(int id) {}
}
