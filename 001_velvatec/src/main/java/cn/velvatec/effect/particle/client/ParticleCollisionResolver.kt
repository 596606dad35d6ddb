package cn.velvatec.effect.particle.client

import net.minecraft.core.BlockPos
import net.minecraft.world.level.Level

/**
 * Tells a colliding particle whether a point is inside something solid. The emitter keeps a
 * particle out of solid points, bouncing or stopping it as its collision settings say.
 */
fun interface ParticleCollisionResolver {
    /**
     * The level may be null. The world resolver then finds nothing solid.
     */
    fun isSolid(level: Level?, x: Double, y: Double, z: Double): Boolean

    companion object {
        /** Solid below the plane at [y], nothing else (used where no world blocks may be read). */
        @JvmStatic
        fun horizontalPlane(y: Double): ParticleCollisionResolver =
            ParticleCollisionResolver { _, _, py, _ -> py < y }

        /** Solid where the level holds a block that blocks motion. */
        @JvmStatic
        fun world(): ParticleCollisionResolver = ParticleCollisionResolver { level, x, y, z ->
            level != null && level.getBlockState(BlockPos.containing(x, y, z)).blocksMotion()
        }
    }
}
