package cn.velvatec.effect.particle.client.render

import net.minecraft.client.renderer.RenderType
import net.minecraft.resources.ResourceLocation

/** The render type a particle material ("particles_alpha", "particles_add", ...) draws with. */
object ParticleRenderType {
    /**
     * Alpha, opaque and unknown materials all use cut-out without culling, so both faces of a quad
     * draw.
     */
    @JvmStatic
    fun fromMaterial(material: String?, texture: ResourceLocation): RenderType = when (material?.lowercase()) {
        // Additive: drawn like the glowing eyes layer, adding light to what is behind.
        "particles_add" -> RenderType.eyes(texture)
        "particles_blend" -> RenderType.entityTranslucent(texture)
        "particles_opaque" -> RenderType.entityCutoutNoCull(texture)
        // particles_alpha and unknown materials: alpha-tested cut-out.
        else -> RenderType.entityCutoutNoCull(texture)
    }
}
