// Stand-in for Minecraft (the host, not served here): buffers by render type. The stand-in's
// buffers drop their vertices.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        @Override public VertexConsumer getBuffer(RenderType renderType) { return VertexConsumer.NONE; }
        public void endBatch() {}
        public void endBatch(RenderType renderType) {}
        public void endLastBatch() {}
    }
}
