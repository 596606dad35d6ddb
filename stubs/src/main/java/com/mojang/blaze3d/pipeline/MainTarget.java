// Stand-in for Minecraft's blaze3d (not served here): the window's main framebuffer.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(true);
        createBuffers(width, height, false);
    }
}
