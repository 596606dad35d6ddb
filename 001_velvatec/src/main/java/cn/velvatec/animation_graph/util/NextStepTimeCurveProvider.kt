/*
 * Bakes a left and a right "next step time" curve into each animation clip and stores each one as
 * an extra bone whose scale.x keyframes hold seconds. preBakeAll walks every model's clip set and
 * skips models that are absent or lack either foot bone. For each clip that does not yet have the
 * curve bone, it takes samples from foot-down sync markers when possible and otherwise from
 * NextStepTimeCurveExtractor. The settings on this object are read when preBakeAll runs, so they
 * must be set before it is called. Clips are changed in place, and a curve bone that already
 * exists is never replaced, so calling it again bakes only the clips still missing a curve.
 */
package cn.velvatec.animation_graph.util

import cn.velvatec.DbeCore
import cn.velvatec.animation.asset.AnimationBone
import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.asset.AnimationInterpolationType
import cn.velvatec.animation.asset.AnimationKeyframe
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import net.minecraft.world.phys.Vec3
import kotlin.math.max

/**
 * NextStepTime 统一配置与预烘焙入口。
 *
 * 在【这个 object】改参数，然后调用 [preBakeAll] 即可。
 *
 * 存储约定：
 * - 曲线骨骼名：`_curve.$curveName`
 * - 用 keyframe 的 `scale.x` 记录曲线值（单位：秒）
 */
object NextStepTimeCurveProvider {
    private val logger = DbeCore.logger("NextStepTimeCurve")

    /**
     * 是否启用 nextStepTime 曲线的预烘焙。
     */
    var autoPreBakeEnabled: Boolean = true

    /**
     * Samples per second. It goes into the extractor Config and also sets the marker path's sample
     * times; a value of zero or less makes the marker path return nothing.
     */
    var preBakeSampleRate: Float = 60f

    // --- 可调阈值与零速度策略（传给 NextStepTimeCurveExtractor.Config） ---
    var lockSpeed: Float = 0.06f
    /**
     * These threshold values are passed unchanged into NextStepTimeCurveExtractor.Config and are
     * not used anywhere else in this object.
     */
    var unlockSpeed: Float = 0.12f
    var lockAngularSpeedDeg: Float = 18f
    var unlockAngularSpeedDeg: Float = 36f
    var stableFramesRequired: Int = 2
    /**
     * Also decides looping in the marker path when a clip's loop mode is neither TRUE nor ONCE.
     */
    var assumeLoop: Boolean = true

    // --- 骨骼与曲线命名约定 ---
    var leftFootBoneName: String = "leftFoot"
    var rightFootBoneName: String = "rightFoot"

    // 曲线名字（存储为 `_curve.$name`）
    var leftCurveName: String = "spark_next_step_time_left"
    var rightCurveName: String = "spark_next_step_time_right"

    /**
     * 优先用“同步标记”来生成 nextStepTime。
     *
     * 约定标记名（可改）：
     * - [leftFootDownMarkerName]
     * - [rightFootDownMarkerName]
     *
     * 如果动画没有这两个标记（或任何一个缺失），将 fallback 到基于骨骼速度的 [NextStepTimeCurveExtractor]。
     */
    var preferSyncMarkers: Boolean = true
    var leftFootDownMarkerName: String = "LeftFootDown"
    var rightFootDownMarkerName: String = "RightFootDown"

