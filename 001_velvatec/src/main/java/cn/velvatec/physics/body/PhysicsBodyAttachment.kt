package cn.velvatec.physics.body

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.physics.PhysicsHost
import cn.velvatec.physics.toBVector3f
import cn.velvatec.tools.util.InlineEventHandler
import cn.velvatec.tools.util.Subscription
import cn.velvatec.tools.util.onEvent
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.objects.PhysicsRigidBody
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import org.joml.Matrix4f
import org.joml.Vector3f

/**
 * Makes [entity] the body's owner, lists the body under its name in the entity's bodies, and
 * moves the body to the centre of the entity's bounding box on every physics tick.
 */
fun PhysicsRigidBody.attachToEntity(entity: Entity) {
    // The body is listed under the name it has at this moment. Renaming it later does not move the
    // entry in the host's map.
    owner = entity
    (entity as? PhysicsHost)?.allPhysicsBodies?.set(name, this)
    (this as InlineEventHandler).onEvent<PhysicsBodyEvent.Tick> {
        // This runs on every physics tick, so the body follows the entity each step. The returned
        // subscription is not kept here.
        setPhysicsLocation(entity.boundingBox.center.toBVector3f())
    }
}

/** Adds [body] to this level's physics space on the physics thread. */
fun Level.addPhysicsBody(body: PhysicsCollisionObject) {
    // The physics level is looked up on the calling thread and captured, so the task does no
    // lookup on the physics thread.
    val physicsLevel = physicsLevel
    physicsLevel.submitImmediateTask {
        // The contains check turns a second add of the same body into a no-op.
        if (!physicsLevel.world.contains(body)) physicsLevel.world.addCollisionObject(body)
    }
}

/**
 * Takes [body] out of this level's physics space on the physics thread and out of its owner's
 * bodies.
 */
fun Level.removePhysicsBody(body: PhysicsCollisionObject) {
    (body.owner as? PhysicsHost)?.allPhysicsBodies?.remove(body.name, body)
    // The owner's map is updated at once, but the space only when the task runs. In between, the
    // body is simulated without being listed. remove(name, body) leaves another body under the
    // same name alone.
    val physicsLevel = physicsLevel
    physicsLevel.submitImmediateTask {
        if (physicsLevel.world.contains(body)) physicsLevel.world.removeCollisionObject(body)
    }
}

/** Runs [handler] for every processed contact of this body until the subscription is closed. */
fun PhysicsCollisionObject.onCollideProcessed(handler: (PhysicsBodyEvent.Collide.Processed) -> Unit): Subscription =
    (this as InlineEventHandler).onEvent(handler)

/**
 * World matrix of [animatable]'s locator [socket] or, when no socket is named, of [bone]'s pivot,
 * moved by [offset] in that space and scaled by [modelScale]. Null when the model, the bone or the
 * locator is missing, or neither is named; blank names count as unset.
 */
fun physicsAttachmentWorldMatrix(
    animatable: AnimationAnimatable<*>,
    bone: String?,
    socket: String?,
    offset: Vector3f,
    modelScale: Float = 1f,
    partialTick: Float = 1f,
): Matrix4f? {
    val pose = animatable.modelController.model?.pose ?: return null
    // A named socket wins over the bone.
    val socketName = socket?.takeIf(String::isNotBlank)
    val boneName = bone?.takeIf(String::isNotBlank)
    val matrix = when {
        socketName != null -> pose.getWorldBoneLocatorMatrix(socketName, partialTick)
        // The bone name is checked against the model's bones first, so an unknown name yields null
        // without calling getBonePose.
        boneName != null && boneName in pose.model.origin.bones -> pose.getBonePose(boneName).getWorldBonePivotMatrix(partialTick)
        else -> null
    } ?: return null
    // The offset is applied in the pivot's space before the scale, so modelScale does not change
    // where the offset lands. It scales only what is later transformed by this matrix.
    return matrix.translate(offset).scale(modelScale)
}

/** Moves [body] to [animatable]'s bone [bone] (plus [offset] in its pivot space) on every physics tick. */
fun attachToBone(body: PhysicsRigidBody, animatable: AnimationAnimatable<*>, bone: String, offset: Vector3f): Subscription =
    attachToPose(body, animatable, bone, null, offset)

/** Moves [body] to [animatable]'s locator [socket] (plus [offset] in its space) on every physics tick. */
fun attachToLocator(body: PhysicsRigidBody, animatable: AnimationAnimatable<*>, socket: String, offset: Vector3f): Subscription =
    attachToPose(body, animatable, null, socket, offset)

private fun attachToPose(
    body: PhysicsRigidBody,
    animatable: AnimationAnimatable<*>,
    bone: String?,
    socket: String?,
    offset: Vector3f,
): Subscription = (body as InlineEventHandler).onEvent<PhysicsBodyEvent.Tick> {
    // When there is no pose, bone or locator, the body stays where it was for this tick.
    val matrix = physicsAttachmentWorldMatrix(animatable, bone, socket, offset) ?: return@onEvent
    // Only the translation is copied. The pose's rotation is not applied to the body.
    body.setPhysicsLocation(matrix.getTranslation(Vector3f()).toBVector3f())
}
