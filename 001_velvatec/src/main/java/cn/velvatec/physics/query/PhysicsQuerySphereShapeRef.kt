/*
 * Plain sphere data. When margin is omitted, it defaults to the radius rather than a fixed
 * constant.
 */
package cn.velvatec.physics.query

data class PhysicsQuerySphereShapeRef(
    val radius: Float,
    override val scale: PhysicsQueryVector3 = PhysicsQueryVector3.ONE,
    override val margin: Float = radius,
    override val contactFilterEnabled: Boolean = false,
) : PhysicsQueryCollisionShapeRef
