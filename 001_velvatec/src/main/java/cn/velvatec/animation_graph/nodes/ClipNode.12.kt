package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance
import net.minecraft.world.entity.Entity
import org.slf4j.LoggerFactory
import java.util.Locale

open class ClipNode : NodeInstance() {
    companion object {
        private val logger = LoggerFactory.getLogger(ClipNode::class.java)

        private val INERTIAL_INTERRUPT_PARAM_NAMES = listOf(
            "forceInertialInterrupt",
            "force_inertial_interrupt"
        )

    }

    private var animInstance: AnimationPlaybackInstance? = null
    private var prevAnimTime = 0f
    private var hasInitializedTime = false
    private var hasWarnedMissingRootBone = false
    private var animationName: String = ""
    private var playSpeed: Float = 1f
    private var clipTag: String? = null
    private var fixedSampleActive = false
    private var lastFixedSampleTime: Float? = null
    private var lastFixedSamplePhase: Float? = null
    private var useExplicitFrame: Boolean = false
    private var explicitFrame: Int = 0
    private var explicitFrameRate: Float = 30f

    private var fixedSampleReinitializationBehavior = FixedSampleReinitializationBehavior.EXPLICIT_TIME
    private var fixedSampleStartPosition = 0f
    private var lastRootMotionBoneName: String? = null
    private var lastRootMotionPoseContainsRoot: Boolean? = null

    private fun shouldLogComboTrace(requestName: String): Boolean {
        val graphId = getGraphInstance().definition.id.toString()
        // Combo tracing is limited to this one graph id; elsewhere it always returns false.
        if (graphId != "dbe_npc:animation_graphs/wukong") {
            return false
        }

        val nodeId = getDefinition().id
        return listOfNotNull(nodeId, animationName, clipTag, requestName).any {
            it.contains("attack", ignoreCase = true)
                || it.contains("combo", ignoreCase = true)
                || it.contains("wukong_attack", ignoreCase = true)
        }
    }


    private fun comboWeightsSummary(context: GraphContext): String {
        // The target index is read once per row and clamped to 1..5; the matching row lists only
        // weight 1, others list weights 1 to 5.
        return (1..5).joinToString(prefix = "[", postfix = "]") { index ->
            val sourceIndex = NumberUtils.toIntParameter(
                getParameter("targetIndex", context)
                    ?: getParameter("target_index", context)
            ).coerceIn(1, 5)
            "$index:" + (1..(if (index == sourceIndex) 1 else 5)).joinToString(prefix = "[", postfix = "]", limit = 5) { weight ->
                "$weight:" + formatTraceFloat(getFloatParameter("$index.weight$weight", 0f, context))
            }
        }
    }


    private fun describeDiagnosticValue(value: Any?): String {
        val text = value?.toString() ?: "null"
        // Values longer than 512 characters are truncated with their full length appended so trace
        // lines stay bounded.
        return if (text.length <= 512) text else "${text.take(512)}...(len=${text.length})"
    }


    private fun graphSide(context: GraphContext): String {
        return when (context.animatable.animLevel?.isClientSide) {
            true -> "CLIENT"
            false -> "SERVER"
            null -> "unknown"
        }
    }


    private fun graphEntityId(context: GraphContext): Int {
        // -1 stands for an animatable that is not an Entity.
        return (context.animatable.animatable as? Entity)?.id ?: -1
    }


    private fun graphGameTick(context: GraphContext): Long {
        // Long.MIN_VALUE marks a missing level so it cannot be confused with a real game time.
        return context.animatable.animLevel?.gameTime ?: Long.MIN_VALUE
    }


    private fun clipUpdateTraceDetail(
        context: UpdateContext,
        instance: AnimationPlaybackInstance? = animInstance,
        phase: String,
        before: Float? = null,
        after: Float? = null,
        stateMachinePlayRate: Float? = null,
        effectiveSpeed: Float? = null,
    ): String {
        val notify = context.notifyContext?.let { "${it.stateMachineId}/${it.stateId}" } ?: "-"
        val beforeText = before?.let(::formatTraceFloat) ?: "-"
        val afterText = after?.let(::formatTraceFloat) ?: "-"
        val stateMachinePlayRateText = stateMachinePlayRate?.let(::formatTraceFloat) ?: "-"
        val effectiveSpeedText = effectiveSpeed?.let(::formatTraceFloat) ?: "-"
        return "phase=$phase node=${getDefinition().id} animation=$animationName state=${instance?.state ?: "-"} " +
            "inputWeight=${formatTraceFloat(context.weight)} nodeWeight=${formatTraceFloat(weight)} " +
            "instanceWeight=${formatTraceFloat(instance?.currentWeight ?: 0f)} before=$beforeText after=$afterText " +
            "playSpeed=${formatTraceFloat(playSpeed)} instanceSpeed=${formatTraceFloat(instance?.speed ?: 0f)} " +
            "stateMachinePlayRate=$stateMachinePlayRateText effectiveSpeed=$effectiveSpeedText " +
            "fixedSample=$fixedSampleActive mode=${context.updateMode} force=${context.forceUpdate} " +
            "tick=${context.physicsTick} notify=$notify"
    }


