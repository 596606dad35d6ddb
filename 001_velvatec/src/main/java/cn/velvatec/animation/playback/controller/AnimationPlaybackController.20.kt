package cn.velvatec.animation.playback.controller

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.ik.runtime.IkFootHitInfo
import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchEvent
import cn.velvatec.animation.playback.notify.AnimationNotifyEventBus
import cn.velvatec.animation.playback.sync.AnimationSyncGroupLogic
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerPosition
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerTickRecord
import cn.velvatec.model.pose.ModelPose
import cn.velvatec.physics.PhysicsHost
import cn.velvatec.physics.toBVector3f
import cn.velvatec.tools.util.math.SpaceConversion
import cn.velvatec.tools.util.math.toVec3
import com.jme3.bullet.collision.PhysicsRayTestResult
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import kotlin.math.cos

class AnimationPlaybackController(
    private val animatable: AnimationAnimatable<*>,
    private var mode: AnimationPlaybackMode,
    private val animNotifyLogger: Logger,
    private val traceAnimationNotifyQueue: Boolean,
    private var ikTraceUp: Float,
    private var ikTraceDown: Float,
    private var ikWalkableAngleDeg: Float,
    private var ikFootHeight: Float
) {

    private val syncGroupStates = mutableMapOf<String, SyncGroupRuntimeState>()
    private val externalSyncGroupInstances = mutableSetOf<AnimationPlaybackInstance>()

    private fun dispatchAnimationNotifyEvent(event: AnimationNotifyDispatchEvent) {
        logAnimationNotifyFlush(event)
        AnimationNotifyEventBus.dispatch(event)
    }

    private fun logAnimationNotifyFlush(event: AnimationNotifyDispatchEvent) {
        val payload = event.payload
        val notifySource = payload["notifySource"]?.toString() ?: "unknown"
        // A blank token is logged as null, not as an empty string.
        val requestToken = payload["requestToken"]?.toString()?.takeIf { it.isNotBlank() }
        val customPayload = payload["customPayload"]
        // A top-level comboStage wins. Otherwise it is read from a customPayload map, and a
        // non-map payload yields null.
        val comboStage = payload["comboStage"]
            ?: (customPayload as? Map<*, *>)?.get("comboStage")

        // Checked before the call so the long argument list is not built when debug tracing is
        // off. The event is still dispatched either way.
        if (traceAnimationNotifyQueue && animNotifyLogger.isDebugEnabled) {
            animNotifyLogger.debug(
                "[AnimationNotifyQueueFlush] source={} notify={} key={} phase={} entity={} gameTime={} collectedGameTime={} postUpdateGameTime={} animation={} authoredNotifyTime={} sampleTime={} requestToken={} sampleSource={} triggerWeight={} triggerWeightThreshold={} comboStage={} queueSequence={} thread={}",
                notifySource,
                event.notifyName,
                event.notifyKey,
                event.phase.id,
                event.entity?.id,
                event.gameTime,
                payload["collectedGameTime"],
                payload["postUpdateGameTime"],
                payload["animationId"],
                payload["authoredNotifyTime"],
                payload["sampleTime"] ?: payload["timeSeconds"],
                requestToken,
                payload["sampleSource"],
                payload["triggerWeight"],
                payload["triggerWeightThreshold"],
                comboStage,
                payload["queueSequence"],
                Thread.currentThread().name
            )
        }
    }

    /**
     * 重置同步组 phase：刷新组内匹配的实例，并清除该组的同步运行时状态。
     *
     * 返回被刷新的实例数；组名为空或没有匹配实例时返回 0。
     */
    fun resetSyncGroupPhase(groupName: String): Int {
        val normalizedGroup = groupName.trim()
        // A blank group name matches nothing, so it returns 0 without touching syncGroupStates.
        if (normalizedGroup.isEmpty()) return 0

        val allInstances = LinkedHashSet<AnimationPlaybackInstance>()
        allInstances.addAll(externalSyncGroupInstances)
        // Group names match after trimming and ignoring case. Stopped instances and non-MAIN roles
        // are never refreshed.
        val instances = allInstances.asSequence()
            .filter { it.syncGroupName?.trim()?.takeIf(String::isNotEmpty)?.equals(normalizedGroup, ignoreCase = true) ?: false }
            .filter { !it.stopped }
            .filter { it.syncRole == AnimationSyncInstanceRole.MAIN }
            .toList()
        if (instances.isEmpty()) return 0

        instances.forEach { it.refresh() }
        // Runs only when at least one instance was refreshed. The next phase query then has no
        // stored leader, mode or marker history to reuse.
        syncGroupStates.remove(normalizedGroup)
        return instances.size
    }

    fun getSyncGroupPhase(groupName: String): SyncGroupPhase? {
        val normalizedGroup = groupName.trim()
        if (normalizedGroup.isEmpty()) return null

        val allInstances = LinkedHashSet<AnimationPlaybackInstance>()
        allInstances.addAll(externalSyncGroupInstances)
        val activeInstances = allInstances.asSequence()
            .filter { it.syncGroupName?.trim()?.takeIf(String::isNotEmpty)?.equals(normalizedGroup, ignoreCase = true) ?: false }
            .filter { it.syncRole == AnimationSyncInstanceRole.MAIN }
            .filter { it.animator === this && it.ownerVersion == ownerVersion }
            .filter {
                // An instance counts as active if it still carries weight above 0.0001, or is
                // fading in, playing or blending out, even at zero weight.
                it.currentWeight > 0.0001 ||
                    it.state == AnimationInstanceState.FADE_IN ||
                    it.state == AnimationInstanceState.PLAYING ||
                    it.state == AnimationInstanceState.BLENDING_OUT
            }
            .toList()
        if (activeInstances.isEmpty()) return null

        val lastState = syncGroupStates[normalizedGroup]
        // A single member needs no alignment. It is its own leader, and the mode is MARKER only
        // when it has unique marker names, otherwise LENGTH.
        val snapshot = if (activeInstances.size == 1) {
            val members = activeInstances.map(::buildSyncMember)
            val leaderMember = members.firstOrNull() ?: return null
            val markers = leaderMember.uniqueMarkerNames
            SyncPhaseSnapshot(
                leader = leaderMember,
                validMarkers = markers,
                syncMode = if (markers.isNotEmpty()) AnimationSyncGroupLogic.SyncMode.MARKER else AnimationSyncGroupLogic.SyncMode.LENGTH,
                normalizedTime = normalizedTimeOf(leaderMember.ref)
            )
        } else {
            val members = activeInstances.map(::buildSyncMember)
            // Stored leader, source and marker data from the last state keep the alignment
            // continuous across calls. Null here means no group can be aligned.
            val result = AnimationSyncGroupLogic.alignGroup(
                leaderId = lastState?.lastLeader?.let(::buildSyncMemberId),
                members = members,
                lastSourceId = lastState?.lastSourceId,
                lastSourceTime = lastState?.lastSourceTime,
                lastMarkerPosition = lastState?.lastMarkerPosition,
                currentValidMarkers = lastState?.lastValidMarkers
            ) ?: return null
            val leader = members.firstOrNull { it.ref == result.leaderRef } ?: return null
            SyncPhaseSnapshot(leader, result.validMarkers, result.syncMode, result.normalizedTime)
        }
        // A stored sync mode takes precedence over the one derived from this snapshot.
        val effectiveMode = lastState?.lastSyncMode ?: snapshot.syncMode
        val validMarkers = snapshot.validMarkers
        val currentMarkerPosition = if (validMarkers.isNotEmpty()) {
            snapshot.leader.computeMarkerPosition(validMarkers) ?: AnimationSyncMarkerPosition.INVALID
        } else {
            AnimationSyncMarkerPosition.INVALID
        }
        // In MARKER mode the phase is meaningless without a valid marker position, so the query
        // fails instead of returning INVALID.
        if (effectiveMode == AnimationSyncGroupLogic.SyncMode.MARKER && !currentMarkerPosition.isValid) {
            return null
        }

        return SyncGroupPhase(
            leaderRef = snapshot.leader.ref,
            validMarkers = validMarkers,
            markerPosition = currentMarkerPosition,
            syncMode = effectiveMode,
            normalizedTime = lastState?.lastNormalizedTime ?: snapshot.normalizedTime,
            markerSyncStartPosition = lastState?.lastMarkerSyncStartPosition ?: AnimationSyncMarkerPosition.INVALID,
            markerSyncEndPosition = lastState?.lastMarkerSyncEndPosition ?: currentMarkerPosition,
            markerTickRecord = lastState?.lastMarkerTickRecord
                ?: if (currentMarkerPosition.isValid) {
                    buildMarkerTickRecord(snapshot.leader.ref, currentMarkerPosition)
                } else {
                    AnimationSyncMarkerTickRecord()
                },
            markersPassedThisTick = lastState?.lastMarkersPassedThisTick ?: emptyList()
        )
    }

    @JvmOverloads
    fun getRootMotionDeltaForMinecraftTick(deltaTime: Double = 0.0): Vec3 {
        val animator = animatable
        // Animatables that are not an AnimationController have no model, so they contribute no
        // root motion.
        val model = (animator as? AnimationController)?.model ?: return Vec3.ZERO
        return animator.rootForwardDelta(model, deltaTime).toVec3()
    }

    // Formats a map entry as "key:value" for the sync group query description.
    private fun describeSyncGroupPhaseQueryEntry(entry: Map.Entry<*, *>): CharSequence =
        "${entry.key}:${entry.value}"

    // Describes one playback instance for the sync group query description.
    private fun describeSyncGroupPhaseQueryInstance(instance: AnimationPlaybackInstance): CharSequence {
        // Reading marker names may throw, so failure falls back to no markers. Sorting keeps the
        // description stable, and an empty set prints as "none".
        val markers = runCatching { instance.origin.uniqueMarkerNames }
            .getOrDefault(emptySet())
            .sorted()
            .joinToString("+")
            .ifBlank { "none" }
        return "id=${buildSyncMemberId(instance)},anim=${instance.animIndex.name},group=${instance.syncGroupName ?: "null"}" +
            ",method=${instance.syncMethod},role=${instance.syncRole},state=${instance.state}" +
            ",w=${fmt(instance.currentWeight.toDouble())},time=${fmt(instance.typedTime.toDouble())}" +
            ",len=${fmt(instance.maxLength.toDouble())},markers=$markers"
    }

    private fun sampleIkEnvironmentWorldPivot(pose: ModelPose, boneName: String): Vec3? {
        val bone = pose.bonePoses[boneName] ?: return null
        return bone.getWorldBonePivotInternal(Vec3.ZERO).toVec3()
    }

private fun sampleIkEnvironmentSampleFoot(
        pose: ModelPose,
        physicsHost: PhysicsHost,
        boneName: String
    ): IkFootHitInfo? {
        val bone = pose.bonePoses[boneName] ?: return null
        val sampleFootWorld = bone.getWorldBonePivotInternal(Vec3.ZERO).toVec3()
        // The ray starts ikTraceUp above the foot pivot and ends ikTraceDown below it, so ground
        // slightly above the foot is still found.
        val traceUp = Vec3(sampleFootWorld.x, sampleFootWorld.y + ikTraceUp, sampleFootWorld.z)
        val traceDown = Vec3(sampleFootWorld.x, sampleFootWorld.y - ikTraceDown, sampleFootWorld.z)
        // The component-space foot position is returned in every result, grounded or not.
        val sampleFootComponent = SpaceConversion.positionToComponentSpace(
            sampleFootWorld,
            SpaceConversion.IkVectorSpace.WORLD,
            animatable
        )
        val start = org.joml.Vector3f(
                sampleFootWorld.x.toFloat(),
                sampleFootWorld.y.toFloat() + ikTraceUp,
                sampleFootWorld.z.toFloat()
            ).toBVector3f()
        val end = org.joml.Vector3f(
                sampleFootWorld.x.toFloat(),
                sampleFootWorld.y.toFloat() - ikTraceDown,
                sampleFootWorld.z.toFloat()
            ).toBVector3f()

        val results = ArrayList<PhysicsRayTestResult>()
        physicsHost.physicsLevel.world.rayTest(start, end, results)
        // Only static collision objects count as ground. Of those, the smallest hitFraction is the
        // hit nearest the ray start.
        val closest = results.asSequence()
            .filter { it.collisionObject?.isStatic == true }
            .minByOrNull { it.hitFraction }
            ?: return IkFootHitInfo(
                grounded = false,
                sampleFootWorld = sampleFootWorld,
                sampleFootComponent = sampleFootComponent,
                groundHitWorld = null,
                groundHitY = sampleFootWorld.y.toFloat(),
                groundNormalWorld = null,
                solvedTargetOffsetY = 0f,
                footMaxHeight = 0f,
                footPointSampleWorld = sampleFootWorld,
                hitBlockPos = null,
                hitBlockDirection = null,
                hitUpSurface = false
            )

        // hitFraction runs from 0 at start to 1 at end. For example, start y=10.5, end y=9.0 and
        // fraction 0.4 give hit y = 10.5 - 0.6 = 9.9.
        val hit = start.add(end.subtract(start).mult(closest.hitFraction))
        val groundHitWorld = Vec3(hit.x.toDouble(), hit.y.toDouble(), hit.z.toDouble())
        val groundNormalWorld = closest.getHitNormalLocal(null)!!.toVec3()
        // This is the foot's height above the hit. It is negative when the hit lies above the foot
        // pivot.
        val footMaxHeight = (sampleFootWorld.y - hit.y).toFloat()
        // A surface is walkable when its normal's y is at least cos(maxAngle). A 45° limit gives
        // about 0.707, so steeper surfaces are reported as ungrounded but keep their normal.
        val walkableCos = cos(Math.toRadians(ikWalkableAngleDeg.toDouble())).toFloat()
        if (groundNormalWorld.y < walkableCos) {
            return IkFootHitInfo(
                grounded = false,
                sampleFootWorld = sampleFootWorld,
                sampleFootComponent = sampleFootComponent,
                groundHitWorld = null,
                groundHitY = sampleFootWorld.y.toFloat(),
                groundNormalWorld = groundNormalWorld,
                solvedTargetOffsetY = 0f,
                footMaxHeight = 0f,
                footPointSampleWorld = sampleFootWorld,
                hitBlockPos = null,
                hitBlockDirection = null,
                hitUpSurface = false
            )
        }

        // A negative foot height is clamped to 0, which also makes the slope offset 0.
        val footHeight = ikFootHeight.toDouble().coerceAtLeast(0.0)
        // On a slope, a foot of height h touches the surface only when lifted to h / normal.y, so
        // the extra lift is h / ny - h. For example, h=0.1 and ny=0.8 give 0.125 - 0.1 = 0.025.
        // The 1e-6 guard avoids dividing by a near-zero y.
        val slopeOffset = if (groundNormalWorld.y > 1.0e-6) {
            footHeight / groundNormalWorld.y.toDouble() - footHeight
        } else {
            0.0
        }
        val solvedY = groundHitWorld.y + slopeOffset
        // The target offset is measured from the sampled foot pivot, so a negative value moves the
        // foot down onto the ground.
        val solvedTargetOffsetY = (solvedY - sampleFootWorld.y).toFloat()
        return IkFootHitInfo(
            grounded = true,
            sampleFootWorld = sampleFootWorld,
            sampleFootComponent = sampleFootComponent,
            groundHitWorld = groundHitWorld,
            groundHitY = groundHitWorld.y.toFloat(),
            groundNormalWorld = groundNormalWorld,
            solvedTargetOffsetY = solvedTargetOffsetY,
            footMaxHeight = footMaxHeight,
            footPointSampleWorld = sampleFootWorld,
            hitBlockPos = null,
            hitBlockDirection = null,
            hitUpSurface = false
        )
    }

}
