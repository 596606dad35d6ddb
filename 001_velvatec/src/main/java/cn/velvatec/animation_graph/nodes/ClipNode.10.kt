package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation_graph.AnimationFlowTrace
import cn.velvatec.animation_graph.data.ActiveAnimationTriggerData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import org.slf4j.LoggerFactory
import kotlin.math.abs

open class ClipNode : NodeInstance() {

    // ================================================================
    //  字段
    // ================================================================

    private var animInstance: AnimationPlaybackInstance? = null
    private var lastPose: PoseData? = null

    /** 动画名称 */
    private var animationName: String = ""

    /** 播放模式 */
    private var playbackMode: ClipPlaybackMode = ClipPlaybackMode.LOOP

    /** 片段标识，用于参数路由和请求匹配。 */
    private var clipTag: String? = null

    /** 直接请求播放时的过渡模式。 */
    private var requestTransitionMode: AnimationPlaybackInstance.TransitionMode =
        AnimationPlaybackInstance.TransitionMode.CROSS_FADE

    /** 直接请求播放时的入场过渡时间。 */
    private var inTransitionTime: Float = 0.15f

    /** 直接请求播放时的出场过渡时间。 */
    private var outTransitionTime: Float = 0.15f

    /** 动画请求名称键。 */
    private val ANIM_REQUEST_NAME_KEY = "spark.ability.animation.request_name"

    /** 请求载荷键。 */
    private val ANIM_REQUEST_PAYLOAD_KEY = "spark.ability.animation.payload"

    /** 请求标识键。 */
    private val ANIM_REQUEST_ID_KEY = "spark.ability.animation.request_id"

    /** 请求 nonce 键。 */
    private val ANIM_REQUEST_NONCE_KEY = "spark.ability.animation.request_nonce"

    /** 最近已处理的动画请求标识。 */
    private var lastHandledAnimationRequestToken: String? = null

    /** 最近已完成的动画请求标识。 */
    private var lastCompletedAnimationRequestToken: String? = null

    /** 最近一次片段请求名称。 */
    private var activeAnimationRequestName: String? = null

    /** 最近一次片段请求载荷。 */
    private var activeAnimationRequestPayload: Any? = null

    /** 最近一次当前片段参数日志签名。 */
    private var lastCurrentClipTraceKey: String? = null

    /** 诊断用的片段请求名。 */
    private var diagnosticAnimationRequestName: String? = null

    /** 诊断 Notify 快照日志计数。 */
    private var diagnosticNotifySnapshotLogCount: Int = 0

    /** trigger 输入直接触发的单次输出。 */
    private var pendingActionTriggerOutput: ActiveAnimationTriggerData? = null

    /** 单次片段是否已播放完成。 */
    private var completedOneShotPlayback: Boolean = false

    /** 播放序号。 */
    private var playbackSerial: Long = 0L

    /** 已累计的有效播放时间。 */
    private var playbackElapsed: Float = 0.0f

    /** 播放是否被打断。 */
    private var playbackInterrupted: Boolean = false

    private fun inactiveClipOutput(
        context: GraphContext,
        instance: AnimationPlaybackInstance,
        reason: String,
    ): NodeOutput {
        // Without a previous pose an empty pose is emitted; root motion is always zero so an
        // inactive clip never moves the entity.
        val inactive = (lastPose ?: PoseData.empty()).let { pose ->
            NodeOutput.fromPose(pose, RootMotionData.ZERO)
        }.copy(
            activeTransitionData = clipLifecycleData(context, instance).toMap(),
        )
        traceClipOutput(context, instance, inactive, reason)
        return inactive
    }

    // ================================================================
    //  停用
    // ================================================================

    override fun onDeactivate() {
        // Status is published before the instance is reset, so time and remaining still reflect
        // where playback stopped; a non-positive length publishes null remaining and falls back to
        // the derived value.
        publishClipStatus(
            instance = animInstance,
            active = false,
            remaining = animInstance?.maxLength?.takeIf { it > 0.0f }?.toFloat(),
            playRate = 0.0f,
        )
        animInstance?.also { instance ->
            instance.graphPlaybackWeight = 0.0f
            // The instance leaves its external sync group before its sync fields are cleared, then
            // is reset so a later activation starts from the beginning.
            instance.holder.animController.unregisterExternalSyncGroupInstance(instance)
            instance.syncGroupName = null
            instance.syncMethod = AnimationPlaybackInstance.SyncMethod.DO_NOT_SYNC
            instance.syncRole = AnimationPlaybackInstance.SyncRole.CAN_BE_LEADER
            instance.overridePositionWhenJoiningSyncGroupAsLeader = false
            instance.forceReset()
        }
        resetRootMotionState()
        completedOneShotPlayback = false
        playbackElapsed = 0.0f
        playbackInterrupted = false
    }

