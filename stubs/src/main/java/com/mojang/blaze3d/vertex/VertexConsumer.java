// Stand-in for Minecraft's blaze3d (the host, not served here): VertexConsumer.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
