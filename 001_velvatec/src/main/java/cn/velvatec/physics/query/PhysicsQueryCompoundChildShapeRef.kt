/*
 * Pairs one shape with its transform, as an entry in a compound shape's children list.
 */
package cn.velvatec.physics.query

data class PhysicsQueryCompoundChildShapeRef(
    val shape: PhysicsQueryCollisionShapeRef,
    val transform: PhysicsQueryTransform
)