    /**
     * 为多个模型集合烘焙 nextStepTime 曲线，并作为曲线骨骼写回 AnimationClip.bones。
     */
    fun preBakeAll(
        animationSets: Map<ModelIndex, AnimationClipSet>,
        models: Map<ModelIndex, ModelOrigin>
    ) {
        if (!autoPreBakeEnabled) {
            logger.info("NextStepTime 预烘焙已关闭（autoPreBakeEnabled=false）")
            return
        }

        // Built once per call from the current field values, so every clip in this pass uses the
        // same settings.
        val cfg = NextStepTimeCurveExtractor.Config(
            sampleRate = preBakeSampleRate,
            lockSpeed = lockSpeed,
            unlockSpeed = unlockSpeed,
            lockAngularSpeedDeg = lockAngularSpeedDeg,
            unlockAngularSpeedDeg = unlockAngularSpeedDeg,
            stableFramesRequired = stableFramesRequired,
            assumeLoop = assumeLoop
        )

        val leftBoneKey = "_curve.$leftCurveName"
        val rightBoneKey = "_curve.$rightCurveName"

        var modelCount = 0
        var animCount = 0
        var bakedLeft = 0
        var bakedRight = 0
        var bakedFromMarkers = 0
        var skippedMissingModel = 0
        var skippedMissingBones = 0

        for ((modelIndex, set) in animationSets) {
            val model = models[modelIndex]
            if (model == null) {
                skippedMissingModel++
                continue
            }
            // Both feet are required even though each side's extraction uses only one foot bone.
            if (!model.hasBone(leftFootBoneName) || !model.hasBone(rightFootBoneName)) {
                skippedMissingBones++
                continue
            }
            modelCount++

            for (anim in set.animations.values) {
                animCount++
                if (!anim.bones.containsKey(leftBoneKey)) {
                    // An empty result means nothing could be computed, and then no bone is added
                    // for that side.
                    val samples = extractPreferMarkers(anim, model, leftFootBoneName, cfg, isLeft = true)
                    if (samples.isNotEmpty()) {
                        anim.bones[leftBoneKey] = buildCurveBoneAnimation(samples)
                        // Set after insertion so that the curve bone points back to the clip that
                        // owns it.
                        anim.bones[leftBoneKey]?.rootAnimation = anim
                        bakedLeft++
                        if (preferSyncMarkers && hasFootDownMarkers(anim)) bakedFromMarkers++
                    }
                }
                if (!anim.bones.containsKey(rightBoneKey)) {
                    val samples = extractPreferMarkers(anim, model, rightFootBoneName, cfg, isLeft = false)
                    if (samples.isNotEmpty()) {
                        anim.bones[rightBoneKey] = buildCurveBoneAnimation(samples)
                        anim.bones[rightBoneKey]?.rootAnimation = anim
                        bakedRight++
                        if (preferSyncMarkers && hasFootDownMarkers(anim)) bakedFromMarkers++
                    }
                }
            }
        }

        logger.info(
            "NextStepTime 预烘焙完成: models=$modelCount, anims=$animCount, left=$bakedLeft, right=$bakedRight, skipNoModel=$skippedMissingModel, skipNoFootBones=$skippedMissingBones"
        )
        if (bakedFromMarkers > 0) {
            logger.info(
                "NextStepTime baked from sync markers: {} (markerNames: '{}', '{}')",
                bakedFromMarkers, leftFootDownMarkerName, rightFootDownMarkerName
            )
        }
        logger.info(
            "Curves: left='{}' right='{}' (stored as _curve.<name> scale.x)",
            leftCurveName, rightCurveName
        )
    }

    private fun extractPreferMarkers(
        animation: AnimationClip,
        model: ModelOrigin,
        footBoneName: String,
        cfg: NextStepTimeCurveExtractor.Config,
        isLeft: Boolean
    ): List<NextStepTimeCurveExtractor.Sample> {
        // Markers are used only when both the left and right names are present; an empty marker
        // result still falls back to the velocity-based extractor.
        if (preferSyncMarkers && hasFootDownMarkers(animation)) {
            val marker = extractFromFootDownMarkers(animation, cfg.sampleRate, isLeft)
            if (marker.isNotEmpty()) return marker
        }
        return NextStepTimeCurveExtractor.extract(animation, model, footBoneName, cfg)
    }

    private fun hasFootDownMarkers(animation: AnimationClip): Boolean {
        val markers = animation.syncMarkers
        if (markers.isEmpty()) return false
        // Names are compared ignoring case, so "leftfootdown" also matches.
        val hasLeft = markers.any { it.markerName.equals(leftFootDownMarkerName, ignoreCase = true) }
        val hasRight = markers.any { it.markerName.equals(rightFootDownMarkerName, ignoreCase = true) }
        return hasLeft && hasRight
    }

