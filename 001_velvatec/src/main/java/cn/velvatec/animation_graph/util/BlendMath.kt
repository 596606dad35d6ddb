/*
 * Stateless helpers for animation blend nodes: weight normalization, cascaded pose blending,
 * weighted averaging of position, rotation and scale, a clamped step toward a target value, and
 * input checks. blendPoses can pass its weights through normalizeWeights first, then folds the
 * poses pairwise through PoseData.blend. blendComponentTransforms sums scaled vectors directly. No
 * state is kept between calls.
 */
package cn.velvatec.animation_graph.util

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.data.PoseData
import net.minecraft.world.phys.Vec3
import kotlin.ranges.coerceIn

/**
 * 混合数学工具
 * 提供动画混合节点的核心数学计算功能
 */
object BlendMath {

    // ========== 权重处理 ==========

    /**
     * 标准化权重
     * 将权重归一化，确保总和为1.0
     *
     * @param weights 原始权重列表
     * @return 标准化后的权重列表
     */
    fun normalizeWeights(weights: List<Float>): List<Float> {
        // An empty list sums to 0 and maps to an empty list. A zero or negative total falls to the
        // uniform branch, so [0, 0] becomes [0.5, 0.5] and [1, -2] becomes [0.5, 0.5].
        val sum = weights.sum()
        return if (sum > 0f) {
            weights.map { it / sum }
        } else {
            // 如果总权重不大于0，返回均匀分布
            weights.map { 1f / weights.size }
        }
    }

    // ========== 姿态混合 ==========

    /**
     * 混合多个姿态
     * 使用级联式混合
     *
     * @param poses 姿态列表
     * @param weights 权重列表
     * @param normalize 是否标准化权重（默认true）
     * @return 混合后的姿态
     */
    fun blendPoses(
        poses: List<PoseData>,
        weights: List<Float>,
        normalize: Boolean = true
    ): PoseData {
        // A count mismatch throws IllegalArgumentException before any blending happens.
        require(poses.size == weights.size) {
            "姿态数量(${poses.size})和权重数量(${weights.size})必须相同"
        }

        if (poses.isEmpty()) return PoseData.empty()
        // A single pose is returned unchanged, whatever its weight.
        if (poses.size == 1) return poses[0]

        // 标准化权重（可选）
        val finalWeights = if (normalize) normalizeWeights(weights) else weights

        // 级联式混合
        var result = poses[0]
        for (i in 1 until poses.size) {
            // Alpha is the current weight divided by the running total up to and including it.
            // Weights [0.5, 0.25, 0.25] give alpha 0.25/0.75 = 1/3 at step 1, then 0.25/1.0 = 0.25
            // at step 2. A zero running total gives alpha 0.
            val totalWeight = finalWeights.subList(0, i + 1).sum()
            val alpha = if (totalWeight > 0f) finalWeights[i] / totalWeight else 0f
            result = result.blend(poses[i], alpha)
        }

        return result
    }

    // ========== 部件变换混合 ==========

    /**
     * 混合部件变换
     * 使用加权平均法
     *
     * @param contributions 部件配置与权重的配对列表
     * @param normalize 是否标准化权重（默认true）
     * @return 混合后的变换数据
     */
    fun blendComponentTransforms(
        contributions: List<Pair<AnimationPlaybackKeyData, Float>>,
        normalize: Boolean = true
    ): AnimationPlaybackKeyData {
        if (contributions.isEmpty()) return AnimationPlaybackKeyData()
        // A single contribution is returned as-is, even with weight 0.
        if (contributions.size == 1) return contributions[0].first

        // 计算总权重
        val totalWeight = contributions.sumOf { it.second.toDouble() }
        // A zero or negative total skips averaging and returns the last transform unblended.
        if (totalWeight <= 0.0) return contributions.last().first

        var position = Vec3.ZERO
        var rotation = Vec3.ZERO
        var scale = Vec3.ZERO

        for ((transform, weight) in contributions) {
            // With normalize off, weights are only clamped and never rescaled. Weights 0.3 and 0.3
            // therefore sum to 0.6 of each vector, which also shrinks scale toward zero.
            val normalizedWeight = if (normalize) {
                (weight / totalWeight).coerceIn(0.0, 1.0)
            } else {
                weight.toDouble().coerceIn(0.0, 1.0)
            }
            position = position.add(transform.position.scale(normalizedWeight))
            // Rotation is averaged componentwise as a plain vector.
            rotation = rotation.add(transform.rotation.scale(normalizedWeight))
            scale = scale.add(transform.scale.scale(normalizedWeight))
        }

        return AnimationPlaybackKeyData(
            position = position,
            rotation = rotation,
            scale = scale
        )
    }

    // ========== 平滑插值 ==========

    /**
     * 计算平滑的 alpha 值
     * 用于淡入淡出时的平滑过渡
     *
     * @param current 当前值
     * @param target 目标值
     * @param deltaTime 时间增量
     * @param smoothTime 平滑时间（秒）
     * @return 平滑后的值
     */
    fun smoothAlpha(
        current: Float,
        target: Float,
        deltaTime: Float,
        smoothTime: Float
    ): Float {
        // 如果平滑时间或时间增量不大于0，直接返回目标值
        if (smoothTime <= 0f || deltaTime <= 0f) return target

        // 防止除零
        val safeSmoothTime = if (smoothTime < 0.0001f) 0.0001f else smoothTime

        // 计算平滑因子
        val t = (deltaTime / safeSmoothTime).coerceIn(0f, 1f)

        // 返回平滑后的值
        return current + (target - current) * t
    }

    // ========== 验证工具 ==========

    /**
     * 验证混合输入
     *
     * @param poses 姿态列表
     * @param weights 权重列表
     * @throws IllegalArgumentException 如果输入无效
     */
    fun validateBlendInputs(poses: List<PoseData>, weights: List<Float>) {
        require(poses.size == weights.size) {
            "姿态数量(${poses.size})和权重数量(${weights.size})必须相同"
        }
        // Unlike blendPoses, which returns an empty pose for empty input, this check rejects an
        // empty list.
        require(poses.isNotEmpty()) {
            "姿态列表不能为空"
        }
    }
}
