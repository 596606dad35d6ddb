package cn.velvatec.physics.model

import com.jme3.bullet.collision.shapes.CompoundCollisionShape

/**
 * Collision shape derived from one animated-model bone.
 *
 * @property boneName Source bone.
 * @property shape Compound collision shape for the bone.
 * @property childCount Number of child shapes in [shape].
 */
data class PhysicsModelBoneCollisionSpec(
    val boneName: String,
    val shape: CompoundCollisionShape,
    val childCount: Int
)