    private fun clipEvaluateTraceDetail(
        context: GraphContext,
        instance: AnimationPlaybackInstance? = animInstance,
        phase: String,
    ): String {
        return "phase=$phase node=${getDefinition().id} animation=$animationName tag=${clipTag ?: "-"} " +
            "state=${instance?.state ?: "-"} active=${isActive()} nodeWeight=${formatTraceFloat(weight)} " +
            "instanceWeight=${formatTraceFloat(instance?.currentWeight ?: 0f)} " +
            "time=${formatTraceFloat(instance?.typedTime ?: 0f)} max=${formatTraceFloat(instance?.maxLength ?: 0f)} " +
            "fixedSample=$fixedSampleActive rootBone=${lastRootMotionBoneName ?: "-"} " +
            "hasRoot=${lastRootMotionPoseContainsRoot == true}"
    }


    /**
     * Locale.ROOT keeps '.' as the decimal separator regardless of the system locale, so traces
     * read the same everywhere.
     */
    private fun formatTraceFloat(value: Float): String = String.format(Locale.ROOT, "%.4f", value)

    /**
     * 重置根运动增量采样状态。
     */
    fun resetRootMotionState() {
        // Clearing the init flag makes the next tick take its previous time from the
        // reinitialization behavior, and the missing-root-bone warning may fire again.
        prevAnimTime = 0f
        hasInitializedTime = false
        hasWarnedMissingRootBone = false
    }

    /**
     * 按顺序读取字符串参数，返回第一个去除首尾空白后非空的值；都为空时返回 null。
     */
    private fun firstNonBlankStringParameter(context: GraphContext, vararg names: String): String? {
        names.forEach { name ->
            val value = getStringParameter(name, "", context).trim()
            if (value.isNotEmpty()) return value
        }
        return null
    }


    private fun resolveTransitionModeParameter(
        context: GraphContext,
        default: AnimationPlaybackInstance.TransitionMode,
        vararg names: String,
    ): AnimationPlaybackInstance.TransitionMode {
        val raw = firstNonBlankStringParameter(context, *names) ?: return default
        // Matching ignores case and treats '-' as '_', so "Cross-Fade" maps to CROSS_FADE; unknown
        // values log a warning and keep the default.
        return when (raw.trim().lowercase(Locale.ROOT).replace('-', '_')) {
            "freeze", "static", "hold" -> AnimationPlaybackInstance.TransitionMode.STATIC
            "fade", "cross_fade", "crossfade", "dynamic" -> AnimationPlaybackInstance.TransitionMode.CROSS_FADE
            else -> {
                logger.warn("ClipNode ${getDefinition().id}: unknown transition mode '$raw', using $default")
                default
            }
        }
    }

    /**
     * 读取 playback_mode（为空时读取 playbackMode）；都为空时按 loop 参数决定，无法识别时返回 fallback。
     */
    private fun resolvePlaybackMode(context: GraphContext, fallback: ClipPlaybackMode): ClipPlaybackMode {
        // playback_mode takes precedence over playbackMode; a blank value in the first falls
        // through to the second.
        val raw = getStringParameter("playback_mode", "", context).ifBlank {
            getStringParameter("playbackMode", "", context)
        }.trim().lowercase(Locale.ROOT).replace('-', '_')
        if (raw.isBlank()) {
            // With no mode text, the loop flag decides, defaulting to whether the fallback is
            // LOOP; unrecognized text returns the fallback without warning.
            return if (getBoolParameter("loop", fallback == ClipPlaybackMode.LOOP, context)) {
                ClipPlaybackMode.LOOP
            } else {
                ClipPlaybackMode.ONCE
            }
        }
        return when (raw) {
            "once", "one_shot", "non_loop", "single",
            "一次", "一次性", "一次性播放" -> ClipPlaybackMode.ONCE
            "loop", "循环", "循环播放" -> ClipPlaybackMode.LOOP
            else -> fallback
        }
    }

    private fun loopForPlaybackMode(mode: ClipPlaybackMode): AnimationLoop {
        return if (mode == ClipPlaybackMode.LOOP) AnimationLoop.TRUE else AnimationLoop.ONCE
    }

    /**
     * @return 第一个有限实数，均无效时返回 NaN。
     */
    private fun firstFinite(vararg values: Float): Float = values.firstOrNull { it.isFinite() } ?: Float.NaN


    /**
     * 读取单个过渡耗时参数。
     *
     * @param names 支持的参数名（按优先级）
     * @return 过渡时间，不小于 0
     */
    private fun resolveTransitionTimeParameter(context: GraphContext, default: Float, vararg names: String): Float {
        for (name in names) {
            // NaN is the "not set" marker, so a name is accepted only when it yields a finite
            // value; negatives clamp to 0.
            val v = getFloatParameter(name, Float.NaN, context)
            if (v.isFinite()) return v.coerceAtLeast(0f)
        }

        val fallback = default
        // The default is clamped too, so a negative default never yields a negative transition
        // time.
        return fallback.coerceAtLeast(0f)
    }

