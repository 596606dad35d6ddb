// Stand-in for Minecraft (the host, not served here): MultiBufferSource.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    public class BufferSource implements net.minecraft.client.renderer.MultiBufferSource {
    }
}
