package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.definition.BlendSpaceAxis
import cn.velvatec.animation_graph.definition.BlendSpaceDefinition
import cn.velvatec.animation_graph.definition.BlendSpaceSample
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance
import kotlin.math.abs

class BlendSpacePlayerNode : NodeInstance() {

    /** 混合空间定义 */
    private var blendSpaceDefinition: BlendSpaceDefinition? = null

    /** 平滑后的权重（每个采样一个） */
    private var smoothedWeights: FloatArray? = null

    /** 缓存的排序后采样点 */
    private var sortedSamples1D: List<BlendSpaceSample>? = null

    /** 缓存的三角形网格 */
    private var triangles: List<Triangle>? = null

    /**
     * 播放速率倍率。
     */
    private var playSpeed = 1.0f

    /**
     * 是否循环播放。
     */
    private var loopEnabled: Boolean = true

    /** 进入时渐入时间（秒） */
    private var inTransitionTime: Float = 0.0f

    /** 退出时渐出时间（秒） */
    private var outTransitionTime: Float = 0.0f

    /** Clip 标签 */
    private var clipTag: String? = null

    private var stripRootMotionPoseYaw = false
    private var stripRootMotionPoseYawBone: String? = null

    /**
     * 计算 1D 混合空间权重。
     *
     * @param x 输入值
     * @param weights 输出权重数组
     */
    private fun compute1DWeights(x: Float, weights: FloatArray) {
        val samples = sortedSamples1D ?: return
        if (samples.isEmpty()) return

        // 钳位到范围
        if (x <= samples.first().x) {
            val first = samples.first()
            if (first.sampleIndex in weights.indices) {
                weights[first.sampleIndex] = 1.0f
            }
            return
        }
        if (x >= samples.last().x) {
            val last = samples.last()
            if (last.sampleIndex in weights.indices) {
                weights[last.sampleIndex] = 1.0f
            }
            return
        }

        // 查找相邻采样点
        for (i in 0 until samples.size - 1) {
            val s0 = samples[i]
            val s1 = samples[i + 1]
            if (x >= s0.x && x <= s1.x) {
                val range = s1.x - s0.x
                // Samples closer than 0.001 on the axis are treated as coincident and all weight
                // goes to the lower one.
                val t = if (range > 0.001f) (x - s0.x) / range else 0.0f
                if (s0.sampleIndex in weights.indices) {
                    weights[s0.sampleIndex] = 1.0f - t
                }
                if (s1.sampleIndex in weights.indices) {
                    weights[s1.sampleIndex] = t
                }
                return
            }
        }
    }

    /**
     * 计算 2D 混合空间权重。
     *
     * 使用三角剖分 + 重心坐标插值。
     * 边界外时投影到最近边界。
     *
     * @param x 第一个输入值
     * @param y 第二个输入值
     * @param weights 输出权重数组
     */
    private fun compute2DWeights(x: Float, y: Float, weights: FloatArray) {
        val tris = triangles
        val bsDef = blendSpaceDefinition
        // Without a triangulation, the boundary path falls back to the nearest sample.
        if (tris.isNullOrEmpty() || bsDef == null) {
            // 无三角形数据，降级到边界处理
            computeBoundaryWeights(x, y, weights)
            return
        }

        // 遍历所有三角形，找到包含该点的三角形
        for (triangle in tris) {
            val baryCoords = triangle.computeBarycentricCoordinates(x, y)

            // Only the first triangle that contains the point is used; the weights are added into
            // the array, then normalized.
            if (baryCoords != null && baryCoords.isValid()) {
                // 找到包含点的三角形
                val normalized = baryCoords.clampAndNormalize()

                // 使用三角形顶点的 listIndex 定位采样
                val s0 = bsDef.samples.getOrNull(triangle.listIndex0)
                val s1 = bsDef.samples.getOrNull(triangle.listIndex1)
                val s2 = bsDef.samples.getOrNull(triangle.listIndex2)

                if (s0 != null && s0.sampleIndex in weights.indices) {
                    weights[s0.sampleIndex] += normalized.u
                }
                if (s1 != null && s1.sampleIndex in weights.indices) {
                    weights[s1.sampleIndex] += normalized.v
                }
                if (s2 != null && s2.sampleIndex in weights.indices) {
                    weights[s2.sampleIndex] += normalized.w
                }

                // 归一化权重
                normalizeWeights(weights)
                return
            }
        }

        // 点不在任何三角形内，处理边界外情况
        computeBoundaryWeights(x, y, weights)
    }

