package cn.velvatec.physics.query

/**
 * [collisionGroup] is the mask of groups the query matches; -1 sets every bit, so by default the
 * query matches all collision groups.
 */
data class PhysicsQueryShape(
    val shapeRef: PhysicsQueryCollisionShapeRef,
    val transform: PhysicsQueryTransform,
    val collisionGroup: Int = -1,
    val ignoredStableObjectId: Long? = null,
)
