// Stand-in for Minecraft (the host, not served here): the client render buffers.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    /**
     * Same source as bufferSource; Minecraft keeps a separate one.
     */
    public MultiBufferSource.BufferSource crumblingBufferSource() { return bufferSource; }
}