    /**
     * 处理边界外的情况。
     *
     * 1. 找到最近的三角形边
     * 2. 计算点在边上的投影
     * 3. 将该投影点作为重心坐标计算权重
     *
     * @param x 第一个输入值
     * @param y 第二个输入值
     * @param weights 输出权重数组
     */
    private fun computeBoundaryWeights(x: Float, y: Float, weights: FloatArray) {
        val tris = triangles
        val bsDef = blendSpaceDefinition ?: return
        if (bsDef.samples.isEmpty()) return

        // Prefer edge-projected weighting when triangulation is available.
        if (!tris.isNullOrEmpty()) {
            var bestDistance = Float.MAX_VALUE
            var bestWeights: FloatArray? = null
            var bestMinSampleIndex = Int.MAX_VALUE

            // 遍历所有三角形，找到最近的投影
            for (triangle in tris) {
                val projection = triangle.projectToNearestEdge(x, y)
                if (projection != null) {
                    val (clampedBary, distance) = projection
                    val d = distance.toFloat()
                    val s0 = bsDef.samples.getOrNull(triangle.listIndex0)
                    val s1 = bsDef.samples.getOrNull(triangle.listIndex1)
                    val s2 = bsDef.samples.getOrNull(triangle.listIndex2)
                    val minSampleIndex = listOfNotNull(s0, s1, s2).minOfOrNull { it.sampleIndex }
                        ?: Int.MAX_VALUE

                    // Distances within 0.0001 count as a tie, and ties go to the triangle whose
                    // smallest sampleIndex is lower, so the choice does not depend on triangle
                    // order alone.
                    val shouldReplace =
                        d < bestDistance - 0.0001f ||
                        (abs(d - bestDistance) < 0.0001f && minSampleIndex < bestMinSampleIndex)

                    if (shouldReplace) {
                        bestDistance = d
                        bestMinSampleIndex = minSampleIndex

                        // Each candidate builds its own array so a later, closer triangle fully
                        // replaces an earlier one.
                        val triangleWeights = FloatArray(weights.size)
                        val finalBary = clampedBary.clampAndNormalize()

                        if (s0 != null && s0.sampleIndex in triangleWeights.indices) {
                            triangleWeights[s0.sampleIndex] += finalBary.u
                        }
                        if (s1 != null && s1.sampleIndex in triangleWeights.indices) {
                            triangleWeights[s1.sampleIndex] += finalBary.v
                        }
                        if (s2 != null && s2.sampleIndex in triangleWeights.indices) {
                            triangleWeights[s2.sampleIndex] += finalBary.w
                        }

                        bestWeights = triangleWeights
                    }
                }
            }

            // Copies the chosen triangle's weights over the output and normalizes them; the
            // nearest-sample fallback runs only if no triangle gave a projection.
            bestWeights?.let { selected ->
                for (i in weights.indices) {
                    weights[i] = selected[i]
                }
                normalizeWeights(weights)
                return
            }
        }

        // 无可用投影时退化为最近采样点（距离相同时取较小的 sampleIndex）
        var nearestSample: cn.velvatec.animation_graph.definition.BlendSpaceSample? = null
        var nearestDistance = Float.MAX_VALUE
        for (sample in bsDef.samples) {
            val dist = sample.distanceTo(x, y)
            // A tie only replaces an existing nearest sample with a lower sampleIndex, so equal
            // distances keep the result stable; the first sample always wins the first comparison
            // against Float.MAX_VALUE.
            val shouldReplace =
                dist < nearestDistance - 0.0001f ||
                (abs(dist - nearestDistance) < 0.0001f &&
                    nearestSample != null &&
                    sample.sampleIndex < nearestSample!!.sampleIndex)
            if (shouldReplace) {
                nearestDistance = dist
                nearestSample = sample
            }
        }
        nearestSample?.let { sample ->
            if (sample.sampleIndex in weights.indices) {
                weights[sample.sampleIndex] = 1.0f
            }
        }
    }

