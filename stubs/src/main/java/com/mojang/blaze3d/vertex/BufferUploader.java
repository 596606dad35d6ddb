// Stand-in for Minecraft's blaze3d (not served here): draws a mesh; the stand-in draws nothing.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void reset() {}
    public static void drawWithShader(MeshData mesh) { if (mesh != null) mesh.close(); }
    public static void draw(MeshData mesh) { if (mesh != null) mesh.close(); }
}
