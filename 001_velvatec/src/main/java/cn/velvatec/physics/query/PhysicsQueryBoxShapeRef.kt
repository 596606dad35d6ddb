/*
 * Describes a box shape by its half-extents, defaulting to unit scale, a 0.04 margin and contact
 * filtering off.
 */
package cn.velvatec.physics.query

data class PhysicsQueryBoxShapeRef(
    val halfExtents: PhysicsQueryVector3,
    override val scale: PhysicsQueryVector3 = PhysicsQueryVector3.ONE,
    override val margin: Float = 0.04f,
    override val contactFilterEnabled: Boolean = false
) : PhysicsQueryCollisionShapeRef