    /**
     * 归一化权重数组（总和为 1）。
     *
     * @param weights 权重数组
     */
    private fun normalizeWeights(weights: FloatArray) {
        // 钳位负值
        for (i in weights.indices) {
            if (weights[i] < 0.0f) weights[i] = 0.0f
        }

        val sum = weights.sum()
        // A sum at or below 0.001 leaves the weights unscaled rather than dividing by a near-zero
        // value.
        if (sum > 0.001f) {
            for (i in weights.indices) {
                weights[i] /= sum
            }
        }
    }

    /**
     * 平滑参数值。
     *
     * @param context 更新上下文
     * @param prev 上一帧值
     * @param target 目标值
     * @param smoothTime 平滑时间
     * @return 平滑后的值
     */
    private fun smoothParameter(
        context: UpdateContext,
        prev: Float?,
        target: Float,
        smoothTime: Float,
        axis: BlendSpaceAxis? = null,
    ): Float {
        // Teleports, a missing previous value or no smoothing all snap straight to the target.
        if (smoothTime <= 0f || context.isTeleporting || prev == null) return target

        val dt = context.deltaTime
        // A zero or negative time step holds the previous value instead of moving.
        if (dt <= 0f) return prev

        val wrappedTarget = if (axis?.wrapInput == true) {
            wrapTargetToClosest(prev, target, axis)
        } else {
            target
        }

        // Linear step toward the target, capped at 1 so a frame longer than smoothTime lands
        // exactly on the target and never overshoots. Example: dt 0.016, smoothTime 0.1 moves 16%
        // of the gap.
        val factor = (dt / smoothTime.coerceAtLeast(0.0001f)).coerceIn(0f, 1f)
        val smoothed = prev + (wrappedTarget - prev) * factor
        // After wrapping the target, the smoothed value may fall outside the axis range, so it is
        // folded back onto the axis.
        return if (axis?.wrapInput == true) axis.normalizeInput(smoothed) else smoothed
    }

    private fun wrapTargetToClosest(prev: Float, target: Float, axis: BlendSpaceAxis): Float {
        val range = axis.max - axis.min
        if (range <= 0f) return target

        val half = range * 0.5f
        return when {
            // Shifts the target by one full range when it lies more than half the range away, so
            // smoothing takes the short way round. Example on a 0..360 axis: prev 350, target 10
            // becomes 370.
            target - prev > half -> target - range
            target - prev < -half -> target + range
            else -> target
        }
    }

    /**
     * 平滑权重。
     *
     * @param context 更新上下文
     * @param target 目标权重
     * @param speedPerSecond 插值速度
     * @return 平滑后的权重
     */
    private fun smoothWeights(
        context: UpdateContext,
        target: FloatArray,
        speedPerSecond: Float,
    ): FloatArray {
        // Teleports take the target weights immediately; a copy is returned so later edits do not
        // change the caller's array.
        if (context.isTeleporting) return target.copyOf()

        return smoothBlendSpaceWeightsBySpeed(
            current = smoothedWeights,
            target = target,
            deltaTime = context.deltaTime,
            speedPerSecond = speedPerSecond,
        )
    }

    /**
     * 混合多个姿态。
     *
     * @param poses (姿态, 权重) 列表
     * @return 混合后的姿态
     */
    private fun blendPoses(poses: List<Pair<PoseData, Float>>): PoseData {
        if (poses.isEmpty()) {
            return PoseData.empty()
        }

        if (poses.size == 1) {
            return poses[0].first
        }

        // 多姿态混合：渐进累积混合，保证归一化准确
        val totalWeight = poses.sumOf { it.second.toDouble() }.toFloat()
        // With almost no total weight, the first pose is returned unblended to avoid dividing by
        // zero.
        if (totalWeight <= 0.001f) {
            return poses[0].first
        }

        var accumulated = poses[0].first
        var accumulatedWeight = poses[0].second / totalWeight

        for (index in 1 until poses.size) {
            val (pose, weight) = poses[index]
            val normalizedWeight = weight / totalWeight
            // Progressive pairwise blend: each step mixes the new pose in by its share of the
            // weight seen so far, so the result matches a weighted average. Example with
            // normalized weights 0.5, 0.3, 0.2: alpha is 0.3/0.8 = 0.375, then 0.2/1.0 = 0.2.
            val blendAlpha = normalizedWeight / (accumulatedWeight + normalizedWeight)
            accumulated = accumulated.blend(pose, blendAlpha)
            accumulatedWeight += normalizedWeight
        }

        return accumulated
    }

