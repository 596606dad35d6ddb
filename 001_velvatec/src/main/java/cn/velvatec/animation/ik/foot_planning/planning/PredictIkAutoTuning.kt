/*
 * Derives predictive IK tuning values from an animation clip, a movement speed and a model
 * skeleton. resolvePredictIkAutoTuning gathers three independent inputs: per-foot swing durations
 * (the peak x value of a curve bone's scale track, or else the gap between foot-down sync
 * markers), leg chain lengths summed from bone pivot distances (an explicit bone list, or else a
 * walk up from the foot bone), and the speed. Each path length is speed times swing duration plus
 * chain length, and any piece that is missing, non-finite or near zero is dropped. Each shared
 * value is the larger of the left and right values. Swing durations are cached per clip in a weak,
 * synchronized map, but only for the default 60 Hz sample rate.
 */
package cn.velvatec.animation.ik.foot_planning.planning

import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.sync.AnimationSyncMarker
import cn.velvatec.animation.sampling.AnimationKeyframeSampler
import cn.velvatec.animation.sampling.AnimationNumericKeyframeValueResolver
import cn.velvatec.animation_graph.util.NextStepTimeCurveProvider
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.origin.ModelOriginBone
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.max
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f

/**
 * Result of resolvePredictIkAutoTuning; a numeric field is null when its inputs were absent or
 * gave a non-finite or near-zero value.
 */
data class PredictIkAutoTuning(
    val animatedSpeed: Double? = null,
    val leftSwingDurationSec: Double? = null,
    val rightSwingDurationSec: Double? = null,
    val sharedSwingDurationSec: Double? = null,
    val leftLegChainBonesUsed: List<String> = emptyList(),
    val rightLegChainBonesUsed: List<String> = emptyList(),
    val leftLegChainLength: Double? = null,
    val rightLegChainLength: Double? = null,
    val sharedLegChainLength: Double? = null,
    val leftPathLength: Double? = null,
    val rightPathLength: Double? = null,
    val sharedPathLength: Double? = null
) {
    // Half the shared path length, only when it is finite and positive.
    val sharedProbeDistance: Double?
        get() = sharedPathLength?.div(2.0)?.takeIf { it.isFinite() && it > 0.0001 }

    /**
     * Equals the shared swing duration, which is the longer of the left and right durations.
     */
    val recoveryTimeSec: Double?
        get() = sharedSwingDurationSec
}

/**
 * Per-side swing durations in seconds; the shared value is the maximum of the non-null sides, or
 * null when both are null.
 */
private data class PredictIkSwingDurations(
    val leftSwingDurationSec: Double? = null,
    val rightSwingDurationSec: Double? = null,
    val sharedSwingDurationSec: Double? = null,
)

private data class PredictIkLegChainLengths(
    val leftLegChainBonesUsed: List<String> = emptyList(),
    val rightLegChainBonesUsed: List<String> = emptyList(),
    val leftLegChainLength: Double? = null,
    val rightLegChainLength: Double? = null,
    val sharedLegChainLength: Double? = null,
)

// Only results computed at the default sample rate are cached.
private val predictIkSwingDurationCache = Collections.synchronizedMap(WeakHashMap<AnimationClip, PredictIkSwingDurations>())

/**
 * Each input degrades on its own: a null animation leaves the durations null, and a null model
 * leaves the chain lengths null and the bone lists empty. Path lengths are still built from
 * whatever remains. Example: speed 2.0, left swing 0.4 s and left chain 0.9 give a left path
 * length of 0.8 + 0.9 = 1.7.
 */
