package cn.velvatec.animation_graph.integration

import cn.velvatec.physics.query.PhysicsQueryTypes

/**
 * How a graph's world queries can run when its entity is batched with others: not at all needed
 * ([NO_QUERY]), only against the live world on the serial route ([SERIAL_ONLY]), or as ray queries
 * against a captured physics snapshot ([SNAPSHOT_RAY]).
 */
enum class AnimationQuerySnapshotRoute {
    NO_QUERY,
    SERIAL_ONLY,
    SNAPSHOT_RAY,
}

/** World-query node implementations that only cast rays, so a captured snapshot can serve them. */
private val SNAPSHOT_RAY_IMPLEMENTATION_IDS = setOf("sparkcore:raycast")

/** The route for a graph whose world-query nodes have the given implementation ids. */
internal fun classifyAnimationQuerySnapshotRoute(worldQueryImplementationIds: Collection<String>): AnimationQuerySnapshotRoute =
    when {
        // No world-query nodes: the graph can be batched without any snapshot.
        worldQueryImplementationIds.isEmpty() -> AnimationQuerySnapshotRoute.NO_QUERY
        // Every world-query node must be a ray cast; a single other implementation id sends the
        // whole graph to the serial route.
        worldQueryImplementationIds.all { it in SNAPSHOT_RAY_IMPLEMENTATION_IDS } -> AnimationQuerySnapshotRoute.SNAPSHOT_RAY
        else -> AnimationQuerySnapshotRoute.SERIAL_ONLY
    }

/** Captures [view] with its current generation; null when there is no view or it is not current. */
internal fun captureAnimationQuerySnapshot(view: PhysicsQueryTypes?): CapturedAnimationQuerySnapshot? {
    if (view == null || !view.isReady()) return null
    // Generation and published sequence are recorded at capture; a capture whose isCurrent() is
    // already false is dropped.
    return CapturedAnimationQuerySnapshot(view, view.generation, view.publishedPhysicsSequence)
        .takeIf { it.isCurrent() }
}
