/*
 * Minecraft RenderTarget whose color attachment is an RGBA16F half-float texture, so values
 * outside 0..1 can be stored. The constructor calls resize, and the base class responds by calling
 * the overridden createBuffers. That method allocates the framebuffer and color texture, plus an
 * optional depth texture with packed stencil when stencil is on. It then attaches them, checks
 * completeness and clears, and finally restores the GL framebuffer and texture bindings it found.
 */
package cn.velvatec.effect.particle.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/**
 * Framebuffer with an RGBA16F color attachment.
 */
public final class HalfFloatRenderTarget extends RenderTarget {

    /**
     * super(hasDepth) sets useDepth, which createBuffers reads. The assertion must hold before
     * resize starts making GL calls.
     */
    public HalfFloatRenderTarget(int width, int height, boolean hasDepth, boolean notifyOnResize) {
        super(hasDepth);
        RenderSystem.assertOnRenderThreadOrInit();
        this.resize(width, height, notifyOnResize);
    }

    @Override
    public void createBuffers(int width, int height, boolean clearBuffer) {
        RenderSystem.assertOnRenderThreadOrInit();

        // Rejects zero, negative or oversized dimensions before any GL object exists; for example
        // 0x600, or a width one above maxSupportedTextureSize, throws.
        int maxSize = RenderSystem.maxSupportedTextureSize();
        if (width <= 0 || height <= 0 || width > maxSize || height > maxSize) {
            throw new IllegalArgumentException("Invalid RGBA16F target size " + width + "x" + height);
        }

        // Remember the current bindings so they can be restored afterwards
        int previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        // The finally block restores the bindings even when a step such as checkStatus throws, so
        // the caller's GL state is not left pointing at this target.
        try {
            // The view size is set equal to the full buffer size.
            this.width = width;
            this.viewWidth = width;
            this.height = height;
            this.viewHeight = height;
            this.frameBufferId = GlStateManager.glGenFramebuffers();
            this.colorTextureId = TextureUtil.generateTextureId();

            // Runs after colorTextureId is assigned, because the base class applies the linear
            // filter to that texture.
            setFilterMode(GL11.GL_LINEAR);
            GlStateManager._bindTexture(this.colorTextureId);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12Compat.CLAMP_TO_EDGE);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12Compat.CLAMP_TO_EDGE);
            // Null data reserves storage without uploading pixels, and GL_HALF_FLOAT paired with
            // GL_RGBA16F is what gives the attachment its float precision.
            GlStateManager._texImage2D(
                    GL11.GL_TEXTURE_2D,
                    0,
                    GL30.GL_RGBA16F,
                    width,
                    height,
                    0,
                    GL11.GL_RGBA,
                    GL30.GL_HALF_FLOAT,
                    null
            );

            // Depth is a texture, not a renderbuffer, so it can be sampled later. Nearest
            // filtering and compare mode NONE make sampling return raw depth values.
            if (this.useDepth) {
                this.depthBufferId = TextureUtil.generateTextureId();
                GlStateManager._bindTexture(this.depthBufferId);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12Compat.CLAMP_TO_EDGE);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12Compat.CLAMP_TO_EDGE);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
                // With stencil enabled, a packed 32-bit float depth plus 8-bit stencil format is
                // used, with the matching packed pixel type.
                if (isStencilEnabled()) {
                    GlStateManager._texImage2D(
                            GL11.GL_TEXTURE_2D,
                            0,
                            GL30.GL_DEPTH32F_STENCIL8,
                            width,
                            height,
                            0,
                            GL30.GL_DEPTH_STENCIL,
                            GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV,
                            null
                    );
                } else {
                    GlStateManager._texImage2D(
                            GL11.GL_TEXTURE_2D,
                            0,
                            GL11.GL_DEPTH_COMPONENT,
                            width,
                            height,
                            0,
                            GL11.GL_DEPTH_COMPONENT,
                            GL11.GL_FLOAT,
                            null
                    );
                }
            }

            // Binding GL_FRAMEBUFFER changes both the draw and read bindings, which is why both
            // are saved and restored.
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, this.frameBufferId);
            GlStateManager._glFramebufferTexture2D(
                    GL30.GL_FRAMEBUFFER,
                    GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D,
                    this.colorTextureId,
                    0
            );
            // The attachment point must match the format chosen above: depth-stencil for the
            // packed format, plain depth otherwise.
            if (this.useDepth) {
                GlStateManager._glFramebufferTexture2D(
                        GL30.GL_FRAMEBUFFER,
                        isStencilEnabled() ? GL30.GL_DEPTH_STENCIL_ATTACHMENT : GL30.GL_DEPTH_ATTACHMENT,
                        GL11.GL_TEXTURE_2D,
                        this.depthBufferId,
                        0
                );
            }
            this.checkStatus();
            this.clear(clearBuffer);
        } finally {
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
            GlStateManager._bindTexture(previousTexture);
        }
    }

    /**
     * Holds the clamp-to-edge wrap value used for the color and depth textures.
     */
    private static final class GL12Compat {
        private static final int CLAMP_TO_EDGE = 33071;
    }
}