fun resolvePredictIkAutoTuning(
    animation: AnimationClip?,
    animatedSpeed: Double?,
    model: ModelOrigin? = null,
    leftLegChainBoneNames: List<String> = emptyList(),
    rightLegChainBoneNames: List<String> = emptyList(),
    leftFootBoneName: String? = null,
    rightFootBoneName: String? = null,
    curveSampleRate: Float = 60.0f,
): PredictIkAutoTuning {
    /**
     * A NaN, infinite, zero or negative speed becomes null, so movement adds nothing to any path
     * length.
     */
    val normalizedSpeed = animatedSpeed?.takeIf { it.isFinite() && it > 0.0001 }
    val swingDurations = animation?.let { resolvePredictIkSwingDurations(it, curveSampleRate) }
    val legChainLengths = resolvePredictIkLegChainLengths(
        model = model,
        leftLegChainBoneNames = leftLegChainBoneNames,
        rightLegChainBoneNames = rightLegChainBoneNames,
        leftFootBoneName = leftFootBoneName,
        rightFootBoneName = rightFootBoneName,
    )
    return PredictIkAutoTuning(
        animatedSpeed = normalizedSpeed,
        leftSwingDurationSec = swingDurations?.leftSwingDurationSec,
        rightSwingDurationSec = swingDurations?.rightSwingDurationSec,
        sharedSwingDurationSec = swingDurations?.sharedSwingDurationSec,
        leftLegChainBonesUsed = legChainLengths.leftLegChainBonesUsed,
        rightLegChainBonesUsed = legChainLengths.rightLegChainBonesUsed,
        leftLegChainLength = legChainLengths.leftLegChainLength,
        rightLegChainLength = legChainLengths.rightLegChainLength,
        sharedLegChainLength = legChainLengths.sharedLegChainLength,
        leftPathLength = resolvePathLength(
            normalizedSpeed = normalizedSpeed,
            durationSec = swingDurations?.leftSwingDurationSec,
            legChainLength = legChainLengths.leftLegChainLength,
        ),
        rightPathLength = resolvePathLength(
            normalizedSpeed = normalizedSpeed,
            durationSec = swingDurations?.rightSwingDurationSec,
            legChainLength = legChainLengths.rightLegChainLength,
        ),
        sharedPathLength = resolvePathLength(
            normalizedSpeed = normalizedSpeed,
            durationSec = swingDurations?.sharedSwingDurationSec,
            legChainLength = legChainLengths.sharedLegChainLength,
        ),
    )
}

private fun resolvePredictIkLegChainLengths(
    model: ModelOrigin?,
    leftLegChainBoneNames: List<String>,
    rightLegChainBoneNames: List<String>,
    leftFootBoneName: String?,
    rightFootBoneName: String?,
): PredictIkLegChainLengths {
    if (model == null) {
        return PredictIkLegChainLengths()
    }
    val (leftChainLength, leftChainBones) = resolveLegChain(model, leftLegChainBoneNames, leftFootBoneName)
    val (rightChainLength, rightChainBones) = resolveLegChain(model, rightLegChainBoneNames, rightFootBoneName)
    // The shared chain length is the longer of the two sides, or null when neither side resolved.
    return PredictIkLegChainLengths(
        leftLegChainBonesUsed = leftChainBones,
        rightLegChainBonesUsed = rightChainBones,
        leftLegChainLength = leftChainLength,
        rightLegChainLength = rightChainLength,
        sharedLegChainLength = listOfNotNull(leftChainLength, rightChainLength).maxOrNull(),
    )
}

private fun resolveLegChain(
    model: ModelOrigin,
    chainBoneNames: List<String>,
    footBoneName: String?,
): Pair<Double?, List<String>> {
    // Names are trimmed and blank entries removed before lookup, so a list such as [" ", "thigh"]
    // counts as one name.
    val normalizedChainBoneNames = chainBoneNames.mapNotNull { name ->
        name.trim().takeIf { it.isNotBlank() }
    }
    val explicitChainLength = resolveLegChainLength(model, normalizedChainBoneNames)
    // The explicit chain is used only when it yields a length; otherwise both the length and the
    // reported bone list come from the walk up from the foot bone.
    if (explicitChainLength != null) {
        return explicitChainLength to normalizedChainBoneNames
    }

    return resolveFallbackLegChain(model, footBoneName)
}

private fun resolveLegChainLength(model: ModelOrigin, chainBoneNames: List<String>): Double? {
    // At least two bones are needed to form one segment.
    if (chainBoneNames.size < 2) {
        return null
    }
    // An unknown bone name returns null from the whole function, not just from the lambda, so the
    // fallback chain is used.
    val chainBones = chainBoneNames.map { boneName ->
        model.getBone(boneName) ?: return null
    }
    var totalLength = 0.0
    var segmentCount = 0
    // Sums the distances between consecutive pivots in list order and skips segments whose pivots
    // coincide. Example: pivots (0,0,0), (0,0.5,0) and (0,1,0) give 1.0.
    for (index in 0 until chainBones.lastIndex) {
        val segmentLength = distance(chainBones[index].pivot, chainBones[index + 1].pivot)
        if (segmentLength.isFinite() && segmentLength > 0.0001) {
            totalLength += segmentLength
            segmentCount++
        }
    }
    return totalLength.takeIf { segmentCount > 0 && it.isFinite() && it > 0.0001 }
}

