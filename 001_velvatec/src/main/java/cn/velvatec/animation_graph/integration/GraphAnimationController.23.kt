package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.ik.foot_planning.model.PredictIkFootPathPoint
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.root_motion.source.PredictIkPathTakeoverSource
import cn.velvatec.animation.rotation.RotationTurnSystem
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

open class GraphAnimationController {

    private val animController: AnimationPlaybackController
    var graphInstance: ParallelGraphInstance?
        protected set
    private var predictIkTakeoverStickyPublish: PredictIkTakeoverPublishedState? = null

    val turnSystem: RotationTurnSystem

    private fun resolvePredictIkTakeoverCandidateForSide(
        graph: ParallelGraphInstance,
        side: String,
        rawRemainingSwingSec: Float,
        activeSource: PredictIkPathTakeoverSource?
    ): PredictIkTakeoverCandidate? {
        val rawPath = readPredictIkPath(graph, side)
        if (rawPath.isEmpty()) {
            tracePredictIkRelease(
                "controller_takeover_candidate",
                "side=$side accepted=false reason=empty_path rawRemainingSwing=${formatDebugScalar(rawRemainingSwingSec.toDouble())}"
            )
            return null
        }
        val pathVersion = readGraphLong(
            graph,
            rawPath.hashCode().toLong(),
            "spark.predict_ik.$side.path_version",
            "$side.path_version"
        )
        val movementWindowActive = readGraphBoolean(
            graph,
            false,
            "spark.predict_ik.$side.movement_window_active",
            "$side.movement_window_active"
        )
        val clippedTrack = buildClippedProjectedPlanarPath(
            rawPath,
            rawPath.first().pointWorld,
            rawPath.last().pointWorld
        )
        val trackPoints = clippedTrack.movementPoints.map { it.pointWorld }
        val totalPlanarDistance = measureMovementPathLength(clippedTrack.movementPoints)
        // An active source or sticky publish only counts for this side if its path version
        // matches; a new path version makes the takeover fresh again.
        val matchingActiveSource = activeSource
            ?.takeIf { it.effectorId.equals(side, ignoreCase = true) && it.pathVersion == pathVersion }
        val stickyPublishForSide = predictIkTakeoverStickyPublish
            ?.takeIf { it.effectorId.equals(side, ignoreCase = true) && it.pathVersion == pathVersion }
            ?.takeIf { publishedState ->
                !isPredictIkTakeoverPublishedStateTerminal(publishedState)
            }
        val hasExistingTakeoverState = matchingActiveSource != null || stickyPublishForSide != null
        val publishedRemainingSwingSec = readGraphDouble(
            graph,
            0.0,
            "spark.predict_ik.$side.remaining_swing_sec_anim",
            "$side.remaining_swing_sec_anim"
        )
        val publishedSwingTotalSec = readGraphDouble(
            graph,
            0.0,
            "spark.predict_ik.$side.swing_total_sec_anim",
            "$side.swing_total_sec_anim"
        )
        // Remaining swing is taken from the first usable source in order: the matching active
        // source (only while it still has both time and planar distance left), then the
        // graph-published value, then the raw argument. Anything at or below 1e-4 counts as
        // nothing left.
        val observedRemainingSwingSec = when {
            matchingActiveSource != null &&
                matchingActiveSource.remainingTimeSec > 1e-4 &&
                matchingActiveSource.remainingPlanarDistance > 1e-4 ->
                matchingActiveSource.remainingTimeSec
            publishedRemainingSwingSec > 1e-4 -> publishedRemainingSwingSec
            rawRemainingSwingSec.isFinite() && rawRemainingSwingSec > 1e-4 -> rawRemainingSwingSec.toDouble()
            else -> 0.0
        }
        // A fresh takeover starts with a fixed swing budget.
        val normalizedRemainingSwingSec =
            if (!hasExistingTakeoverState && observedRemainingSwingSec > 1e-4) {
                // Only a start with no matching active source and no live sticky publish is reset
                // to 0.33 s; an existing takeover keeps the observed remaining time so its pacing
                // is not restarted each tick.
                0.33
            } else {
                observedRemainingSwingSec
            }
        val publishedStepProgress =
            readGraphDouble(
                graph,
                0.0,
                "spark.predict_ik.$side.step_progress",
                "$side.step_progress"
            ).toFloat().coerceIn(0f, 1f)
        // Swing phase is the elapsed fraction of the published total, e.g. total 0.5 s with 0.2 s
        // left gives 0.6. With no published total it is 0, and it is clamped to 0..1.
        val observedSwingPhase = if (publishedSwingTotalSec > 1e-4) {
            ((publishedSwingTotalSec - normalizedRemainingSwingSec) / publishedSwingTotalSec).toFloat()
        } else {
            0f
        }.coerceIn(0f, 1f)
        val bootstrapProgress = resolvePredictIkTakeoverBootstrapProgress(
            existingActiveProgress = matchingActiveSource?.progress,
            previousStickyProgress = stickyPublishForSide?.progress,
            publishedStepProgress = publishedStepProgress,
            observedSwingPhase = observedSwingPhase,
            observedClippedStepProgressEnd = clippedTrack.observedStepProgressEnd,
            isFreshTakeoverStart = !hasExistingTakeoverState
        )
        // Only a fresh takeover projects the entity's current position onto the track; an existing
        // one keeps its bootstrapped progress so the foot does not jump.
        val freshBootstrapProjection = if (hasExistingTakeoverState) {
            null
        } else {
            val currentRootWorld = (animatable.animatable as? Entity)
                ?.position()
            currentRootWorld?.let { resolvePredictIkFreshTakeoverBootstrapProjection(clippedTrack, it) }
        }
        // The projected distance wins over the progress estimate. With no entity or projection,
        // e.g. a 2.0 track at bootstrap progress 0.25 starts at 0.5, leaving 1.5.
        val initialPlanarDistance = freshBootstrapProjection
            ?.initialMovementDistance
            ?.coerceIn(0.0, totalPlanarDistance)
            ?: (totalPlanarDistance * bootstrapProgress)
                .coerceIn(0.0, totalPlanarDistance)
        // On a degenerate track of near-zero length, progress cannot be derived from distance, so
        // the bootstrap progress is used as is.
        val normalizedProgress = if (totalPlanarDistance > 1e-4) {
            (initialPlanarDistance / totalPlanarDistance).toFloat().coerceIn(0f, 1f)
        } else {
            bootstrapProgress
        }
        val remainingPlanarDistance =
            (totalPlanarDistance - initialPlanarDistance).coerceAtLeast(0.0)
        val targetPlanarSpeed = resolvePredictIkTakeoverTargetPlanarSpeed(
            remainingPlanarDistance = remainingPlanarDistance,
            remainingSwingSec = normalizedRemainingSwingSec,
            epsilon = 1e-4
        )
        val canStartFromPublishedWindow = movementWindowActive && trackPoints.size >= 2 &&
            remainingPlanarDistance > 1e-4
        // Rejection reasons are checked in order and only the first one is reported in the trace.
        val candidateDisabledReason = when {
            normalizedRemainingSwingSec <= 1e-4 -> "no_remaining_swing"
            shouldRejectPredictIkTakeoverConsumed(
                normalizedProgress,
                remainingPlanarDistance,
                hasExistingTakeoverState,
                movementWindowActive,
                publishedRemainingSwingSec,
                trackPoints.size
            ) -> "path_consumed"
            isLateFreshTakeoverStart(
                normalizedProgress,
                normalizedRemainingSwingSec,
                hasExistingTakeoverState
            ) -> "late_fresh_start"
            // A path with an inactive window, fewer than two track points or no planar distance
            // left is still accepted when an active source for the same side and version exists.
            !canStartFromPublishedWindow && matchingActiveSource == null -> "movement_window_inactive"
            else -> null
        }
        if (candidateDisabledReason != null) {
            tracePredictIkRelease(
                "controller_takeover_candidate",
                "side=$side accepted=false reason=$candidateDisabledReason " +
                    "pathSize=${rawPath.size} trackPoints=${trackPoints.size} pathVersion=$pathVersion " +
                    "movementWindow=$movementWindowActive totalPlanar=${formatDebugScalar(totalPlanarDistance)} " +
                    "initialPlanar=${formatDebugScalar(initialPlanarDistance)} remainingPlanar=${formatDebugScalar(remainingPlanarDistance)} " +
                    "normalizedProgress=${formatDebugScalar(normalizedProgress.toDouble())} bootstrapProgress=${formatDebugScalar(bootstrapProgress.toDouble())} projectedProgress=${formatDebugScalar(freshBootstrapProjection?.observedProgress?.toDouble())} " +
                    "stepProgress=${formatDebugScalar(publishedStepProgress.toDouble())} swingPhase=${formatDebugScalar(observedSwingPhase.toDouble())} clippedEnd=${formatDebugScalar(clippedTrack.observedStepProgressEnd.toDouble())} " +
                    "publishedRemaining=${formatDebugScalar(publishedRemainingSwingSec)} observedRemaining=${formatDebugScalar(observedRemainingSwingSec)} rawRemaining=${formatDebugScalar(rawRemainingSwingSec.toDouble())} matchedSource=${matchingActiveSource != null} matchedSticky=${stickyPublishForSide != null}"
            )
            return null
        }
        tracePredictIkRelease(
            "controller_takeover_candidate",
            "side=$side accepted=true pathSize=${rawPath.size} trackPoints=${trackPoints.size} pathVersion=$pathVersion " +
                "movementWindow=$movementWindowActive totalPlanar=${formatDebugScalar(totalPlanarDistance)} initialPlanar=${formatDebugScalar(initialPlanarDistance)} " +
                "remainingPlanar=${formatDebugScalar(remainingPlanarDistance)} normalizedProgress=${formatDebugScalar(normalizedProgress.toDouble())} bootstrapProgress=${formatDebugScalar(bootstrapProgress.toDouble())} projectedProgress=${formatDebugScalar(freshBootstrapProjection?.observedProgress?.toDouble())} " +
                "stepProgress=${formatDebugScalar(publishedStepProgress.toDouble())} swingPhase=${formatDebugScalar(observedSwingPhase.toDouble())} clippedEnd=${formatDebugScalar(clippedTrack.observedStepProgressEnd.toDouble())} " +
                "publishedRemaining=${formatDebugScalar(publishedRemainingSwingSec)} observedRemaining=${formatDebugScalar(observedRemainingSwingSec)} rawRemaining=${formatDebugScalar(rawRemainingSwingSec.toDouble())} resolvedRemaining=${formatDebugScalar(normalizedRemainingSwingSec)} matchedSource=${matchingActiveSource != null} matchedSticky=${stickyPublishForSide != null} speed=${formatDebugScalar(targetPlanarSpeed)} " +
                "yaw=${formatDebugScalar((matchingActiveSource?.currentYawDeg ?: stickyPublishForSide?.currentYawDeg ?: resolvePredictIkTakeoverYaw(trackPoints))?.toDouble())}"
        )
        return PredictIkTakeoverCandidate(
            effectorId = side,
            pathVersion = pathVersion,
            gameTimeAtStart = Long.MIN_VALUE,
            baseGameTime = Long.MIN_VALUE,
            trackPoints = trackPoints,
            totalPlanarDistance = totalPlanarDistance,
            remainingSwingSec = normalizedRemainingSwingSec,
            initialPlanarDistance = initialPlanarDistance,
            targetPlanarSpeed = targetPlanarSpeed,
            currentYawDeg = matchingActiveSource?.currentYawDeg
                ?: stickyPublishForSide?.currentYawDeg
                ?: resolvePredictIkTakeoverYaw(trackPoints)
        )
    }

