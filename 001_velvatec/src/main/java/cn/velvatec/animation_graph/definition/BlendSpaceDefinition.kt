/*
 * Holds one blend space configuration, decoded from serialized data by CODEC with a default for
 * every field except id, and checks it with validate(). The codec builds the record and clamps the
 * trigger threshold to non-negative on the way in. validate() gathers every problem as a readable
 * message instead of throwing, so callers can report them all at once. Samples are looked up by
 * sampleIndex (findSampleByIndex) or, for 1D, by position order (getSortedSamples).
 * effectiveTargetWeightInterpolationSpeedPerSec settles which of the two weight-smoothing fields
 * applies.
 */
package cn.velvatec.animation_graph.definition

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

/**
 * 混合空间定义
 *
 * 定义了一个完整的混合空间，包含类型、轴配置和采样点列表。
 *
 * **平滑机制：**
 * - `input_smooth_time`: 对输入参数（轴值）进行阻尼过渡
 * - `target_weight_interpolation_speed_per_sec`: 每秒权重逼近目标的最大变化量（归一化权重）
 * - `weight_smooth_time`: 兼容旧字段；转换为目标权重插值速度 `1 / weight_smooth_time`
 *
 * @property id 混合空间唯一标识符
 * @property type 混合空间类型（1D 或 2D）
 * @property axisX X 轴配置
 * @property axisY Y 轴配置（仅 2D 混合空间需要）
 * @property samples 采样点列表
 * @property inputSmoothTime 输入参数阻尼过渡时间（秒）
 * @property weightSmoothTime 兼容旧字段：输出权重过渡时长（秒）
 * @property targetWeightInterpolationSpeedPerSec 目标权重插值速度（每秒最大变化量，归一化权重）
 * @property triggerWeightThreshold 混合后的通知触发权重阈值（归一化权重）
 * @property notifyTriggerMode 混合空间通知触发模式
 */