// Walks up from the foot bone, collecting at most two non-degenerate segments.
private fun resolveFallbackLegChain(model: ModelOrigin, footBoneName: String?): Pair<Double?, List<String>> {
    // A missing, blank or unknown foot name gives a null length and an empty bone list.
    val footBone = footBoneName
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?.let(model::getBone)
        ?: return null to emptyList()

    var current: ModelOriginBone = footBone
    var parent: ModelOriginBone? = current.parent
    var totalLength = 0.0
    var segmentCount = 0
    val chainBoneNames = mutableListOf(current.name)
    // A parent whose pivot coincides with its child's is passed over without counting or being
    // recorded, so the walk can climb more than two levels. It stops at the root.
    while (parent != null && segmentCount < 2) {
        val segmentLength = distance(current.pivot, parent.pivot)
        if (segmentLength.isFinite() && segmentLength > 0.0001) {
            totalLength += segmentLength
            segmentCount++
            chainBoneNames += parent.name
        }
        current = parent
        parent = current.parent
    }
    // The names are reversed so they run from the highest collected ancestor down to the foot. If
    // no segment was found, the list still holds the foot name while the length is null.
    return totalLength.takeIf { it.isFinite() && it > 0.0001 } to chainBoneNames.asReversed()
}

/**
 * Euclidean distance between two pivot positions.
 */
private fun distance(a: Vec3, b: Vec3): Double {
    val dx = a.x - b.x
    val dy = a.y - b.y
    val dz = a.z - b.z
    return Math.sqrt(dx * dx + dy * dy + dz * dz)
}

private fun resolvePredictIkSwingDurations(
    animation: AnimationClip,
    curveSampleRate: Float,
): PredictIkSwingDurations {
    // Any other rate always recomputes and never stores a result, so the cached value for a clip
    // always reflects 60 Hz sampling. Weak keys let an entry disappear once its clip is no longer
    // reachable.
    if (curveSampleRate == 60.0f) {
        predictIkSwingDurationCache[animation]?.let { return it }
    }
    // Curves are looked up as bones whose name carries the "_curve." prefix.
    val leftCurvePeak = resolveCurvePeakSeconds(
        animation = animation,
        curveBoneName = "_curve.${NextStepTimeCurveProvider.leftCurveName}",
        curveSampleRate = curveSampleRate,
    )
    val rightCurvePeak = resolveCurvePeakSeconds(
        animation = animation,
        curveBoneName = "_curve.${NextStepTimeCurveProvider.rightCurveName}",
        curveSampleRate = curveSampleRate,
    )
    val leftMarkerDuration = resolveMarkerSwingDurationSec(
        animation = animation,
        swingFootMarkerName = NextStepTimeCurveProvider.leftFootDownMarkerName,
        plantedFootMarkerName = NextStepTimeCurveProvider.rightFootDownMarkerName,
    )
    val rightMarkerDuration = resolveMarkerSwingDurationSec(
        animation = animation,
        swingFootMarkerName = NextStepTimeCurveProvider.rightFootDownMarkerName,
        plantedFootMarkerName = NextStepTimeCurveProvider.leftFootDownMarkerName,
    )
    // For each side, the curve peak takes precedence and the marker gap is used only when the
    // curve gives nothing.
    return PredictIkSwingDurations(
        leftSwingDurationSec = leftCurvePeak ?: leftMarkerDuration,
        rightSwingDurationSec = rightCurvePeak ?: rightMarkerDuration,
        sharedSwingDurationSec = listOfNotNull(leftCurvePeak ?: leftMarkerDuration, rightCurvePeak ?: rightMarkerDuration).maxOrNull(),
    ).also {
        if (curveSampleRate == 60.0f) {
            predictIkSwingDurationCache[animation] = it
        }
    }
}

private fun resolveCurvePeakSeconds(
    animation: AnimationClip,
    curveBoneName: String,
    curveSampleRate: Float,
): Double? {
    // The curve value is read from the x component of the bone's scale track.
    val curveBone = animation.bones[curveBoneName] ?: return null
    if (curveBone.scale.isEmpty()) {
        return null
    }
    val animationLength = resolveAnimationLength(animation)
    if (animationLength <= 0.0001f) {
        return null
    }
    val sampleRate = curveSampleRate.takeIf { it.isFinite() && it > 0.001f } ?: 60.0f
    // The step is capped at the clip length so that a very short clip still gets samples at 0 and
    // at its end. Example: at 60 Hz with a 1.0 s clip, the step is about 0.0167 s.
    val sampleStepSec = (1.0f / sampleRate).coerceAtMost(animationLength)
    val sampleTimes = buildList {
        var sampleTime = 0.0f
        // The small margin stops a sample from landing almost on the end time, which is added
        // exactly on the next line.
        while (sampleTime < animationLength - 0.000001f) {
            add(sampleTime)
            sampleTime += sampleStepSec
        }
        add(animationLength)
        // Keyframe times, clamped into the clip, are sampled too, so a peak that sits on a key is
        // not missed between fixed steps.
        addAll(curveBone.scale.keys.map { it.coerceIn(0.0f, animationLength) })
    }
    var peakSeconds = Double.NEGATIVE_INFINITY
    for (timeSec in sampleTimes.distinct().sorted()) {
        val sampled = AnimationKeyframeSampler.sample(
            keyframes = curveBone.scale,
            time = timeSec,
            resolver = AnimationNumericKeyframeValueResolver,
            defaultValue = Vector3f(),
        )
        // The result is the largest sampled x value itself, taken as a duration in seconds, not
        // the time at which that value occurs.
        val peakCandidate = sampled.x.toDouble()
        if (peakCandidate.isFinite()) {
            peakSeconds = max(peakSeconds, peakCandidate)
        }
    }
    // A peak that is not positive returns null, so the marker-based duration is used instead.
    return peakSeconds.takeIf { it.isFinite() && it > 0.0001 }
}

