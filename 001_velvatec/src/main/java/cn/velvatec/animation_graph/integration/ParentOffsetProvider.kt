package cn.velvatec.animation_graph.integration

import org.joml.Matrix4f

/** Supplies the parent transform (e.g. a world-space entity's rotation) applied under the model root. */
fun interface ParentOffsetProvider {
    /**
     * A fun interface, so a lambda returning the matrix can serve.
     */
    fun parentOffset(): Matrix4f
}
