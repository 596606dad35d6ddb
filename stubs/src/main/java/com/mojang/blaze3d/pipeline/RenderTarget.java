// Stand-in for Minecraft's blaze3d (not served here): a framebuffer with its textures. The stand-in
// has no GL: sizes and ids are kept, GL work does nothing.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean clearError) {
        destroyBuffers();
        createBuffers(width, height, clearError);
    }

    public void destroyBuffers() {
        frameBufferId = -1;
        colorTextureId = -1;
        depthBufferId = -1;
    }

    /**
     * Only the sizes are recorded here, so the framebuffer and texture ids stay -1; Minecraft's
     * RenderTarget also creates the GL framebuffer and its textures.
     */
    public void createBuffers(int width, int height, boolean clearError) {
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
    }

    public void copyDepthFrom(RenderTarget other) {}
    public void setFilterMode(int filterMode) {}
    public void checkStatus() {}
    public void bindRead() {}
    public void unbindRead() {}
    public void bindWrite(boolean setViewport) {}
    public void unbindWrite() {}
    public void enableStencil() {}
    public boolean isStencilEnabled() { return false; }
    public void clear(boolean clearError) {}
    public void blitToScreen(int width, int height) {}

    public void setClearColor(float r, float g, float b, float a) {
        clearChannels[0] = r;
        clearChannels[1] = g;
        clearChannels[2] = b;
        clearChannels[3] = a;
    }

    public int getColorTextureId() { return colorTextureId; }
    public int getDepthTextureId() { return depthBufferId; }
}
