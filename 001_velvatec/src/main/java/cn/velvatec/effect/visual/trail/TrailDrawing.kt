package cn.velvatec.effect.visual.trail

import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.RenderType
import net.minecraft.resources.ResourceLocation

/** Draws one trail batch with [texture] at once: [draw] fills the buffer, which is then flushed. */
fun drawTrailImmediate(texture: ResourceLocation, draw: (VertexConsumer) -> Unit) {
    val bufferSource = Minecraft.getInstance().renderBuffers().bufferSource()
    val renderType = RenderType.entityTranslucent(texture)
    draw(bufferSource.getBuffer(renderType))
    bufferSource.endBatch(renderType)
}
