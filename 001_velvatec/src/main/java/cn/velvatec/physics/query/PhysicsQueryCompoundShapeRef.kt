/*
 * Describes a shape built from transformed child shapes, which may themselves be compounds; its
 * defaults match those of the box shape.
 */
package cn.velvatec.physics.query

data class PhysicsQueryCompoundShapeRef(
    val children: List<PhysicsQueryCompoundChildShapeRef>,
    override val scale: PhysicsQueryVector3 = PhysicsQueryVector3.ONE,
    override val margin: Float = 0.04f,
    override val contactFilterEnabled: Boolean = false
) : PhysicsQueryCollisionShapeRef
