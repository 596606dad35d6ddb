// Stand-in for Minecraft's blaze3d (not served here): the render state. The stand-in has no GL: state
// calls do nothing; the matrices are kept.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static ShaderInstance shader;

    private RenderSystem() {}

    /**
     * Never throws here, unlike Minecraft, which fails when called off the render thread.
     */
    public static void assertOnRenderThread() {}
    public static void assertOnRenderThreadOrInit() {}
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void enableCull() {}
    public static void disableCull() {}
    public static void depthMask(boolean mask) {}
    public static void enableScissor(int x, int y, int width, int height) {}
    public static void disableScissor() {}
    public static void viewport(int x, int y, int width, int height) {}
    public static void activeTexture(int texture) {}
    public static void bindTexture(int texture) {}
    public static void defaultBlendFunc() {}
    public static void blendEquation(int mode) {}
    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {}
    public static void blendFuncSeparate(GlStateManager.SourceFactor srcRgb, GlStateManager.DestFactor dstRgb, GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {}
    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {}
    public static void setShaderColor(float r, float g, float b, float a) {}
    public static void setShaderTexture(int unit, ResourceLocation texture) {}
    public static void setShaderTexture(int unit, int texture) {}
    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }
    public static ShaderInstance getShader() { return shader; }
    /**
     * Does nothing here, so getModelViewMatrix never follows the model-view stack; Minecraft
     * copies the stack into the model-view matrix at this call.
     */
    public static void applyModelViewMatrix() {}
    public static Matrix4f getProjectionMatrix() { return PROJECTION; }
    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }
    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW_STACK; }
    /**
     * A fixed size here, whereas Minecraft asks the GL driver.
     */
    public static int maxSupportedTextureSize() { return 16384; }
    public static void backupGlState(net.neoforged.neoforge.client.GlStateBackup state) {}
    public static void restoreGlState(net.neoforged.neoforge.client.GlStateBackup state) {}
    public static void clearColor(float r, float g, float b, float a) {}
    public static void clear(int mask, boolean checkError) {}
    public static void lineWidth(float width) {}
}
