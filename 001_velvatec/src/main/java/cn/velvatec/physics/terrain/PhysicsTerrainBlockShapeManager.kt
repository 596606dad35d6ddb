package cn.velvatec.physics.terrain

import cn.velvatec.physics.level.PhysicsLevel
import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.math.Vector3f
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.state.BlockState

/**
 * Turns a block's collision boxes into bullet boxes in block-local space (the block's lower corner
 * at the origin). They are cached per block state in [SHAPE_CACHE].
 */
class PhysicsTerrainBlockShapeManager(private val level: PhysicsLevel) {
    /** One collision box of a block: its bullet shape and its centre in block-local space. */
    class BlockBox(val shape: BoxCollisionShape, val center: Vector3f)

    @Suppress("PropertyName")
    val SHAPE_CACHE: MutableMap<BlockState, List<BlockBox>> = java.util.concurrent.ConcurrentHashMap()

    /** The boxes of [state] at [pos]; empty for a block nothing collides with. */
    fun boxesOf(state: BlockState, pos: BlockPos): List<BlockBox> {
        /**
         * Air returns before the cache, so it is never stored.
         */
        if (state.isAir) return emptyList()
        return SHAPE_CACHE.getOrPut(state) {
            // The cache key is the state alone, so the shape computed at the first position seen
            // is reused at every position with that state. Boxes flat on any axis are dropped
            // next; a state with only such boxes caches an empty list.
            state.getCollisionShape(level.mcLevel, pos).toAabbs()
                .filter { it.xsize > 0.0 && it.ysize > 0.0 && it.zsize > 0.0 }
                .map { box ->
                    val center = box.center
                    // Half extents and centre are in block-local space. A full block gives half
                    // extents 0.5, 0.5, 0.5 centred at (0.5, 0.5, 0.5).
                    BlockBox(
                        BoxCollisionShape((box.xsize / 2).toFloat(), (box.ysize / 2).toFloat(), (box.zsize / 2).toFloat()),
                        Vector3f(center.x.toFloat(), center.y.toFloat(), center.z.toFloat()),
                    )
                }
        }
    }
}