    private fun extractFromFootDownMarkers(
        animation: AnimationClip,
        sampleRate: Float,
        isLeft: Boolean
    ): List<NextStepTimeCurveExtractor.Sample> {
        val len = animation.animationLength
        // A zero-length clip or a non-positive rate gives no samples, which sends
        // extractPreferMarkers to the fallback.
        if (len <= 0f) return emptyList()
        if (sampleRate <= 0f) return emptyList()

        val times = NextStepTimeCurveExtractor.buildSampleTimes(len, sampleRate)
        if (times.isEmpty()) return emptyList()

        val eventsLeft = animation.syncMarkers
            .filter { it.markerName.equals(leftFootDownMarkerName, ignoreCase = true) }
            .map { it.time }
            .sorted()
        val eventsRight = animation.syncMarkers
            .filter { it.markerName.equals(rightFootDownMarkerName, ignoreCase = true) }
            .map { it.time }
            .sorted()
        if (eventsLeft.isEmpty() || eventsRight.isEmpty()) return emptyList()

        // An explicit TRUE or ONCE overrides assumeLoop; any other mode defers to it.
        val loop = when (animation.loop) {
            AnimationLoop.TRUE -> true
            AnimationLoop.ONCE -> false
            else -> assumeLoop
        }

        val out = ArrayList<NextStepTimeCurveExtractor.Sample>(times.size)
        for (t in times) {
            // Both feet are measured at every sample, because a side's value depends on which foot
            // lands next.
            val leftUntil = timeUntilNext(loop, len, eventsLeft, t)
            val rightUntil = timeUntilNext(loop, len, eventsRight, t)

            // 左/右曲线的规则：
            // - 左曲线在某时刻近期会落右脚 => 锁定
            // - 右曲线在某时刻近期会落左脚 => 锁定
            val locked = if (isLeft) rightUntil < leftUntil else leftUntil < rightUntil
            // Worked example: length 1.0, looping, left marker at 0.2, right marker at 0.6, t=0.3.
            // Then leftUntil=0.9 and rightUntil=0.3, so the left curve is locked to 0 and the
            // right curve is 0.3. On a tie, neither side is locked.
            val value = if (locked) 0f else (if (isLeft) leftUntil else rightUntil)
            out.add(NextStepTimeCurveExtractor.Sample(timeSec = t, secondsRemaining = value))
        }
        return out
    }

    private fun buildCurveBoneAnimation(samples: List<NextStepTimeCurveExtractor.Sample>): AnimationBone {
        // LinkedHashMap keeps the sample order as keyframe order; samples with equal times
        // overwrite each other and the last one wins.
        val scaleMap = LinkedHashMap<Float, AnimationKeyframe>(max(16, samples.size))
        for (s in samples) {
            // scale.x 存曲线值；y/z 置为 1
            val vec = Vec3(s.secondsRemaining.toDouble(), 1.0, 1.0)
            // The same vector is given for both keyframe arguments, and interpolation is LINEAR so
            // that a sampler blends the seconds value between samples.
            scaleMap[s.timeSec] = AnimationKeyframe(vec, vec, AnimationInterpolationType.LINEAR)
        }
        // The first two maps are empty; only the third map holds keyframes.
        return AnimationBone(
            LinkedHashMap(),
            LinkedHashMap(),
            scaleMap
        )
    }

    private fun timeUntilNext(loop: Boolean, animLength: Float, events: List<Float>, t: Float): Float {
        // The 1e-6 margin skips an event at exactly t, so at a marker's own time the result
        // measures to the following event. Example: events [0.2, 0.7], length 1.0, looping, t=0.7
        // gives 1.0-0.7+0.2=0.5.
        val idx = events.indexOfFirst { it > t + 1e-6f }
        return if (idx >= 0) {
            (events[idx] - t).coerceAtLeast(0f)
        } else if (loop) {
            (animLength - t + events[0]).coerceAtLeast(0f)
        } else {
            // In a non-looping clip, the time after the last event reads as 0 seconds remaining.
            0f
        }
    }
}
