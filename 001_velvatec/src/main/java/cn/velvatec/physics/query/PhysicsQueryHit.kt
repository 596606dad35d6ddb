/*
 * Records one query hit: the object struck, its owning entity, how far along the query it lay, and
 * its collision state.
 */
package cn.velvatec.physics.query

import java.util.UUID

data class PhysicsQueryHit(
    val stableObjectId: Long,
    val ownerEntityId: Int?,
    val ownerEntityUuid: UUID?,
    val distance: Double,
    val fraction: Double,
    val normal: PhysicsQueryVector3,
    val collisionGroup: Int,
    val isStatic: Boolean,
    val isKinematic: Boolean,
    val generation: Long
)