    private fun currentPredictIkGameTime(): Long {
        // Long.MIN_VALUE marks "no game time" when the animatable is not an entity or has no
        // level.
        return (animatable.animatable as? Entity)?.level()?.gameTime ?: Long.MIN_VALUE
    }

    private fun readPredictIkPath(graph: ParallelGraphInstance, side: String): List<PredictIkFootPathPoint> =
        readPathPoints(
            graph,
            "spark.predict_ik.$side.path",
            "$side.path"
        )

    private fun readPathPoints(graph: ParallelGraphInstance, vararg keys: String): List<PredictIkFootPathPoint> {
        // A missing key or a value that is not a list yields an empty path; entries that cannot be
        // read are dropped one by one rather than failing the whole path.
        val raw = readGraphRaw(graph, *keys) ?: return emptyList()
        if (raw !is List<*>) {
            return emptyList()
        }
        return raw.mapNotNull { coercePredictIkPathPoint(it) }
    }

    private fun coercePredictIkPathPoint(raw: Any?): PredictIkFootPathPoint? {
        when (raw) {
            is PredictIkFootPathPoint -> return raw
            is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                val map = raw as Map<String, Any?>
                // Snake_case, camelCase and short keys are tried in that order; a map without a
                // readable point is skipped.
                val point = coerceVec3Value(map["point_world"] ?: map["pointWorld"] ?: map["point"]) ?: return null
                return PredictIkFootPathPoint(
                    t = when (val value = map["t"]) {
                        is Number -> value.toFloat()
                        is String -> value.toFloatOrNull() ?: 0f
                        else -> 0f
                    },
                    pointWorld = point,
                    normalWorld = coerceVec3Value(map["normal_world"] ?: map["normalWorld"] ?: map["normal"])
                )
            }
            else -> return null
        }
    }

    private fun coerceVec3Value(raw: Any?): Vec3? {
        return when (raw) {
            is Vec3 -> raw
            is List<*> -> {
                // Only the first three elements are read; extra elements are ignored and any
                // missing or non-numeric one rejects the vector.
                val x = (raw.getOrNull(0) as? Number)?.toDouble() ?: return null
                val y = (raw.getOrNull(1) as? Number)?.toDouble() ?: return null
                val z = (raw.getOrNull(2) as? Number)?.toDouble() ?: return null
                Vec3(x, y, z)
            }
            is Array<*> -> {
                val x = (raw.getOrNull(0) as? Number)?.toDouble() ?: return null
                val y = (raw.getOrNull(1) as? Number)?.toDouble() ?: return null
                val z = (raw.getOrNull(2) as? Number)?.toDouble() ?: return null
                Vec3(x, y, z)
            }
            is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                val map = raw as Map<String, Any?>
                val x = (map["x"] as? Number)?.toDouble() ?: return null
                val y = (map["y"] as? Number)?.toDouble() ?: return null
                val z = (map["z"] as? Number)?.toDouble() ?: return null
                Vec3(x, y, z)
            }
            else -> null
        }
    }

    private fun resolvePredictIkTakeoverYaw(points: List<Vec3>): Float? {
        for (index in 1 until points.size) {
            val from = points[index - 1]
            val to = points[index]
            val dx = to.x - from.x
            val dz = to.z - from.z
            // Segments with planar length squared at or below 1e-8 are skipped so a repeated point
            // does not yield an arbitrary heading; the negated form also skips NaN lengths.
            if (!(dx * dx + dz * dz <= 1e-8)) {
                // atan2(-dx, dz) gives yaw with +Z as 0 degrees and +X as -90, e.g. a step toward
                // +X gives -90; wrapDegrees maps it into the range -180..180.
                val yaw = Math.toDegrees(kotlin.math.atan2(-dx, dz)).toFloat()
                return Mth.wrapDegrees(yaw)
            }
        }
        return null
    }

    val animatable: AnimationAnimatable<*>
        get() = animController.animatable

    private fun shouldEnableIkSnapshot(definition: ParallelGraphDefinition): Boolean {
        // A rig pass needs the snapshot only when it names a graph; otherwise only IK nodes enable
        // it.
        if (definition.rigPassEnabled && definition.rigPassGraphId != null) {
            return true
        }
        return definition.nodes.any { node ->
            node.implId == "sparkcore:ik" || node.implId == "sparkcore:leg_ik"
        }
    }

}