    override fun onPostUpdateInactive(context: UpdateContext) {
        val graphContext = context.graphContext ?: return
        val instance = animInstance
        publishClipStatus(
            instance = instance,
            active = false,
            remaining = instance?.maxLength?.takeIf { it > 0.0f }?.toFloat() ?: Float.MAX_VALUE,
            playRate = 0.0f,
        )
        clearCurrentClipParametersIfMatches(graphContext)
        if (instance == null) {
            return
        }
        // Weight is zeroed every inactive update so the instance contributes nothing to the blend
        // while the node is not active.
        instance.graphPlaybackWeight = 0.0f
        refreshEffectiveSyncGroupBinding(graphContext, instance, null)
        publishServerNotifySnapshot(context, graphContext, instance, effectivePlayRate = 0.0f, active = false)
    }

    // ================================================================
    //  辅助
    // ================================================================

    /**
     * 处理 trigger 输入发出的单次动作触发：按触发名过滤后重置并启动片段播放。
     */
    private fun handleActionTrigger(context: GraphContext) {
        val trigger = UpdateNodeSupport.readAny(getInputOrNull("trigger"))
            .let(ActiveAnimationTriggerData::fromAny)
            ?: return
        if (!trigger.triggered) return
        // The snake_case parameter is read first; the camelCase one is used only when the first is
        // blank.
        val expectedTriggerName = getStringParameter("trigger_name", "", context)
            .ifBlank { getStringParameter("triggerName", "", context) }
            .trim()
        // A trigger is ignored only when both names are non-blank and differ; a blank expected
        // name accepts every trigger, and an unnamed trigger passes any filter.
        if (
            expectedTriggerName.isNotBlank() &&
            trigger.name.isNotBlank() &&
            expectedTriggerName != trigger.name
        ) {
            return
        }
        val instance = ensureAnimationInstance(context) ?: return
        // Transition parameters are refreshed before they are copied onto the instance below, so
        // the request uses the current graph values.
        refreshTransitionParameters(context, instance)
        lastCompletedAnimationRequestToken = null
        completedOneShotPlayback = false
        playbackElapsed = 0.0f
        playbackInterrupted = false
        // An unnamed trigger is recorded under "action_trigger" so later request matching and
        // traces still have a name.
        activeAnimationRequestName = trigger.name.ifBlank { "action_trigger" }
        activeAnimationRequestPayload = trigger.value
        pendingActionTriggerOutput = trigger
        if (!controlsPlaybackSamplingExternally()) {
            instance.forceReset()
            resetRootMotionState()
            instance.transitionMode = requestTransitionMode
            instance.inTransitionTime = inTransitionTime
            instance.outTransitionTime = outTransitionTime
        }
        beginPlaybackRequest(trigger.token)
        if (AnimationFlowTrace.enabled() && logger.isDebugEnabled) {
            logger.debug(
                "[AnimFlow:ClipTriggerStart] side={} entity={} gameTick={} graph={} clip={} animation={} " +
                    "triggerName={} triggerSource={} triggerSequence={} token={} playbackMode={} requestTransition={}",
                graphSide(context),
                graphEntityId(context),
                graphGameTick(context),
                graphInstance.definition.id,
                definition.id,
                animationName,
                trigger.name,
                trigger.source,
                trigger.sequence,
                trigger.token,
                playbackMode,
                requestTransitionMode,
            )
        }
        if (controlsPlaybackSamplingExternally()) return
        instance.start()
        publishClipStatus(instance, active = true, remaining = instance.maxLength, playRate = instance.speed)
        publishCurrentClipParameters(context, instance, remaining = instance.maxLength, playRate = instance.speed)
    }

