package cn.velvatec.physics.query

/**
 * A collisionMask of -1 sets every bit, so by default the query matches all collision groups.
 */
data class PhysicsQueryShape(
    val shape: PhysicsQueryCollisionShapeRef,
    val transform: PhysicsQueryTransform,
    val collisionMask: Int = -1,
    val ignoredStableObjectId: Long? = null,
)
