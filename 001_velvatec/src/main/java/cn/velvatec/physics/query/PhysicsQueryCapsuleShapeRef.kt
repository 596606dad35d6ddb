/*
 * Describes a capsule by radius, height and an axis index; unlike the other shapes, its margin
 * defaults to the radius.
 */
package cn.velvatec.physics.query

data class PhysicsQueryCapsuleShapeRef(
    val radius: Float,
    val height: Float,
    val axis: Int,
    override val scale: PhysicsQueryVector3 = PhysicsQueryVector3.ONE,
    override val margin: Float = radius,
    override val contactFilterEnabled: Boolean = false
) : PhysicsQueryCollisionShapeRef
