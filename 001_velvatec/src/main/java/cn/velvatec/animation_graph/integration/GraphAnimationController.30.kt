package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.rotation.RotationTurnSystem
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.npc.camera.CameraControlService
import cn.velvatec.npc.control.action.ActionWindowGameplayEffectState
import cn.velvatec.physics.PhysicsHost
import kotlin.math.atan2
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineDispatcher
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity

// This file shows part 30 of 51 of the GraphAnimationController class. It holds the
// facing, head-angle and body-rotation checks and the graph dispatch helpers.
// Members declared in other parts that this part uses:
//   private fun readFloatValue(raw: Any?): Float?
//   fun getAnimatable(): AnimationAnimatable<*>
//   private fun hasExternalRotationOwner(): Boolean
//   private fun executeGraphLocked(graph: ParallelGraphInstance, deltaTime: Float, animationDeltaTime: Float)
open class GraphAnimationController internal constructor(
    val animatableManager: AnimatableManager<*>
) {
    private var graphParameters: MutableMap<String, Any> = mutableMapOf()
    private val animController = AnimationPlaybackController(AnimatableGraphTarget(animatableManager))
    private val turnSystem: RotationTurnSystem = GroundTurnSystem()

    /**
     * Facing is owned by an action when a gameplay alignment is active or the cached camera state
     * locks action facing; non-living animatables never qualify.
     */
    private fun hasActionFacingOwner(): Boolean {
        val livingEntity = getAnimatable().animatable as? LivingEntity ?: return false
        val entityUuid = livingEntity.uuid
        if (ActionWindowGameplayEffectState.currentAlignment(entityUuid) != null) return true
        return CameraControlService.cachedState(livingEntity.id)?.actionFacingLocked == true
    }

    /**
     * Returns (yaw, pitch) from this entity's eyes to the camera's locked target, or null when
     * there is no lock, no living target, or no usable direction.
     */
    private fun resolveTargetLockHeadAngles(entity: LivingEntity?): Pair<Float, Float>? {
        val livingEntity = entity ?: return null
        val cameraState = CameraControlService.cachedState(livingEntity.id) ?: return null
        if (!cameraState.targetLocked || cameraState.targetEntityId < 0) return null
        val target = livingEntity.level().getEntity(cameraState.targetEntityId) as? LivingEntity ?: return null
        val delta = target.eyePosition.subtract(livingEntity.eyePosition)
        val dx = delta.x
        val dy = delta.y
        val dz = delta.z
        val horizontalDistance = sqrt(dx * dx + dz * dz)
        // A target almost directly above or below leaves yaw undefined, so no angles are returned
        // rather than a jittering heading; NaN positions also stop here.
        if (!horizontalDistance.isFinite() || horizontalDistance <= 1.0e-4) return null
        // Minecraft yaw is zero along +Z, while atan2(dz, dx) is zero along +X, hence the 90
        // degree shift; a target straight ahead at dz=1, dx=0 gives 90-90=0.
        val rawYaw = Math.toDegrees(atan2(dz, dx)).toFloat() - 90.0f
        val yaw = Mth.wrapDegrees(rawYaw)
        // Pitch is negated because Minecraft pitch is positive when looking down; a target one
        // block up at one block away gives -45.
        val pitch = (-Math.toDegrees(atan2(dy, horizontalDistance)).toFloat())
            .coerceIn(-90.0f, 90.0f)
        return yaw to pitch
    }

    fun shouldSuppressVanillaBodyRotation(): Boolean =
        turnSystem.enabled && shouldSuppressVanillaBodyRotation(
            graphParameters["spark.locomotion.body_facing_mode"],
            animController.rootMotionConfig.runtimePolicy.ownsYawRotation,
            hasExternalRotationOwner()
        )

    /**
     * A maximum body yaw offset applies only in "game" body facing mode with the turn system on;
     * otherwise null means no limit from the graph.
     */
    fun gameBodyMaxYawOffsetOrNull(): Float? =
        if (turnSystem.enabled &&
            graphParameters["spark.locomotion.body_facing_mode"] == "game"
        ) {
            resolveGameBodyMaxYawOffset(
                graphParameters["spark.locomotion.game_body_max_yaw_offset"]
            )
        } else {
            null
        }

    internal fun legDirectionLagConfig(): GraphLegDirectionLagConfig =
        resolveGraphLegDirectionLagConfig(graphParameters)

    private fun resolveTurnSystemViewYaw(livingEntity: LivingEntity?, entity: Entity?): Float? {
        // NPC publishers drive facing through the aimYaw graph parameter; if it is missing or
        // unreadable the view yaw is used instead.
        if (livingEntity != null && graphParameters["spark.locomotion.publisher"] == "npc") {
            readFloatValue(graphParameters["aimYaw"])?.let { return it }
        }
        return livingEntity?.getViewYRot(1.0f) ?: entity?.yRot
    }

    private fun resolveDispatcherFromPhysicsLevel(): CoroutineDispatcher? {
        val host = getAnimatable().animatable as? PhysicsHost
        return host?.physicsLevel?.animGraphDispatcher
    }

    private fun executeGraph(
        graph: ParallelGraphInstance,
        deltaTime: Float,
        animationDeltaTime: Float
    ) {
        // Running under the graph's lifecycle lock keeps execution from overlapping a lifecycle
        // change of the same graph.
        graph.withLifecycleLock {
            executeGraphLocked(graph, deltaTime, animationDeltaTime)
        }
    }

}
