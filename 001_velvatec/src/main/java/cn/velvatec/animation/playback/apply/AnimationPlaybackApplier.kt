package cn.velvatec.animation.playback.apply

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation.root_motion.runtime.RootMotionApplicationFrame
import cn.velvatec.animation.root_motion.runtime.RootMotionApplicationWrappers
import cn.velvatec.physics.event.PhysicsEntityTickEvent
import net.minecraft.world.phys.Vec3
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent
import kotlin.math.abs

/**
 * predictIkTakeoverOwnsHorizontal is accepted but does not affect the result; any of the other
 * three flags suppresses.
 */
internal fun shouldSuppressBufferedRootMotionHorizontal(
    freezeHorizontalForMeshRecoveryWait: Boolean,
    suppressOtherHorizontalForMeshRecoveryForwardPush: Boolean,
    predictIkTakeoverOwnsHorizontal: Boolean,
    suppressAirborneRootMotionHorizontal: Boolean,
): Boolean {
    return freezeHorizontalForMeshRecoveryWait ||
        suppressOtherHorizontalForMeshRecoveryForwardPush ||
        suppressAirborneRootMotionHorizontal
}

/**
 * Drives the animation controllers of animated entities: each physics substep of an entity steps
 * its animation (posted as PhysicsEntityTickEvent, or called directly by the physics level), and
 * each game tick applies the root motion buffered since the last one, runs the controller's
 * per-tick work and completes its logic tick.
 */
object AnimationPlaybackApplier {
    fun dispatchPhysicsEntityTick(entity: AnimationEntityAnimatable<*>, substepIndex: Int, substepCount: Int) {
        val controller = entity.animController
        controller.markPhysicsSubstepForDiagnostics(substepIndex, substepCount)
        controller.physTick()
    }

    @SubscribeEvent
    fun onPhysicsEntityTick(event: PhysicsEntityTickEvent) {
        val entity = event.entity as? AnimationEntityAnimatable<*> ?: return
        dispatchPhysicsEntityTick(entity, event.substepIndex, event.substepCount)
    }

    /**
     * Before the entity's tick (so before its travel), the buffered root-motion translation and
     * mesh-recovery forward push become its movement: the translation replaces the horizontal
     * velocity, and the vertical one only when it has a vertical part; the registered wrappers
     * may then reshape the result.
     */
    @SubscribeEvent
    fun onEntityTickPre(event: EntityTickEvent.Pre) {
        val entity = event.entity
        val controller = (entity as? AnimationEntityAnimatable<*>)?.animController ?: return
        val rawDelta = controller.consumeRootMotionTranslation()
        val forwardPush = controller.consumeMeshRecoveryForwardPushTranslation()
        if (rawDelta.lengthSqr() <= 1.0e-12 && forwardPush.lengthSqr() <= 1.0e-12) return
        val suppressHorizontal = shouldSuppressBufferedRootMotionHorizontal(
            controller.shouldFreezeHorizontalMotionForMeshRecoveryWait(),
            controller.consumeMeshRecoveryForwardPushHorizontalBypass(),
            controller.shouldSuppressOtherHorizontalMotionForPredictIkTakeover(),
            false,
        )
        val appliedDelta = if (suppressHorizontal) Vec3(0.0, rawDelta.y, 0.0) else rawDelta
        val verticalMovement = if (abs(appliedDelta.y) > 1e-9) appliedDelta.y else entity.deltaMovement.y
        val combined = Vec3(appliedDelta.x, verticalMovement, appliedDelta.z).add(forwardPush)
        entity.deltaMovement = RootMotionApplicationWrappers.wrap(
            RootMotionApplicationFrame(entity, rawDelta, appliedDelta, combined, controller.rootMotionConfig)
        )
    }

    /** The entity's logic tick: the controller's per-tick work, then its slots advance one logic step. */
    @SubscribeEvent
    fun onEntityTick(event: EntityTickEvent.Post) {
        val controller = (event.entity as? AnimationEntityAnimatable<*>)?.animController ?: return
        controller.tick()
        controller.graphAnimationController?.onLogicTickCompleted() ?: controller.onLogicTickCompleted()
    }
}
