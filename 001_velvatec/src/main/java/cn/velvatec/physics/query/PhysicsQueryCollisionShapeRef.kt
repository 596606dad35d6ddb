/*
 * Sealed interface for shape descriptions; every shape supplies scale, margin and a contact-filter
 * flag.
 */
package cn.velvatec.physics.query

sealed interface PhysicsQueryCollisionShapeRef {
    val scale: PhysicsQueryVector3
    val margin: Float
    val contactFilterEnabled: Boolean
}
