/*
 * Builds cumulative distance curves from an animation clip's root bone, measuring either
 * horizontal travel or accumulated yaw at evenly spaced times from 0 to the clip length. Both
 * public entry points reject a non-positive length and ask resolveSampleCount for a count between
 * 2 and MAX_SAMPLE_COUNT. A null from any later step aborts the whole curve. With a model, each
 * sample goes through sampleRootTransformAt, which samples every bone on the root's parent chain
 * and lets IkSpaceSolver compose a global transform; without a model only the root bone's own
 * local channels are read. The object keeps no mutable state, so every call builds its own sample
 * list.
 */
package cn.velvatec.animation_graph.util

import cn.velvatec.animation.asset.AnimationBone
import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.ik.space.IkSpaceSolver
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.sampling.AnimationKeyframeSampler
import cn.velvatec.animation.sampling.AnimationKeyframeValueResolver
import cn.velvatec.animation.sampling.AnimationNumericKeyframeValueResolver
import cn.velvatec.animation_graph.data.DistanceCurve
import cn.velvatec.animation_graph.data.DistanceCurveType
import cn.velvatec.animation_graph.data.DistanceSample
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.origin.ModelOriginBone
import cn.velvatec.tools.util.math.toEuler
import cn.velvatec.tools.util.math.toVec3
import kotlin.math.abs
import kotlin.math.sqrt
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * 从动画的 root bone 中提取累积移动距离曲线。
 *
 * 支持两种提取方式：
 * - [extractLinear]: 从 root bone 的 position 数据提取水平移动距离
 * - [extractAngular]: 从 _curve.spark_rotation_yaw_speed 的 scale.x 积分提取偏航角速度（RM 模式）
 *   当动画无 RM 数据时，从 root 骨骼的 yaw 差值累积作为后备
 */
object DistanceCurveExtractor {
    private val logger: Logger = LoggerFactory.getLogger(DistanceCurveExtractor::class.java)

    /** RM 曲线专用骨骼前缀 */
    private const val CURVE_BONE_PREFIX = "_curve."

    /** RM 偏航角速度曲线骨骼名 */
    private const val ROTATION_YAW_SPEED_CURVE = "spark_rotation_yaw_speed"
    /**
     * Looked up only when the bone under the current curve name is absent, so the current name
     * wins if a clip contains both.
     */
    private const val LEGACY_ROTATION_YAW_SPEED_CURVE = "spark:rotation_yaw_speed"

    /** 离线提取器使用的通道采样器 */
    private val offlineResolver: AnimationKeyframeValueResolver = AnimationNumericKeyframeValueResolver

    /** 最大采样点数 */
    private const val MAX_SAMPLE_COUNT = 4096