    /**
     * 读取强制惯性打断参数。
     *
     * 取第一个存在的参数值；无法识别的类型返回默认值。
     */
    private fun resolveInertialInterruptEnabled(context: GraphContext, default: Boolean): Boolean {
        INERTIAL_INTERRUPT_PARAM_NAMES.forEach { name ->
            val value = getParameter(name, context) ?: return@forEach
            // Only the first parameter that exists is used; an unrecognized string counts as
            // false, and only non-Boolean, non-Number, non-String values fall back to the default.
            return when (value) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                is String -> value.equals("true", ignoreCase = true)
                    || value == "1"
                    || value.equals("yes", ignoreCase = true)
                    || value.equals("on", ignoreCase = true)
                    || value == "是"
                else -> default
            }
        }
        return default
    }

    private fun resolveFixedSampleTime(instance: AnimationPlaybackInstance, context: GraphContext): Float? {
        if (useExplicitFrame) {
            // With the explicit-frame flag set, frame/rate wins over any fixedSampleTime or phase
            // parameter; e.g. frame 15 at the default 30 fps samples 0.5 s before normalization.
            val frame = explicitFrame.coerceAtLeast(0)
            val rate = explicitFrameRate
            val sampleTime = normalizeFixedSampleTime(frame / rate, instance.maxLength)
            recordResolvedFixedSample(sampleTime, instance.maxLength)
            return sampleTime
        }

        // An explicit time in seconds takes priority over phase; the camelCase name is checked
        // before the snake_case one.
        val explicitTime = firstFinite(
            getFloatParameter("fixedSampleTime", Float.NaN, context),
            getFloatParameter("fixed_sample_time", Float.NaN, context)
        )
        if (explicitTime.isFinite()) {
            val sampleTime = normalizeFixedSampleTime(explicitTime, instance.maxLength)
            recordResolvedFixedSample(sampleTime, instance.maxLength)
            return sampleTime
        }

        val phase = firstFinite(
            getFloatParameter("fixedSamplePhase", Float.NaN, context),
            getFloatParameter("fixed_sample_phase", Float.NaN, context)
        )
        // With no usable time or phase, both recorded values are cleared and null is returned,
        // which tells the caller to play normally instead of sampling a fixed pose.
        if (!phase.isFinite()) {
            lastFixedSampleTime = null
            lastFixedSamplePhase = null
            return null
        }

        // Phase is clamped to 0..1 and scaled by clip length, so phase 0.25 on a 2 s clip samples
        // 0.5 s; out-of-range phases pin to the clip ends.
        val clampedPhase = phase.coerceIn(0f, 1f)
        val sampleTime = normalizeFixedSampleTime(clampedPhase * instance.maxLength, instance.maxLength)
        lastFixedSampleTime = sampleTime
        lastFixedSamplePhase = clampedPhase
        return sampleTime
    }

    private fun refreshExplicitFrameParameters(context: GraphContext) {
        // Any one of the four spellings turns explicit-frame mode on; it is re-read each call, so
        // clearing all of them turns it off.
        useExplicitFrame = getBoolParameter("useExplicitFrame", false, context)
            || getBoolParameter("use_explicit_frame", false, context)
            || getBoolParameter("bUseExplicitFrame", false, context)
            || getBoolParameter("b_use_explicit_frame", false, context)
        // The snake_case key wins; the camelCase key is only its default, and the previous frame
        // value is kept when neither is set.
        explicitFrame = getIntParameter(
            "explicit_frame",
            getIntParameter("explicitFrame", explicitFrame, context),
            context
        ).coerceAtLeast(0)
        explicitFrameRate = resolveExplicitFrameRate(context, explicitFrameRate)
    }

    private fun resolveExplicitFrameRate(context: GraphContext, default: Float): Float {
        listOf("explicitFrameRate", "explicit_frame_rate", "samplingFrameRate", "sampling_frame_rate").forEach { name ->
            val value = getFloatParameter(name, Float.NaN, context)
            // Rates at or below 1e-6, negative values and NaN are skipped so the frame/rate
            // division in fixed sampling never divides by zero or flips sign.
            if (value.isFinite() && value > 1.0e-6f) return value
        }
        return default
    }

    /**
     * 已初始化时返回上一次的动画时间；否则按 fixedSampleReinitializationBehavior 取采样时间或起始位置。
     */
    private fun resolveFixedSamplePreviousTimeForTick(instance: AnimationPlaybackInstance, sampleTime: Float): Float {
        // Once time is initialized the previous tick's time is reused, so root-motion deltas
        // continue from where the last tick ended instead of jumping.
        return if (hasInitializedTime) {
            prevAnimTime
        } else {
            // Before initialization the previous time is chosen so the first delta is zero
            // (EXPLICIT_TIME) or measured from the configured start position.
            when (fixedSampleReinitializationBehavior) {
                FixedSampleReinitializationBehavior.EXPLICIT_TIME -> sampleTime
                FixedSampleReinitializationBehavior.START_POSITION -> {
                    normalizeFixedSampleTime(fixedSampleStartPosition, instance.maxLength)
                }
            }
        }
    }

}
