/*
 * Converts between jME Bullet collision shapes and plain shape refs, in both directions. describe
 * reads a shape's geometry, plus the scale, margin and contact-filter flag shared by all variants.
 * For a compound shape it recurses into each child and records the child's local transform. create
 * rebuilds a shape from a ref with the same recursion, then reapplies the shared settings. Either
 * direction returns null when any shape in the tree is unsupported, so it never yields a partial
 * compound.
 */
package cn.velvatec.physics.query

import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.collision.shapes.CapsuleCollisionShape
import com.jme3.bullet.collision.shapes.CollisionShape
import com.jme3.bullet.collision.shapes.CompoundCollisionShape
import com.jme3.bullet.collision.shapes.SphereCollisionShape
import kotlin.math.max

object PhysicsQueryShapeCodec {
    fun describe(shape: CollisionShape): PhysicsQueryCollisionShapeRef? {
        val scale = PhysicsQueryVector3.from(shape.getScale(null))
        val margin = shape.margin
        val contactFilterEnabled = shape.isContactFilterEnabled
        return when (shape) {
            is BoxCollisionShape -> PhysicsQueryBoxShapeRef(
                halfExtents = PhysicsQueryVector3.from(shape.getHalfExtents(null)),
                scale = scale,
                margin = margin,
                contactFilterEnabled = contactFilterEnabled,
            )

            is SphereCollisionShape -> PhysicsQuerySphereShapeRef(
                radius = shape.radius,
                scale = scale,
                margin = margin,
                contactFilterEnabled = contactFilterEnabled,
            )

            is CapsuleCollisionShape -> PhysicsQueryCapsuleShapeRef(
                radius = shape.radius,
                height = shape.height,
                axis = shape.axis,
                scale = scale,
                margin = margin,
                contactFilterEnabled = contactFilterEnabled,
            )

            is CompoundCollisionShape -> {
                // mapNotNull silently drops any child that describe cannot encode. The size check
                // below turns such a drop into a null for the whole compound.
                val children = shape.listChildren().mapNotNull { child ->
                    val childRef = describe(child.shape) ?: return@mapNotNull null
                    PhysicsQueryCompoundChildShapeRef(
                        shape = childRef,
                        transform = PhysicsQueryTransform.from(child.copyTransform(null)),
                    )
                }
                // For example, a compound with 3 children, one of which is unsupported, yields 2
                // refs; 2 != 3, so describe returns null.
                if (children.size != shape.countChildren()) {
                    // Reject compounds that contain unsupported children.
                    return null
                }
                PhysicsQueryCompoundShapeRef(
                    children = children,
                    scale = scale,
                    margin = margin,
                    contactFilterEnabled = contactFilterEnabled,
                )
            }

            else -> null
        }
    }

    fun create(ref: PhysicsQueryCollisionShapeRef): CollisionShape? {
        val shape = when (ref) {
            is PhysicsQueryBoxShapeRef -> BoxCollisionShape(ref.halfExtents.toVector3f())

            is PhysicsQuerySphereShapeRef -> SphereCollisionShape(ref.radius)

            is PhysicsQueryCapsuleShapeRef -> CapsuleCollisionShape(ref.radius, ref.height, ref.axis)

            is PhysicsQueryCompoundShapeRef -> CompoundCollisionShape(max(1, ref.children.size)).apply {
                for (child in ref.children) {
                    // apply is inline, so this return exits create itself. One unsupported child
                    // discards the whole compound instead of leaving it half built.
                    val childShape = create(child.shape) ?: return null
                    addChildShape(childShape, child.transform.toTransform())
                }
            }
        }
        // These settings are applied after construction for every variant. A sphere's margin
        // therefore comes from the ref, not from the constructor.
        shape.setScale(ref.scale.toVector3f())
        shape.margin = ref.margin
        shape.setContactFilterEnabled(ref.contactFilterEnabled)
        return shape
    }
}
