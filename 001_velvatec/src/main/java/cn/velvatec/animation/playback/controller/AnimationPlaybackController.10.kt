package cn.velvatec.animation.playback.controller

import cn.velvatec.DbeCore
import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.ik.runtime.IkEnvironmentSnapshot
import cn.velvatec.animation.ik.runtime.IkFootHitInfo
import cn.velvatec.animation.ik.runtime.IkFootPair
import cn.velvatec.model.ModelInstance
import cn.velvatec.physics.PhysicsHost
import kotlin.jvm.internal.Ref
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

class AnimationPlaybackController(val animatable: AnimationAnimatable<*>) {

    /** 开启后记录每帧 IK 取样完成信息并输出调试日志（默认不输出）。 */
    var enableIkSnapshot: Boolean = false

    /** IK 环境快照缓存。 */
    @Volatile var ikEnvironmentSnapshot: IkEnvironmentSnapshot? = null
        private set

    private var leftFootBoneNameForIk: String
    private var rightFootBoneNameForIk: String
    @Volatile private var meshTranslationOffset: Vec3

    private var ikSamplingDebugFrameIndex: Long = 0L

    private var useFootIkBones: Boolean = false
    private var ikFootTargetPrefixLeft: String
    private var ikFootTargetPrefixRight: String

    private var lastIkSnapshot: IkEnvironmentSnapshot? = null
    private val ikReusePivotThresholdSq: Double

    private val animationTimelineCadence: AnimationPlaybackTimelineCadenceCompensator

    private fun buildAnimationDeltaSample(
        deltaTimeSeconds: Float,
        currentPhysicsTick: Int?,
        previousPhysicsTick: Int?,
        rawElapsedSteps: Int?,
        elapsedSteps: Int?,
        reason: String
    ): AnimationDeltaSample {
        // A missing step count is treated as one frame step for the timeline.
        val frameSteps = elapsedSteps ?: 1
        val timelineSample = resolveTimelineDeltaSample(frameSteps)
        return AnimationDeltaSample(
            deltaTimeSeconds,
            timelineSample.deltaTimeSeconds,
            currentPhysicsTick,
            previousPhysicsTick,
            rawElapsedSteps,
            elapsedSteps,
            reason,
            timelineSample.currentGameTick,
            timelineSample.previousGameTick,
            timelineSample.rawElapsedGameTicks,
            timelineSample.frameSteps,
            timelineSample.catchUpFrames,
            timelineSample.reason
        )
    }

    private fun resolveTimelineDeltaSample(physicsFrameSteps: Int): AnimationTimelineDeltaSample {
        val animatableInstance = animatable.animatable
        val entity = animatableInstance as? Entity
        // A non-entity animatable falls back to animLevel; with no level at all the tick passed on
        // is null.
        val currentGameTick = (entity?.level() ?: animatable.animLevel)?.gameTime
        return animationTimelineCadence.resolve(currentGameTick, physicsFrameSteps)
    }

    /**
     * When force is false and snapshots are off, this returns the cached snapshot without
     * sampling, which may be stale or null.
     */
    internal fun sampleIkEnvironmentNow(force: Boolean = false): IkEnvironmentSnapshot? {
        if (!force && !enableIkSnapshot) {
            return ikEnvironmentSnapshot
        }
        sampleIkEnvironment()
        return ikEnvironmentSnapshot
    }

