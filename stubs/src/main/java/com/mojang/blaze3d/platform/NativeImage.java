// Stand-in for Minecraft (the host, not served here): an image in memory, read from PNG bytes.
package com.mojang.blaze3d.platform;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class NativeImage {
    private final int width;
    private final int height;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Reads a PNG; bytes that are no image throw. */
    public static NativeImage read(byte[] bytes) throws IOException {
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) throw new IOException("Bad PNG image");
        // Keeps only the size; Minecraft's NativeImage also holds the pixels.
        return new NativeImage(image.getWidth(), image.getHeight());
    }
}