    /**
     * 提取线性移动距离曲线。
     *
     * [sampleRate] 为真实帧率 Hz（如 30.0），采样数 = (length * sampleRate).toInt()，至少为 2。
     * 例如 0.5s 动画 ×30Hz = 15 个采样点。
     *
     * 当提供 [model] 时，使用完整的骨骼链正向变换（bind pose + 采样 → 父级传播 → world 空间），
     * 确保 locator 层级偏移正确参与计算。
     * 当 [model] 为 null 时退化为旧行为（仅采样局部 position）。
     */
    fun extractLinear(
        animation: AnimationClip,
        animationName: String = "unknown",
        rootBoneName: String = "root",
        sampleRate: Float = 30f,
        model: ModelOrigin? = null,
    ): DistanceCurve? {
        val animLength = animation.animationLength
        // NaN passes this check because NaN <= 0 is false; it is caught later by the isFinite test
        // in resolveSampleCount.
        if (animLength <= 0f) {
            logger.warn("动画长度为 0，返回 null")
            return null
        }
        // A null here means the length or rate is invalid or the count is too large, and
        // resolveSampleCount has already logged it.
        val sampleCount = resolveSampleCount(animationName, animLength, sampleRate) ?: return null

        // ── 有模型：完整骨骼链正向变换 ──
        if (model != null) {
            // The model may know the bone under a different name; when findBoneName returns null,
            // the requested name is used unchanged.
            val resolvedRootBoneName = model.findBoneName(rootBoneName) ?: rootBoneName
            val rootBone = model.getBone(resolvedRootBoneName)
            if (rootBone == null) {
                logger.warn("模型不包含 root bone '$resolvedRootBoneName'，返回 null")
                return null
            }
            val samples = ArrayList<DistanceSample>()
            var lastX = 0.0
            var lastZ = 0.0
            var cumulativeDistance = 0.0
            // hasLast makes the first sample add nothing, so every curve starts at distance 0.
            var hasLast = false

            for (i in 0 until sampleCount) {
                // sampleCount is at least 2, so the divisor is never zero; the first sample falls
                // at 0 and the last exactly at animLength, e.g. 15 samples over 0.5s are about
                // 0.0357s apart.
                val t = i.toFloat() / (sampleCount - 1) * animLength
                // A single failed sample, from a parent cycle or a null solver result, discards
                // the whole curve rather than skipping that point.
                val rootTransform = sampleRootTransformAt(animation, model, resolvedRootBoneName, t)
                    ?: return null
                // Only x and z of the global pivot position are used, so vertical motion adds no
                // distance.
                val x = rootTransform.position.x
                val z = rootTransform.position.z

                if (hasLast) {
                    val dx = x - lastX
                    val dz = z - lastZ
                    // Adds the straight-line step between neighbouring samples, e.g. dx=3 and dz=4
                    // add 5; this is path length, so moving out and back counts both legs.
                    val segmentDist = sqrt(dx * dx + dz * dz)
                    cumulativeDistance += segmentDist
                }
                samples.add(DistanceSample(t, cumulativeDistance.toFloat()))
                lastX = x
                lastZ = z
                hasLast = true
            }
            // totalDistance equals the value of the last sample.
            return DistanceCurve(
                type = DistanceCurveType.LINEAR_TRANSLATION,
                samples = samples,
                animationLength = animLength,
                totalDistance = cumulativeDistance.toFloat(),
            )
        }

        // ── 无模型：退化为旧行为（仅采样局部 position） ──
        val rootBoneAnim = animation.bones[rootBoneName]
        // This branch reads the clip by the exact requested name, without the findBoneName
        // resolution used when a model is given.
        if (rootBoneAnim == null) {
            logger.warn("动画不包含 root bone '$rootBoneName'，返回 null")
            return null
        }

        val samples = ArrayList<DistanceSample>()
        var lastX = 0f
        var lastZ = 0f
        var cumulativeDistance = 0f
        var hasLast = false

        for (i in 0 until sampleCount) {
            val t = i.toFloat() / (sampleCount - 1) * animLength
            val rawPos = AnimationKeyframeSampler.sample(
                rootBoneAnim.position, t, offlineResolver, Vector3f(),
            )
            // Passes through the same position transform that sampleRootTransformAt applies to
            // each bone, so local x and z match that convention.
            val pos = AnimationKeyframeSampler.applyPositionTransform(rawPos)
            val x = pos.x
            val z = pos.z

            if (hasLast) {
                val dx = x - lastX
                val dz = z - lastZ
                // The step is computed in Double but accumulated in Float, unlike the model
                // branch, which keeps the running sum in Double.
                val segmentDist = sqrt((dx * dx + dz * dz).toDouble()).toFloat()
                cumulativeDistance += segmentDist
            }
            samples.add(DistanceSample(t, cumulativeDistance))
            lastX = x
            lastZ = z
            hasLast = true
        }
        return DistanceCurve(
            type = DistanceCurveType.LINEAR_TRANSLATION,
            samples = samples,
            animationLength = animLength,
            totalDistance = cumulativeDistance,
        )
    }

