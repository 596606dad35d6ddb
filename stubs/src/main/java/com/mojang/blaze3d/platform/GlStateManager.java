// Stand-in for Minecraft's blaze3d (not served here): raw GL state calls; the stand-in has no GL.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static void _glBindFramebuffer(int target, int framebuffer) {}
    /**
     * Always 0 here, whereas GL generates a fresh framebuffer name.
     */
    public static int glGenFramebuffers() { return 0; }
    public static void _bindTexture(int texture) {}
    public static int _getActiveTexture() { return 0; }
    public static void _texParameter(int target, int name, int value) {}
    public static void _texParameter(int target, int name, float value) {}
    public static void _texImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, java.nio.IntBuffer pixels) {}
    public static void _glFramebufferTexture2D(int target, int attachment, int texTarget, int texture, int level) {}
    /**
     * A fixed value here, with no GL query of the bound framebuffer's status.
     */
    public static int glCheckFramebufferStatus(int target) { return 36053; }

    public enum SourceFactor {
        CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA, ONE_MINUS_CONSTANT_COLOR, ONE_MINUS_DST_ALPHA,
        ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR, SRC_ALPHA, SRC_ALPHA_SATURATE, SRC_COLOR, ZERO;
    }

    public enum DestFactor {
        CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA, ONE_MINUS_CONSTANT_COLOR, ONE_MINUS_DST_ALPHA,
        ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR, SRC_ALPHA, SRC_COLOR, ZERO;
    }
}
