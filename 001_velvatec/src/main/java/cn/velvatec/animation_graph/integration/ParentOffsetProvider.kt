package cn.velvatec.animation_graph.integration

import org.joml.Matrix4f

/**
 * Supplies the transform of the parent an animated model is attached to (for example the rotation
 * of the world-space entity carrying it). The renderer that owns a controller sets it before the
 * first tick.
 */
fun interface ParentOffsetProvider {
    fun parentOffset(): Matrix4f
}