    /**
     * 根据图参数中的动画请求启动片段。
     * 请求标识表示一次新的片段请求；请求名需匹配当前片段的动画名或标签。
     */
    private fun handleAnimationRequest(context: GraphContext, instance: AnimationPlaybackInstance) {
        val requestName = context.getGraphParameter(ANIM_REQUEST_NAME_KEY)
            ?.toString()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return
        // The nonce takes precedence over the request id; a request with neither yields no token
        // and is observed but never started.
        val token = requestToken(context.getGraphParameter(ANIM_REQUEST_NONCE_KEY))
            ?: requestToken(context.getGraphParameter(ANIM_REQUEST_ID_KEY))
        // A request matches either the animation name or the clip tag, so several clips sharing a
        // tag all react to one request name.
        val matched = requestName == animationName || requestName == clipTag
        logAnimationRequestObservation(context, instance, requestName, token, matched)
        if (!matched) return
        if (token == null) return
        // The same token seen again is the same request still present in graph parameters on a
        // later update; restarting here would replay the clip every frame.
        if (token == lastHandledAnimationRequestToken) {
            logger.debug(
                "[GraphAnimationRequestTrace] duplicate graph={} clip={} animation={} request={} token={} active={} state={}",
                graphInstance.definition.id,
                definition.id,
                animationName,
                requestName,
                token,
                isActive(),
                instance.state,
            )
            return
        }
        // Per-request state is cleared before the new token is recorded so completion and
        // interruption from the previous playback cannot leak into this one.
        lastCompletedAnimationRequestToken = null
        completedOneShotPlayback = false
        playbackElapsed = 0.0f
        playbackInterrupted = false
        activeAnimationRequestName = requestName
        activeAnimationRequestPayload = context.getGraphParameter(ANIM_REQUEST_PAYLOAD_KEY)
        // When sampling is controlled externally the instance itself is not reset or reconfigured;
        // only the bookkeeping and token are updated.
        if (!controlsPlaybackSamplingExternally()) {
            refreshTransitionParameters(context, instance)
            instance.forceReset()
            resetRootMotionState()
            instance.transitionMode = requestTransitionMode
            instance.inTransitionTime = inTransitionTime
            instance.outTransitionTime = outTransitionTime
        }
        beginPlaybackRequest(token)
        // Externally sampled clips stop after registering the request: starting the instance and
        // publishing status is left to that external control.
        if (controlsPlaybackSamplingExternally()) return
        instance.start()
        // The diagnostic request name and snapshot log counter restart with each accepted request
        // so notify snapshot logging is counted per request.
        diagnosticAnimationRequestName = requestName
        diagnosticNotifySnapshotLogCount = 0
        publishClipStatus(instance, active = true, remaining = instance.maxLength, playRate = instance.speed)
        publishCurrentClipParameters(context, instance, remaining = instance.maxLength, playRate = instance.speed)
        if (
            DbeRuntimeDiagnostics.animationRequestTraceEnabled() &&
            logger.isDebugEnabled
        ) {
            logger.debug(
                "[GraphAnimationRequest] side={} entity={} gameTick={} clip={} animation={} request={} " +
                    "token={} graph={} thread={}",
                graphSide(context),
                graphEntityId(context),
                graphGameTick(context),
                definition.id,
                animationName,
                requestName,
                token,
                graphInstance.definition.id,
                Thread.currentThread().name,
            )
        }
        logger.debug(
            "[GraphAnimationRequestTrace] start graph={} clip={} animation={} clipTag={} request={} token={} transition={} length={} playRate={}",
            graphInstance.definition.id,
            definition.id,
            animationName,
            clipTag ?: "",
            requestName,
            token,
            requestTransitionMode,
            instance.maxLength,
            instance.speed,
        )
    }

    /**
     * 暴露局部片段状态。
     * 参数名使用标签路由键（无标签时使用动画名），例如 clip.waveCast.active。
     */
    private fun publishClipStatus(
        instance: AnimationPlaybackInstance?,
        active: Boolean,
        remaining: Float?,
        playRate: Float?,
    ) {
        // Route tag prefers a non-blank clipTag, else a non-blank animationName; with neither
        // there is no parameter key to write, so nothing is published for this clip.
        val routeTag = clipTag?.takeIf { it.isNotBlank() } ?: animationName.takeIf { it.isNotBlank() } ?: return
        val time = instance?.typedTime ?: 0.0f
        val maxLength = instance?.maxLength?.takeIf { it > 0.0f } ?: 0.0f
        // A caller-supplied remaining wins; otherwise it is derived from length minus time,
        // floored at zero. Example: length 2.0, time 1.5 gives 0.5; time 2.3 gives 0, not -0.3.
        val safeRemaining = remaining ?: if (maxLength > 0.0f) (maxLength - time).coerceAtLeast(0.0f) else 0.0f
        // Progress is time over length clamped to 0..1, and 0 when the length is unknown or zero,
        // so a zero length never divides. Example: time 0.5 of 2.0 gives 0.25.
        val progress = if (maxLength > 0.0f) (time / maxLength).coerceIn(0.0f, 1.0f) else 0.0f
        val prefix = "clip.$routeTag"
        // Parameter writes may throw; a failure is only logged at debug level so publishing status
        // never breaks the node update.
        try {
            graphInstance.setParameter("$prefix.active", active)
            graphInstance.setParameter("$prefix.name", animationName)
            graphInstance.setParameter("$prefix.time", time)
            graphInstance.setParameter("$prefix.timeRemaining", safeRemaining)
            graphInstance.setParameter("$prefix.progress", progress)
            graphInstance.setParameter("$prefix.serial", playbackSerial)
            // abs(x) <= Float.MAX_VALUE is false for NaN and both infinities, so only finite rates
            // are written and the previous playRate parameter is left as it was.
            if (playRate != null && abs(playRate) <= Float.MAX_VALUE) {
                graphInstance.setParameter("$prefix.playRate", playRate)
            }
        } catch (e: Exception) {
            logger.debug("ClipNode ${definition.id}: 写入指定片段状态失败", e)
        }
    }