    /**
     * 提取偏航角速度曲线（RM 机制）。
     *
     * 优先从 _curve.spark_rotation_yaw_speed（或旧名 _curve.spark:rotation_yaw_speed）骨骼的 scale.x 积分提取偏航角速度。
     * 当该曲线不存在时（非 RM 动画），从 root bone 的 rotation.y 差值累积偏航角作为后备。
     *
     * [sampleRate] 为真实帧率 Hz（如 30.0）。
     * [rootBoneName] root 骨骼名，用于 rotation.y 后备方案。
     * [model] 提供时使用骨骼链正向变换提取偏航角。
     */
    fun extractAngular(
        animation: AnimationClip,
        animationName: String = "unknown",
        rootBoneName: String = "root",
        sampleRate: Float = 30f,
        model: ModelOrigin? = null,
    ): DistanceCurve? {
        val animLength = animation.animationLength
        if (animLength <= 0f) {
            logger.warn("动画长度为 0，返回 null")
            return null
        }

        // ── 优先：_curve.spark_rotation_yaw_speed 骨骼的 scale.x（RM 机制） ──
        val curveBoneAnim = animation.bones[CURVE_BONE_PREFIX + ROTATION_YAW_SPEED_CURVE]
            ?: animation.bones[CURVE_BONE_PREFIX + LEGACY_ROTATION_YAW_SPEED_CURVE]
        // The curve bone takes precedence whenever it exists, and model and rootBoneName are then
        // not used at all.
        if (curveBoneAnim != null) {
            return extractAngularFromYawSpeedCurve(animationName, curveBoneAnim, animLength, sampleRate)
        }

        // ── 后备：从 root bone 的 rotation.y 差值累积偏航角 ──
        return extractAngularFromRootRotation(animation, animationName, rootBoneName, animLength, sampleRate, model)
    }

    /**
     * 从偏航角速度曲线骨骼的 scale.x 积分提取偏航角速度。
     */
    private fun extractAngularFromYawSpeedCurve(
        animationName: String,
        curveBoneAnim: AnimationBone,
        animLength: Float,
        sampleRate: Float,
    ): DistanceCurve? {
        val sampleCount = resolveSampleCount(animationName, animLength, sampleRate) ?: return null

        val samples = ArrayList<DistanceSample>()
        var cumulativeAngle = 0f
        var lastTime = 0f

        // Same evenly spaced times as the linear curve, with the first sample at 0 and the last at
        // animLength.
        for (i in 0 until sampleCount) {
            val t = i.toFloat() / (sampleCount - 1) * animLength
            val scaleVec = AnimationKeyframeSampler.sample(
                curveBoneAnim.scale, t, offlineResolver, Vector3f(1f, 1f, 1f),
            )
            val yawSpeed = scaleVec.x

            // Each interval uses the speed sampled at its end, so the speed at t=0 never counts;
            // speeds 10, 20, 30 at 0, 0.5 and 1.0 give 20*0.5 + 30*0.5 = 25.
            if (i > 0) {
                val dt = t - lastTime
                // The running sum is signed, so turning one way and then back partly cancels,
                // unlike the root-rotation fallback, which sums absolute steps.
                cumulativeAngle += yawSpeed * dt
            }
            // 取绝对值作为采样值
            samples.add(DistanceSample(t, abs(cumulativeAngle)))
            lastTime = t
        }
        return DistanceCurve(
            type = DistanceCurveType.ANGULAR_ROTATION,
            samples = samples,
            animationLength = animLength,
            totalDistance = abs(cumulativeAngle),
        )
    }