    /**
     * 采样脚底到地面的射线并写入 [ikEnvironmentSnapshot]。仅在动画对象为实体且实现 [PhysicsHost] 时执行；
     * 默认组脚部支点的移动不超过阈值时复用上一次的快照。
     */
    private fun sampleIkEnvironment() {
        markIkSamplingFromLegacyThisTick()

        val animatableInstance = animatable.animatable
        val entity = animatableInstance as? Entity
        // Each early exit also clears lastIkSnapshot, so a later sample cannot reuse a snapshot
        // from before the entity, physics host or model went away.
        if (entity == null) {
            ikEnvironmentSnapshot = null
            lastIkSnapshot = null
            return
        }

        val physicsHost = entity as? PhysicsHost
        if (physicsHost == null) {
            ikEnvironmentSnapshot = null
            lastIkSnapshot = null
            return
        }

        val model = animatable.modelController.model
        if (model == null) {
            ikEnvironmentSnapshot = null
            lastIkSnapshot = null
            return
        }

        val pose = model.pose
        val prevSnapshot = lastIkSnapshot
        val groupedTargetsForReuse = resolveIkTargetGroups(model)
        val defaultTargetsForReuse = groupedTargetsForReuse["default"]
        val defaultLeftNameForReuse = defaultTargetsForReuse?.first ?: leftFootBoneNameForIk
        val defaultRightNameForReuse = defaultTargetsForReuse?.second ?: rightFootBoneNameForIk
        // Reuse needs both default pivots from the last snapshot and both current pivots; if any
        // is missing, a full sample is taken.
        if (prevSnapshot != null) {
            val prevLeftPivot = prevSnapshot.resolveFoot("default", true)?.targetWorldPosition
            val prevRightPivot = prevSnapshot.resolveFoot("default", false)?.targetWorldPosition
            val leftOrigin = getWorldPivot(pose, defaultLeftNameForReuse)
            val rightOrigin = getWorldPivot(pose, defaultRightNameForReuse)
            if (prevLeftPivot != null && prevRightPivot != null && leftOrigin != null && rightOrigin != null) {
                val leftDeltaSq = leftOrigin.distanceToSqr(prevLeftPivot)
                val rightDeltaSq = rightOrigin.distanceToSqr(prevRightPivot)
                // Both feet must stay within the squared threshold; one foot moving past it forces
                // a resample of all groups.
                if (leftDeltaSq <= ikReusePivotThresholdSq && rightDeltaSq <= ikReusePivotThresholdSq) {
                    // The reused snapshot keeps its old tickTime and frameIndex.
                    ikEnvironmentSnapshot = prevSnapshot
                    if (enableIkSnapshot && DbeCore.LOGGER.isDebugEnabled) {
                        DbeCore.LOGGER.debug(
                            "[IK Ray] reuse snapshot: leftBone={} rightBone={} leftDeltaSq={} rightDeltaSq={} thresholdSq={}",
                            defaultLeftNameForReuse, defaultRightNameForReuse,
                            "%.6g".format(leftDeltaSq), "%.6g".format(rightDeltaSq),
                            "%.6g".format(ikReusePivotThresholdSq)
                        )
                    }
                    return
                }
            }
        }

        // 本次采样中已发射的射线数，由各次采样共享
        val raysUsed = Ref.IntRef()
        val groupedTargets = groupedTargetsForReuse
            val defaultTargets = groupedTargets["default"]
            val defaultLeftName = defaultTargets?.first ?: leftFootBoneNameForIk
            val defaultRightName = defaultTargets?.second ?: rightFootBoneNameForIk
        val left = budgetedSample(raysUsed, pose, physicsHost, defaultLeftName)
        val right = budgetedSample(raysUsed, pose, physicsHost, defaultRightName)
        if (enableIkSnapshot && DbeCore.LOGGER.isDebugEnabled) {
            DbeCore.LOGGER.debug(
                "[IK Ray] default group: leftBone={} rightBone={} leftPivot={} rightPivot={} leftHit={} rightHit={}",
                defaultLeftName, defaultRightName,
                left?.targetWorldPosition, right?.targetWorldPosition,
                left?.worldHitPoint, right?.worldHitPoint
            )
        }

        val groupedSamples = linkedMapOf<String, IkFootPair>()
        if (left != null || right != null) {
            groupedSamples["default"] = IkFootPair(left, right)
        }
        // Non-default groups are sampled in sorted order after the default pair, so if rays run
        // out, the same groups always lose out first.
        groupedTargets.keys.filter { it != "default" }.sorted().forEach { group ->
            val pair = groupedTargets[group] ?: return@forEach
            val leftPivotSample = pair.first?.let { budgetedSample(raysUsed, pose, physicsHost, it) }
            val rightPivotSample = pair.second?.let { budgetedSample(raysUsed, pose, physicsHost, it) }
            // A group whose feet both yield no sample is left out of the map rather than stored as
            // an empty pair.
            if (leftPivotSample == null && rightPivotSample == null) {
                return@forEach
            }
            groupedSamples[group] = IkFootPair(leftPivotSample, rightPivotSample)
        }
        // The snapshot is null when no foot in any group was sampled; lastIkSnapshot then becomes
        // null too, so the next call samples fully.
        val hasAny = left != null || right != null || groupedSamples.isNotEmpty()
        ikEnvironmentSnapshot = if (!hasAny) {
            null
        } else {
            // Top-level left/right foot and hipOffsetY come only from the default group, even when
            // other groups have samples.
            IkEnvironmentSnapshot(
                leftFoot = left,
                rightFoot = right,
                groupedFeet = groupedSamples,
                hipOffsetY = computeHipOffset(left, right),
                meshTranslationY = meshTranslationOffset.y.toFloat(),
                tickTime = entity.level().gameTime,
                frameIndex = ikSamplingDebugFrameIndex,
                source = "legacy",
                usedRayTracing = true
            )
        }
        lastIkSnapshot = ikEnvironmentSnapshot
    }