    /**
     * 混合多个 Root Motion。
     *
     * 使用 accumulateWithBlend 加权累积。
     *
     * @param rootMotions (运动, 权重) 列表
     * @return 混合后的运动
     */
    private fun blendRootMotions(rootMotions: List<Pair<RootMotionData, Float>>): RootMotionData {
        if (rootMotions.isEmpty()) {
            return RootMotionData.ZERO
        }

        if (rootMotions.size == 1) {
            return rootMotions[0].first
        }

        // 加权累积混合：逐个累积后补足到完整权重
        var result = RootMotionData.IDENTITY
        for ((rootMotion, weight) in rootMotions) {
            result = result.accumulateWithBlend(rootMotion, weight)
        }
        return result.makeUpToFullWeight()
    }

    /**
     * 计算子节点权重。
     *
     * 返回每个采样的动态权重。
     */
    override fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float {
        val baseWeight = updateContext.weight
        if (baseWeight <= 0f) return 0f

        // Ports named "sample<N>" get that sample's weight; any other port, or a suffix that is
        // not a number, passes the base weight through unchanged.
        val sampleIndex = if (targetPort.startsWith("sample")) {
            targetPort.removePrefix("sample").toIntOrNull() ?: -1
        } else {
            -1
        }

        if (sampleIndex < 0) return baseWeight

        // Before any weights exist, every sample port receives the full base weight.
        val weights = smoothedWeights ?: return baseWeight
        // A sample index beyond the weight array gets no weight at all.
        if (sampleIndex >= weights.size) return 0f

        // 返回该采样的权重
        val w = weights[sampleIndex].coerceIn(0f, 1f)
        // Weights at or below 0.001 are treated as zero.
        return if (w > 0.001f) baseWeight * w else 0f
    }

    /**
     * 检查采样输入端口是否有实际连接来源。
     */
    private fun isSamplePortConnected(sampleIndex: Int): Boolean {
        val portName = "sample$sampleIndex"
        return getGraphInstance()
            .definition
            .connections
            .any { conn -> conn.targetNode == id && conn.targetPort == portName }
    }

    private fun refreshPlaybackParameters(context: GraphContext) {
        // 保存原始值（可能包含非法值如 NaN/Infinity）
        val rawPlaySpeed = getFloatParameter("playSpeed", Float.NaN, context)
            .takeIf { it.isFinite() }
            ?: getFloatParameter("play_speed", 1.0f, context)
        // 验证播放速率：非有限值或负值 → 重置为默认值 1.0f
        playSpeed = rawPlaySpeed.takeIf { it.isFinite() && it >= 0f } ?: 1.0f

        // When the parameter is absent, the current loop setting is kept.
        loopEnabled = getBoolParameter("loop", loopEnabled, context)

        // 验证渐入/渐出时间：非有限值或负值 → 重置为 0.0
        inTransitionTime = getFloatParameter("inTransitionTime", Float.NaN, context)
            .takeIf { it.isFinite() && it >= 0f }
            ?: getFloatParameter("in_transition_time", 0.0f, context).coerceAtLeast(0.0f)

        outTransitionTime = getFloatParameter("outTransitionTime", Float.NaN, context)
            .takeIf { it.isFinite() && it >= 0f }
            ?: getFloatParameter("out_transition_time", 0.0f, context).coerceAtLeast(0.0f)

        refreshSyncMarkerNameRemap(context)

        // Clip 标签（空白字符串 → null）
        val tagValue = getStringParameter("clipTag", "", context)
            .ifBlank { getStringParameter("clip_tag", "", context) }
        // Blank tags are stored as null so an empty tag never counts as set.
        clipTag = tagValue.takeIf { it.isNotBlank() }

        // Either parameter name switches yaw stripping on.
        stripRootMotionPoseYaw = getBoolParameter("stripRootMotionPoseYaw", false, context) ||
            getBoolParameter("strip_root_motion_pose_yaw", false, context)

        val yawBone = getStringParameter("stripRootMotionPoseYawBone", "", context)
            .ifBlank { getStringParameter("strip_root_motion_pose_yaw_bone", "", context) }
        stripRootMotionPoseYawBone = yawBone.takeIf { it.isNotBlank() }
    }

}
