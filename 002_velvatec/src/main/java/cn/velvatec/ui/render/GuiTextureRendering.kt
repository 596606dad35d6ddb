package cn.velvatec.ui.render

import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferUploader
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.Tesselator
import com.mojang.blaze3d.vertex.VertexFormat
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.resources.ResourceLocation

/**
 * Draws the texture region from (0, 0) to (maxU, maxV) at (x, y) with alpha blending, tinted by
 * the ARGB [color].
 */
fun GuiGraphics.blitTransparent(
    texture: ResourceLocation,
    x: Float,
    y: Float,
    maxU: Float,
    maxV: Float,
    width: Float,
    height: Float,
    color: Int,
) = blitTransparent(texture, x, y, 0f, maxU, 0f, maxV, width, height, color)

/**
 * Draws the texture region u0..u1 by v0..v1 at (x, y) in the given size with alpha blending,
 * tinted by the ARGB [color]; the pose stack's transform applies.
 */
fun GuiGraphics.blitTransparent(
    texture: ResourceLocation,
    x: Float,
    y: Float,
    u0: Float,
    u1: Float,
    v0: Float,
    v1: Float,
    width: Float,
    height: Float,
    color: Int,
) {
    // A zero or negative size draws nothing; the u and v ranges are not checked.
    if (width <= 0f || height <= 0f) return
    // Texture unit 0 and the position-texture-colour shader match the vertex format begun below.
    RenderSystem.setShaderTexture(0, texture)
    RenderSystem.setShader(GameRenderer::getPositionTexColorShader)
    RenderSystem.enableBlend()
    RenderSystem.defaultBlendFunc()
    val matrix = pose().last().pose()
    val buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR)
    // Corners go top-left, bottom-left, bottom-right, top-right, each with its matching u and v.
    buffer.addVertex(matrix, x, y, 0f).setUv(u0, v0).setColor(color)
    buffer.addVertex(matrix, x, y + height, 0f).setUv(u0, v1).setColor(color)
    buffer.addVertex(matrix, x + width, y + height, 0f).setUv(u1, v1).setColor(color)
    buffer.addVertex(matrix, x + width, y, 0f).setUv(u1, v0).setColor(color)
    BufferUploader.drawWithShader(buffer.buildOrThrow())
    // Blending is left off after the call, whatever its state was before.
    RenderSystem.disableBlend()
}
