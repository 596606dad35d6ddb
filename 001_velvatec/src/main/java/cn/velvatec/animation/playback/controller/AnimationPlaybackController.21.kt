package cn.velvatec.animation.playback.controller

import cn.velvatec.DbeCore
import cn.velvatec.animation.ik.runtime.IkFootHitInfo
import cn.velvatec.animation.playback.sync.AnimationSyncGroupLogic
import cn.velvatec.animation_graph.integration.GraphAnimationController
import cn.velvatec.model.pose.ModelPose
import cn.velvatec.physics.PhysicsHost
import net.minecraft.world.phys.Vec3
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class AnimationPlaybackController {

    /**
     * The queued and consumed totals are kept separately; BufferedRootMotionDebugSnapshot reports
     * both.
     */
    private var meshRecoveryForwardPushQueuedTotalWorld: Vec3
    private var meshRecoveryForwardPushConsumedTotalWorld: Vec3
    private val ikMaxRays: Int
    private val syncGroupWeightThreshold: Float
    private var graphAnimationController: GraphAnimationController? = null

    data class BufferedRootMotionDebugSnapshot(
        val pendingDeltaWorld: Vec3,
        val lastFrameDeltaWorld: Vec3,
        val meshRecoveryForwardPushPendingDeltaWorld: Vec3,
        val meshRecoveryForwardPushQueuedTotalWorld: Vec3,
        val meshRecoveryForwardPushConsumedTotalWorld: Vec3
    )

    // Only samples that produce a hit count against the ray budget.
    private fun sampleIkEnvironmentBudgetedSample(
        raysUsed: Ref.IntRef,
        controller: AnimationPlaybackController,
        pose: ModelPose,
        physicsHost: PhysicsHost,
        name: String
    ): IkFootHitInfo? {
        /**
         * Once ikMaxRays samples have hit, every later call returns null without casting, so feet
         * sampled late in a frame can go unresolved. The caller shares raysUsed across calls to
         * keep one budget per pass.
         */
        if (raysUsed.element >= controller.ikMaxRays) return null
        val hit = controller.sampleFoot(pose, controller, physicsHost, name)
        /**
         * A miss leaves the counter unchanged, so with a budget of 4 and two misses, six samples
         * can be cast before the budget stops further rays.
         */
        if (hit != null) {
            raysUsed.element += 1
        }
        return hit
    }

    /**
     * The delta is the new time minus the old, so a follower pulled back from 0.8 to 0.5 logs
     * d=-0.3.
     */
    private fun describeRetimedFollower(controller: AnimationPlaybackController, entry: Map.Entry<AnimationPlaybackInstance, Float>): String {
        val follower = entry.key
        val oldTime = follower.typedTime
        val newTime = entry.value
        val delta = newTime - oldTime
        return "${follower.animIndex.name}:${controller.fmt(oldTime.toDouble())}->${controller.fmt(newTime.toDouble())},d=${controller.fmt(delta.toDouble())},w=${controller.fmt(follower.currentWeight.toDouble())},role=${follower.syncRole}"
    }

    private fun describeSyncMember(controller: AnimationPlaybackController, member: AnimationSyncGroupLogic.SyncMember): String {
        return "${member.ref.animIndex.name}:t=${controller.fmt(member.ref.typedTime.toDouble())},w=${controller.fmt(member.currentWeight.toDouble())},role=${member.role},state=${member.state}"
    }

    private fun describeFinalSyncMember(controller: AnimationPlaybackController, member: AnimationSyncGroupLogic.SyncMember): String {
        val ref = member.ref
        return "${ref.animIndex.name}:final=${controller.fmt(ref.typedTime.toDouble())},w=${controller.fmt(ref.currentWeight.toDouble())},state=${ref.state},role=${ref.syncRole}"
    }

    private fun describeSyncGroupInstance(controller: AnimationPlaybackController, instance: AnimationPlaybackInstance): String {
        return "${instance.animIndex.name}:t=${controller.fmt(instance.typedTime.toDouble())},w=${controller.fmt(instance.currentWeight.toDouble())},state=${instance.state},method=${instance.syncMethod},role=${instance.syncRole},len=${controller.fmt(instance.maxLength.toDouble())}"
    }

    private fun readGraphParameter(controller: AnimationPlaybackController, name: String): Any? {
        // Returns null when no graph controller is attached, so null can mean either no controller
        // or no value.
        return controller.graphAnimationController?.getGraphParameter(name)
    }

    private fun filterResettableSyncGroupInstances(
        candidates: Sequence<AnimationPlaybackInstance>,
        normalizedGroup: String
    ): Sequence<AnimationPlaybackInstance> {
        // Unlike collectActiveSyncGroupInstances, weight is not checked here, so an instance faded
        // to zero weight but still in ENTER or WORK is still reset.
        return candidates
            .filter { it.syncGroupName == normalizedGroup }
            .filter { it.syncMethod == AnimationPlaybackInstance.SyncMethod.SYNC_GROUP }
            .filter { it.state == AnimationPlaybackState.ENTER || it.state == AnimationPlaybackState.WORK }
    }

    private fun collectActiveSyncGroupInstances(
        controller: AnimationPlaybackController,
        normalizedGroup: String,
        candidates: Sequence<AnimationPlaybackInstance>
    ): Sequence<AnimationPlaybackInstance> {
        return candidates
            .filter { it.syncGroupName == normalizedGroup }
            .filter { it.syncMethod == AnimationPlaybackInstance.SyncMethod.SYNC_GROUP }
            .filter { it.currentWeight > controller.syncGroupWeightThreshold }
            .filter { it.state == AnimationPlaybackState.ENTER || it.state == AnimationPlaybackState.WORK }
    }

    /**
     * All four conditions must hold. A null or empty group name rejects the instance before the
     * weight and state checks run.
     */
    private fun shouldSolveSyncGroupInstance(controller: AnimationPlaybackController, instance: AnimationPlaybackInstance): Boolean {
        return !instance.syncGroupName.isNullOrEmpty() &&
            instance.syncMethod == AnimationPlaybackInstance.SyncMethod.SYNC_GROUP &&
            instance.currentWeight > controller.syncGroupWeightThreshold &&
            (instance.state == AnimationPlaybackState.ENTER || instance.state == AnimationPlaybackState.WORK)
    }

    /**
     * Uses the same conditions as shouldSolveSyncGroupInstance, so the debug output lists exactly
     * the instances that get solved; the two must change together.
     */
    private fun isSyncGroupDebugCandidate(controller: AnimationPlaybackController, instance: AnimationPlaybackInstance): Boolean {
        return !instance.syncGroupName.isNullOrEmpty() &&
            instance.syncMethod == AnimationPlaybackInstance.SyncMethod.SYNC_GROUP &&
            instance.currentWeight > controller.syncGroupWeightThreshold &&
            (instance.state == AnimationPlaybackState.ENTER || instance.state == AnimationPlaybackState.WORK)
    }

    data class CrossEntityPhysicsBatchEvaluatedTicket(
        val prepared: CrossEntityPhysicsBatchReadyTicket,
        val graphEvaluated: GraphAnimationController.FiveStageEvaluatedTicket
    )

    companion object {
        private val NPC_GRAPH_CADENCE_GAME_TICKS: Int

        private val NPC_GRAPH_ADAPTIVE_CADENCE_ENABLED: Boolean

        private val NPC_GRAPH_CADENCE_LOGGED = AtomicBoolean(false)

        /**
         * Both cadence values are fixed when the companion object is initialised and are not
         * changed here at runtime.
         */
        internal fun npcGraphAdaptiveCadenceEnabled(): Boolean {
            return NPC_GRAPH_ADAPTIVE_CADENCE_ENABLED
        }

        internal fun npcGraphMaxCadenceTicks(): Int {
            return NPC_GRAPH_CADENCE_GAME_TICKS
        }

        private fun logNpcGraphCadenceConfigOnce() {
            // compareAndSet lets exactly one caller log, even when several threads reach this at
            // once; every later call returns here.
            if (!NPC_GRAPH_CADENCE_LOGGED.compareAndSet(false, true)) return
            DbeCore.LOGGER.info(
                "[NpcGraphCadence] adaptive={} maxCadenceTicks={} rootMotionPolicy=high_frequency",
                NPC_GRAPH_ADAPTIVE_CADENCE_ENABLED,
                NPC_GRAPH_CADENCE_GAME_TICKS
            )
        }
    }
}