    /**
     * 当本片段属于当前动画请求时，把其状态写入 clip.current.* 参数。
     */
    private fun publishCurrentClipParameters(
        context: GraphContext,
        instance: AnimationPlaybackInstance,
        remaining: Float?,
        playRate: Float?,
    ) {
        // Only the clip owning the current animation request writes clip.current.*, so other clips
        // do not overwrite each other's shared parameters.
        if (!isCurrentAnimationRequest(context)) {
            return
        }
        val routeTag = clipTag?.takeIf { it.isNotBlank() } ?: animationName.takeIf { it.isNotBlank() } ?: return
        val time = instance.typedTime
        // Unlike the per-clip status, remaining is not guarded against a zero length here;
        // progress still is.
        val safeRemaining = remaining ?: (instance.maxLength - time).coerceAtLeast(0.0f)
        val progress = if (instance.maxLength > 0.0f) (time / instance.maxLength).coerceIn(0.0f, 1.0f) else 0.0f
        try {
            graphInstance.setParameter("clip.current.active", true)
            graphInstance.setParameter("clip.current.tag", routeTag)
            graphInstance.setParameter("clip.current.name", animationName)
            graphInstance.setParameter("clip.current.time", time.coerceAtLeast(0.0f))
            graphInstance.setParameter("clip.current.timeRemaining", safeRemaining)
            graphInstance.setParameter("clip.current.progress", progress)
            if (playRate != null && abs(playRate) <= Float.MAX_VALUE) {
                graphInstance.setParameter("clip.current.playRate", playRate)
            }
            traceCurrentClipParameters(
                context = context,
                routeTag = routeTag,
                time = time,
                remaining = safeRemaining,
                progress = progress,
                playRate = playRate,
            )
        } catch (e: Exception) {
            logger.debug("ClipNode ${definition.id}: 写入当前片段参数失败", e)
        }
    }

    /**
     * 写入当前片段摘要日志。日志按量化后的时间、剩余时间、进度、播放速率和请求名去重。
     */
    private fun traceCurrentClipParameters(
        context: GraphContext,
        routeTag: String,
        time: Float,
        remaining: Float,
        progress: Float,
        playRate: Float?,
    ) {
        // Values are bucketed before comparison: time and remaining in steps of 0.05 s (x20),
        // progress in whole percent, so the trace logs only when one of them crosses a bucket or
        // the rate or request changes. Example: time 1.02 and 1.04 both map to 20 and are logged
        // once.
        val key = listOf(
            routeTag,
            (time * 20.0f).toInt(),
            (remaining * 20.0f).toInt(),
            (progress * 100.0f).toInt(),
            playRate,
            activeAnimationRequestName,
        ).joinToString("|")
        // Identical key means nothing visible changed since the last trace line; skipping it keeps
        // per-frame debug output from repeating.
        if (key == lastCurrentClipTraceKey) {
            return
        }
        lastCurrentClipTraceKey = key
        logger.debug(
            "[ClipCurrentTrace] graph={} clip={} animation={} currentTag={} request={} time={} remaining={} progress={} playRate={} active={} state={}",
            graphInstance.definition.id,
            definition.id,
            animationName,
            routeTag,
            activeAnimationRequestName ?: "",
            time,
            remaining,
            progress,
            playRate ?: "",
            isActive(),
            animInstance?.state ?: "null",
        )
    }

    companion object {
        private val logger = LoggerFactory.getLogger(ClipNode::class.java)
    }
}
