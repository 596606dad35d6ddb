/*
 * Bundles pose, model and a mutable matrix cache, by default a new empty map per instance.
 */
package cn.velvatec.animation.ik.virtual

import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.model.origin.ModelOrigin
import org.joml.Matrix4f

data class VirtualIkLandmarkContext(
    val pose: PoseData,
    val model: ModelOrigin,
    val cache: MutableMap<String, Matrix4f> = LinkedHashMap(),
)
