package cn.velvatec.animation_graph.data

/** A polyline of points ordered by their parameter, in the space named by [space]. */
data class PathData(
    val points: List<PathPointData> = emptyList(),
    val space: String = "world"
)