data class BlendSpaceDefinition(
    val id: String,
    val type: BlendSpaceType = BlendSpaceType.BLEND_SPACE_1D,
    val axisX: BlendSpaceAxis = BlendSpaceAxis.DEFAULT_X,
    val axisY: BlendSpaceAxis? = null,
    val samples: List<BlendSpaceSample> = emptyList(),
    val inputSmoothTime: Float = 0.0f,
    val weightSmoothTime: Float = 0.0f,
    val targetWeightInterpolationSpeedPerSec: Float = 0.0f,
    val triggerWeightThreshold: Float = 0.001f,
    val notifyTriggerMode: BlendSpaceNotifyTriggerMode = BlendSpaceNotifyTriggerMode.HIGHEST_WEIGHTED_ANIMATION
) {
    /**
     * 实际使用的目标权重插值速度：优先取显式配置，否则由 weightSmoothTime 换算，均无效时为 0
     */
    val effectiveTargetWeightInterpolationSpeedPerSec: Float
        get() = when {
            // The explicit speed wins only when it is finite and positive; NaN, infinity, zero or
            // a negative value fall through to the legacy field, e.g. target 0 with
            // weightSmoothTime 0.25 gives 4.0 per second.
            targetWeightInterpolationSpeedPerSec.isFinite() && targetWeightInterpolationSpeedPerSec > 0.0f ->
                targetWeightInterpolationSpeedPerSec

            // Legacy conversion: a smooth time of 0.5 seconds becomes a speed of 2.0, so the
            // normalized weight may move by at most 2.0 per second; if both fields are unusable
            // the result is 0.
            weightSmoothTime.isFinite() && weightSmoothTime > 0.0f ->
                1.0f / weightSmoothTime

            else -> 0.0f
        }

    /**
     * 获取采样点数量
     */
    val sampleCount: Int get() = samples.size

    /**
     * 获取所需的输入属性数量
     * 这是实际引用的最大采样索引 + 1
     */
    val requiredInputCount: Int
        get() = samples.maxOfOrNull { it.sampleIndex + 1 } ?: 0

    /**
     * 检查是否为 1D 混合空间
     */
    fun is1D(): Boolean = type == BlendSpaceType.BLEND_SPACE_1D

    /**
     * 检查是否为 2D 混合空间
     */
    fun is2D(): Boolean = type == BlendSpaceType.BLEND_SPACE_2D

    /**
     * 获取按 X 值排序的采样点列表（仅用于 1D 混合空间）
     */
    fun getSortedSamples(): List<BlendSpaceSample> {
        // Only 1D spaces are sorted, into a new list, leaving samples in its stored order;
        // sortedBy is stable, so samples with equal x keep their relative order.
        return if (is1D()) {
            samples.sortedBy { it.x }
        } else {
            // 2D spaces get the stored list back unchanged, since position order has no meaning
            // there.
            samples
        }
    }

    /**
     * 按采样索引查找采样点
     */
    fun findSampleByIndex(index: Int): BlendSpaceSample? {
        // Returns the first match, so if indices are duplicated (which validate reports) the later
        // samples with that index are never returned.
        return samples.find { it.sampleIndex == index }
    }

    /**
     * 校验混合空间配置
     *
     * @return 错误信息列表，空列表表示无错误
     */
    fun validate(): List<String> {
        val errors = mutableListOf<String>()

        if (id.isBlank()) {
            errors.add("混合空间 ID 不能为空")
        }

        if (samples.isEmpty()) {
            errors.add("混合空间至少需要一个采样点")
        }

        // A 1D space with no samples receives both this error and the empty-list error above.
        if (is1D() && samples.size < 2) {
            errors.add("1D 混合空间至少需要两个采样点")
        }
        if (is2D() && samples.size < 3) {
            errors.add("2D 混合空间至少需要三个采样点以形成三角形")
        }
        if (is2D() && axisY == null) {
            errors.add("2D 混合空间需要配置 Y 轴")
        }

        // 校验采样点索引唯一性（重要：重复索引会导致权重和动画实例被覆盖！）
        val duplicateIndices = samples.groupingBy { it.sampleIndex }.eachCount().filter { it.value > 1 }
        // duplicateIndices maps each repeated index to its count, e.g. indices [0, 1, 1] give
        // {1=2}, and only the keys are reported.
        if (duplicateIndices.isNotEmpty()) {
            errors.add("[严重] 采样点索引重复: ${duplicateIndices.keys}，这将导致权重和动画实例被覆盖！")
        }

        // 校验采样点索引不能为负值
        val negativeIndices = samples.filter { it.sampleIndex < 0 }
        if (negativeIndices.isNotEmpty()) {
            errors.add("[严重] 采样点索引不能为负值: ${negativeIndices.map { it.sampleIndex }}")
        }

        // 校验采样点在参数空间中的分布
        // 检测过于接近或重复的采样点坐标（最多记录 5 对）
        val positionEpsilon = 0.0001f
        val nearDuplicatePairs = mutableListOf<String>()
        // Every pair is compared once, in O(n²), using squared distance against squared epsilon to
        // avoid a square root; y takes part even for 1D, so two samples with equal x but different
        // y are not flagged.
        for (i in samples.indices) {
            for (j in i + 1 until samples.size) {
                val dx = samples[i].x - samples[j].x
                val dy = samples[i].y - samples[j].y
                val distanceSq = dx * dx + dy * dy
                if (distanceSq <= positionEpsilon * positionEpsilon) {
                    nearDuplicatePairs.add("${samples[i].sampleIndex}<->${samples[j].sampleIndex}")
                    // This break only leaves the inner loop; the check after it stops the outer
                    // loop once five pairs are recorded.
                    if (nearDuplicatePairs.size >= 5) break
                }
            }
            if (nearDuplicatePairs.size >= 5) break
        }
        if (nearDuplicatePairs.isNotEmpty()) {
            errors.add("[严重] 采样点位置过近/重复（<= $positionEpsilon）: $nearDuplicatePairs")
        }

        // 1D 混合空间的采样点应当按 X 值排序
        if (is1D()) {
            val sortedCheck = samples.sortedBy { it.x }
            // Because the sort is stable, samples that tie on x do not trigger this error; only a
            // strictly out-of-order pair does.
            if (sortedCheck != samples) {
                errors.add("1D 混合空间采样点未按 X 值排序，这可能导致意外的混合结果")
            }
        }

        return errors
    }

    /**
     * axis_y travels as an Optional and becomes null when absent. Only trigger_weight_threshold is
     * clamped on decode (e.g. -0.5 becomes 0.0); the other floats are taken as given, which is why
     * effectiveTargetWeightInterpolationSpeedPerSec guards against non-finite and non-positive
     * values.
     */
    companion object {
        /**
         * 序列化编解码器
         */
        val CODEC: Codec<BlendSpaceDefinition> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.fieldOf("id").forGetter(BlendSpaceDefinition::id),
                BlendSpaceType.CODEC.optionalFieldOf("type", BlendSpaceType.BLEND_SPACE_1D)
                    .forGetter(BlendSpaceDefinition::type),
                BlendSpaceAxis.CODEC.optionalFieldOf("axis_x", BlendSpaceAxis.DEFAULT_X)
                    .forGetter(BlendSpaceDefinition::axisX),
                BlendSpaceAxis.CODEC.optionalFieldOf("axis_y")
                    .forGetter { java.util.Optional.ofNullable(it.axisY) },
                BlendSpaceSample.CODEC.listOf().optionalFieldOf("samples", emptyList())
                    .forGetter(BlendSpaceDefinition::samples),
                Codec.FLOAT.optionalFieldOf("input_smooth_time", 0.0f)
                    .forGetter(BlendSpaceDefinition::inputSmoothTime),
                Codec.FLOAT.optionalFieldOf("weight_smooth_time", 0.0f)
                    .forGetter(BlendSpaceDefinition::weightSmoothTime),
                Codec.FLOAT.optionalFieldOf("target_weight_interpolation_speed_per_sec", 0.0f)
                    .forGetter(BlendSpaceDefinition::targetWeightInterpolationSpeedPerSec),
                Codec.FLOAT.optionalFieldOf("trigger_weight_threshold", 0.001f)
                    .forGetter(BlendSpaceDefinition::triggerWeightThreshold),
                BlendSpaceNotifyTriggerMode.CODEC.optionalFieldOf(
                    "notify_trigger_mode",
                    BlendSpaceNotifyTriggerMode.HIGHEST_WEIGHTED_ANIMATION
                ).forGetter(BlendSpaceDefinition::notifyTriggerMode)
            ).apply(instance) { id, type, axisX, axisY, samples, inputSmoothTime,
                                weightSmoothTime, targetWeightInterpolationSpeedPerSec,
                                triggerWeightThreshold, notifyTriggerMode ->
                BlendSpaceDefinition(
                    id = id,
                    type = type,
                    axisX = axisX,
                    axisY = axisY.orElse(null),
                    samples = samples,
                    inputSmoothTime = inputSmoothTime,
                    weightSmoothTime = weightSmoothTime,
                    targetWeightInterpolationSpeedPerSec = targetWeightInterpolationSpeedPerSec,
                    triggerWeightThreshold = triggerWeightThreshold.coerceAtLeast(0.0f),
                    notifyTriggerMode = notifyTriggerMode
                )
            }
        }
    }
}