private fun resolveMarkerSwingDurationSec(
    animation: AnimationClip,
    swingFootMarkerName: String,
    plantedFootMarkerName: String,
): Double? {
    val markers = animation.syncMarkers
    if (markers.isEmpty()) {
        return null
    }
    // Marker names are matched case-insensitively, and times are sorted so that the first later
    // swing marker is the nearest one.
    val plantedTimes = markers
        .asSequence()
        .filter { it.markerName.equals(plantedFootMarkerName, ignoreCase = true) }
        .map(AnimationSyncMarker::time)
        .sorted()
        .toList()
    val swingTimes = markers
        .asSequence()
        .filter { it.markerName.equals(swingFootMarkerName, ignoreCase = true) }
        .map(AnimationSyncMarker::time)
        .sorted()
        .toList()
    if (plantedTimes.isEmpty() || swingTimes.isEmpty()) {
        return null
    }
    val animationLength = resolveAnimationLength(animation)
    // Clips not marked TRUE or ONCE fall back to the provider's loop default.
    val looped = when (animation.loop) {
        AnimationLoop.TRUE -> true
        AnimationLoop.ONCE -> false
        else -> NextStepTimeCurveProvider.assumeLoop
    }
    // For each planted-foot marker, measures the gap to the first swing-foot marker strictly after
    // it and returns the longest gap. Example: planted at 0.2 and swing at 0.7 gives 0.5. In a
    // looped 1.0 s clip, planted at 0.8 with the only swing marker at 0.3 wraps to (1.0 - 0.8) +
    // 0.3 = 0.5.
    return plantedTimes
        .mapNotNull { plantedTime ->
            val nextSwingTime = swingTimes.firstOrNull { it > plantedTime + 0.000001f }
            when {
                nextSwingTime != null -> nextSwingTime - plantedTime
                // Wrap around to the first swing marker of the next loop.
                looped && animationLength > plantedTime + 0.000001f -> (animationLength - plantedTime) + swingTimes.first()
                else -> null
            }
        }
        .filter { it.isFinite() && it > 0.0001f }
        .maxOrNull()
        ?.toDouble()
}

/**
 * Tries the declared length first, then the latest scale keyframe time across all bones, then the
 * latest marker time. A result of 0 makes curve sampling give up.
 */
private fun resolveAnimationLength(animation: AnimationClip): Float {
    return animation.animationLength
        .takeIf { it.isFinite() && it > 0.0001f }
        ?: animation.bones.values
            .asSequence()
            .flatMap { bone -> bone.scale.keys.asSequence() }
            .filter { it.isFinite() && it > 0.0001f }
            .maxOrNull()
        ?: animation.syncMarkers
            .asSequence()
            .map(AnimationSyncMarker::time)
            .filter { it.isFinite() && it > 0.0001f }
            .maxOrNull()
        ?: 0.0f
}

/**
 * Distance travelled during the swing. Example: 2.0 × 0.4 = 0.8.
 */
private fun resolveMovementContribution(normalizedSpeed: Double?, durationSec: Double?): Double? {
    if (normalizedSpeed == null || durationSec == null) {
        return null
    }
    return (normalizedSpeed * durationSec).takeIf { it.isFinite() && it > 0.0001 }
}

/**
 * When both parts are absent, the empty sum is 0, which the final check turns into null.
 */
private fun resolvePathLength(normalizedSpeed: Double?, durationSec: Double?, legChainLength: Double?): Double? {
    val movementContribution = resolveMovementContribution(normalizedSpeed, durationSec)
    return listOfNotNull(
        movementContribution,
        legChainLength?.takeIf { it.isFinite() && it > 0.0001 },
    )
        .sum()
        .takeIf { it.isFinite() && it > 0.0001 }
}
