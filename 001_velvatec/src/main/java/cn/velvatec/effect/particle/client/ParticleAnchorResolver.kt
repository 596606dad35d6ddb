package cn.velvatec.effect.particle.client

import cn.velvatec.animation.AnimationAnimatable
import net.minecraft.world.entity.Entity
import org.joml.Matrix4f

/**
 * World matrix of a named anchor on an entity: a locator of its animated model when it has one,
 * else the entity's feet. Without an entity, the identity.
 */
object ParticleAnchorResolver {
    /**
     * A partial tick of 1.0 takes the pose at the current tick.
     */
    @JvmStatic
    @JvmOverloads
    fun resolveMatrix(entity: Entity?, locator: String?, partialTick: Float = 1.0f): Matrix4f {
        if (entity == null) return Matrix4f()
        // A blank or whitespace-only locator counts as no locator.
        val name = locator?.trim()?.takeIf { it.isNotEmpty() }
        if (name != null) {
            val pose = (entity as? AnimationAnimatable<*>)?.modelController?.model?.pose
            val matrix = pose?.getWorldBoneLocatorMatrix(name, partialTick)
            // The result is copied, so the caller may change it. An unknown locator, or an entity
            // with no animated model, falls through to the feet.
            if (matrix != null) return Matrix4f(matrix)
        }
        return Matrix4f().translate(entity.x.toFloat(), entity.y.toFloat(), entity.z.toFloat())
    }
}
