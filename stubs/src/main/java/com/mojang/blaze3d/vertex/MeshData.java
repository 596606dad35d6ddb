// Stand-in for Minecraft's blaze3d (not served here): built vertices ready to draw.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    /**
     * Frees nothing; Minecraft's releases buffers.
     */
    @Override public void close() {}
}