    /**
     * With foot IK bones off, only "default" is returned, mapped to the configured foot bone
     * names. Otherwise every group found on either side is listed, plus "default", whose pair may
     * be (null, null) if no bone matches.
     */
    internal fun resolveIkTargetGroups(model: ModelInstance): Map<String, Pair<String?, String?>> {
        if (!useFootIkBones) {
            return mapOf("default" to Pair(leftFootBoneNameForIk, rightFootBoneNameForIk))
        }
        val left = linkedMapOf<String, MutableList<String>>()
        val right = linkedMapOf<String, MutableList<String>>()
        model.origin.bones.keys.forEach { name ->
            val leftGroup = extractIkGroup(name, ikFootTargetPrefixLeft)
            if (leftGroup != null) left.getOrPut(leftGroup) { mutableListOf() }.add(name)
            val rightGroup = extractIkGroup(name, ikFootTargetPrefixRight)
            if (rightGroup != null) right.getOrPut(rightGroup) { mutableListOf() }.add(name)
        }
        val groups = linkedSetOf<String>()
        groups += left.keys
        groups += right.keys
        groups += "default"
        return groups.associateWith { group ->
            val leftNames = left[group]?.sorted().orEmpty()
            val rightNames = right[group]?.sorted().orEmpty()
            leftNames.firstOrNull() to rightNames.firstOrNull()
        }
    }

    /**
     * Returns the group suffix when name is prefix alone ("default") or prefix + "_" + one
     * segment; e.g. prefix "IK_Foot_L": "ik_foot_l_back" gives "back", "IK_Foot_L_a_b" and
     * "IK_Foot_L_" give null. The prefix match ignores case, the suffix keeps its case.
     */
    internal fun extractIkGroup(name: String, prefix: String): String? {
        if (prefix.isBlank()) return null
        if (!name.startsWith(prefix, ignoreCase = true)) return null
        if (name.length == prefix.length) return "default"
        val rest = name.substring(prefix.length)
        if (!rest.startsWith("_")) return null
        val group = rest.substring(1)
        if (group.isEmpty() || group.contains('_')) return null
        return group
    }

    /** 取着地脚高度差的平均值作为髋部垂直偏移，没有着地脚时为 0。 */
    private fun computeHipOffset(leftFoot: IkFootHitInfo?, rightFoot: IkFootHitInfo?): Float {
        // Example: grounded feet with heightDelta -0.2 and 0.0 give a hip offset of -0.1; an
        // airborne foot is left out of the average.
        val grounded = listOfNotNull(leftFoot, rightFoot).filter { it.isGrounded }
        if (grounded.isEmpty()) return 0.0f
        return grounded.map { it.heightDelta }.average().toFloat()
    }

    /**
     * Deferred graph notifications are sent only after the whole update succeeds; on failure they
     * are discarded and the exception is rethrown, so no partial update is announced.
     */
    internal fun runSyncGroups(isTeleporting: Boolean = false) {
        var updateCompleted = false
        try {
            runSyncGroupsInternal(isTeleporting)
            updateCompleted = true
        } catch (e: Throwable) {
            // 更新失败时丢弃延迟的图通知，成功后才统一派发
            clearDeferredGraphNotifyTicks()
            throw e
        }
        flushDeferredGraphNotifyTicks()
    }
}
