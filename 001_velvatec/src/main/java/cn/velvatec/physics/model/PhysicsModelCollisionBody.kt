package cn.velvatec.physics.model

import com.jme3.bullet.objects.PhysicsRigidBody
import org.joml.Matrix4f
import java.util.concurrent.atomic.AtomicReference

/**
 * Runtime body generated from a collision-enabled animated-model bone.
 *
 * @property boneName Source bone in animation and model metadata.
 * @property body Bullet rigid body for the bone.
 * @property renderTransform Atomically shared transform for the bone.
 */
data class PhysicsModelCollisionBody(
    val boneName: String,
    val body: PhysicsRigidBody,
    val renderTransform: AtomicReference<Matrix4f> = AtomicReference(Matrix4f())
)
