package cn.velvatec.model.origin

/** One corner of a cube face: position in model units and texture coordinates (0..1). */
data class ModelOriginVertex(
    val x: Float,
    val y: Float,
    val z: Float,
    val u: Float = 0f,
    val v: Float = 0f,
) {
    /** The same corner with new texture coordinates. */
    fun remap(u: Float, v: Float): ModelOriginVertex = copy(u = u, v = v)
}