    /**
     * 从 root bone 的 rotation.y 差值累积偏航角（非 RM 动画后备方案）。
     *
     * 当提供 [model] 时，使用完整骨骼链正向变换（bind pose + 采样 → 父级传播 → world 空间），
     * 确保 locator 层级偏移正确参与计算。
     */
    private fun extractAngularFromRootRotation(
        animation: AnimationClip,
        animationName: String,
        rootBoneName: String,
        animLength: Float,
        sampleRate: Float,
        model: ModelOrigin? = null,
    ): DistanceCurve? {
        val sampleCount = resolveSampleCount(animationName, animLength, sampleRate) ?: return null

        // ── 有模型：完整骨骼链正向变换 ──
        if (model != null) {
            // Same name resolution and missing-bone handling as in extractLinear's model branch.
            val resolvedRootBoneName = model.findBoneName(rootBoneName) ?: rootBoneName
            val rootBone = model.getBone(resolvedRootBoneName)
            if (rootBone == null) {
                logger.warn("模型不包含 root bone '$resolvedRootBoneName'，返回 null")
                return null
            }
            val samples = ArrayList<DistanceSample>()
            var lastYaw = 0.0
            var cumulativeAngle = 0.0
            var hasLast = false

            for (i in 0 until sampleCount) {
                val t = i.toFloat() / (sampleCount - 1) * animLength
                val rootTransform = sampleRootTransformAt(animation, model, resolvedRootBoneName, t)
                    ?: return null
                // rotation.y of the Euler angles from the global rotation is converted from
                // radians to degrees before differencing.
                val yaw = Math.toDegrees(rootTransform.rotation.y)

                if (hasLast) {
                    // Wraps each step into [-180, 180], so crossing the seam counts as a short
                    // turn: 170 to -170 gives -340, then +360 gives 20.
                    var deltaYaw = yaw - lastYaw
                    while (deltaYaw > 180.0) deltaYaw -= 360.0
                    while (deltaYaw < -180.0) deltaYaw += 360.0
                    // Absolute steps are summed, so turns in either direction add and the curve
                    // never decreases.
                    cumulativeAngle += abs(deltaYaw)
                }
                samples.add(DistanceSample(t, cumulativeAngle.toFloat()))
                lastYaw = yaw
                hasLast = true
            }
            return DistanceCurve(
                type = DistanceCurveType.ANGULAR_ROTATION,
                samples = samples,
                animationLength = animLength,
                totalDistance = cumulativeAngle.toFloat(),
            )
        }

        // ── 无模型：退化为旧行为（仅采样局部 rotation.y） ──
        val rootBoneAnim = animation.bones[rootBoneName]
        // As in the linear fallback, the clip is read by the exact requested name.
        if (rootBoneAnim == null) {
            logger.warn("动画不包含 root bone '$rootBoneName'，返回 null")
            return null
        }

        val samples = ArrayList<DistanceSample>()
        var lastYaw = 0f
        var cumulativeAngle = 0f
        var hasLast = false

        for (i in 0 until sampleCount) {
            val t = i.toFloat() / (sampleCount - 1) * animLength
            val rawRot = AnimationKeyframeSampler.sample(
                rootBoneAnim.rotation, t, offlineResolver, Vector3f(),
            )
            val rot = AnimationKeyframeSampler.applyRotationTransform(rawRot)
            // The transformed rotation's y component is treated as radians and converted to
            // degrees, matching the model branch.
            val yaw = Math.toDegrees(rot.y.toDouble()).toFloat()

            if (hasLast) {
                var deltaYaw = yaw - lastYaw
                while (deltaYaw > 180f) deltaYaw -= 360f
                while (deltaYaw < -180f) deltaYaw += 360f
                cumulativeAngle += abs(deltaYaw)
            }
            samples.add(DistanceSample(t, cumulativeAngle))
            lastYaw = yaw
            hasLast = true
        }
        return DistanceCurve(
            type = DistanceCurveType.ANGULAR_ROTATION,
            samples = samples,
            animationLength = animLength,
            totalDistance = cumulativeAngle,
        )
    }

