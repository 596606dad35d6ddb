package cn.velvatec.animation_graph.data

/**
 * A polyline of points ordered by their parameter, in the space named by [space]; [metadata]
 * carries what the producer attached (e.g. path_version, effector_id, duration_seconds).
 */
data class PathData(
    val points: List<PathPointData> = emptyList(),
    val space: String = "world",
    val metadata: Map<String, Any?> = emptyMap()
)
