// Stand-in for Minecraft's blaze3d (the host, not served here): BufferBuilder.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements com.mojang.blaze3d.vertex.VertexConsumer {
}