    /**
     * Samples every bone from the root up through its parents at the given time, then asks
     * IkSpaceSolver for the root's global transform and returns it as position, Euler rotation and
     * scale.
     */
    private fun sampleRootTransformAt(
        animation: AnimationClip,
        model: ModelOrigin,
        rootBoneName: String,
        time: Float,
    ): AnimationPlaybackKeyData? {
        val resolvedRootBoneName = model.findBoneName(rootBoneName) ?: rootBoneName
        val rootBone = model.getBone(resolvedRootBoneName) ?: return null
        val localTransforms = linkedMapOf<String, AnimationPlaybackKeyData>()
        // Records names already walked, so a parent chain that loops returns null instead of
        // looping forever.
        val visited = linkedSetOf<String>()
        var current: ModelOriginBone? = rootBone
        while (current != null) {
            if (!visited.add(current.name)) {
                logger.warn(
                    "模型骨骼父链存在循环，root bone '{}'，循环骨骼 '{}'，返回 null",
                    resolvedRootBoneName,
                    current.name,
                )
                return null
            }
            val boneAnim = animation.bones[current.name]
            // A bone with no animation data in the clip gets a default AnimationPlaybackKeyData as
            // its local transform.
            val localData = if (boneAnim != null) {
                val rawPos = AnimationKeyframeSampler.sample(
                    boneAnim.position,
                    time,
                    offlineResolver,
                    Vector3f(),
                )
                val rawRot = AnimationKeyframeSampler.sample(
                    boneAnim.rotation,
                    time,
                    offlineResolver,
                    Vector3f(),
                )
                val rawScale = AnimationKeyframeSampler.sample(
                    boneAnim.scale,
                    time,
                    offlineResolver,
                    Vector3f(1f, 1f, 1f),
                )
                val pos = AnimationKeyframeSampler.applyPositionTransform(rawPos)
                val rot = AnimationKeyframeSampler.applyRotationTransform(rawRot)
                // Position and rotation go through the sampler's transforms, while scale is copied
                // as sampled.
                AnimationPlaybackKeyData(
                    pos.toVec3(),
                    rot.toVec3(),
                    Vec3(rawScale.x.toDouble(), rawScale.y.toDouble(), rawScale.z.toDouble()),
                )
            } else {
                AnimationPlaybackKeyData()
            }
            // The pose holds only the root and its ancestors; siblings and children are never
            // sampled because the solver is asked only for the root.
            localTransforms[current.name] = localData
            current = current.parent
        }
        val pose = PoseData(boneTransforms = localTransforms)
        // A null result from the solver makes this sample, and therefore the caller's whole curve,
        // fail.
        val globalTransform = IkSpaceSolver.computeGlobalTransform(
            pose,
            resolvedRootBoneName,
            model,
            linkedMapOf(),
        ) ?: return null
        // The global rotation is converted to Euler angles so callers can read its y component as
        // yaw.
        return AnimationPlaybackKeyData(
            globalTransform.pivotPosition,
            globalTransform.rotation.toEuler().toVec3(),
            globalTransform.scale,
        )
    }

    private fun resolveSampleCount(
        animationName: String,
        animLength: Float,
        sampleRate: Float,
    ): Int? {
        // Rejects NaN or infinite length or rate and any rate that is zero or below, logging the
        // animation name once.
        if (!animLength.isFinite() || !sampleRate.isFinite() || sampleRate <= 0f) {
            logger.warn(
                "Animation '{}' has invalid length/sampleRate ({}/{}), Distance Matching disabled.",
                animationName,
                animLength,
                sampleRate,
            )
            return null
        }

        // The product is truncated and raised to at least 2: 0.5s at 30Hz gives 15, and 0.05s at
        // 30Hz gives 1.5, truncated to 1 and raised to 2.
        val rawSampleCount = (animLength * sampleRate).toInt().coerceAtLeast(2)
        // Exactly 4096 is still allowed; 200s at 30Hz needs 6000 and is refused, and a product too
        // large for Int saturates to Int.MAX_VALUE, so it is refused as well.
        if (rawSampleCount > MAX_SAMPLE_COUNT) {
            logger.warn(
                "Animation '{}' needs {} distance-curve samples (length={}, sampleRate={}), " +
                    "exceeding max {}. Distance Matching disabled for this animation.",
                animationName,
                rawSampleCount,
                animLength,
                sampleRate,
                MAX_SAMPLE_COUNT,
            )
            return null
        }
        return rawSampleCount
    }
}
