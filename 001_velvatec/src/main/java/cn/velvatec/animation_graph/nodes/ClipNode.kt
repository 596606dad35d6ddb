/*
 * Plays one animation clip as a graph node. It creates a playback instance for a named clip from a
 * source model only when first needed, advances that instance on each update, and samples a bone
 * pose and root motion when the node is evaluated. onUpdate handles the weight and release cases,
 * starts clips for matching animation requests, re-reads parameters, pins or advances time under
 * fixed sampling, and runs physTick with the instance's self-driving turned off. It then emits a
 * completion notify for finished one-shots and publishes clip.* graph parameters and server notify
 * snapshots. onUpdateEvaluate handles the trigger input, then onEvaluate measures root motion from
 * prevAnimTime and strips the pose. Both stages share prevAnimTime, hasInitializedTime, the
 * fixed-sample flags, playbackSerial and the request tokens, so onUpdate must run before each
 * evaluation.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.notify.AnimationNotify
import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.GraphNodeType
import cn.velvatec.animation_graph.data.ActiveAnimationData
import cn.velvatec.animation_graph.data.ActiveAnimationTriggerData
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.controller.AnimationPlaybackState
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation_graph.AnimationFlowTrace
import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchContext
import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchSource
import cn.velvatec.animation_graph.player.PlayerAnimationStallDiagnostics
import cn.velvatec.animation_graph.player.PlayerAnimationWarmupDiagnostics
import kotlin.math.abs
import cn.velvatec.animation.asset.AnimationIndex
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance.TransitionMode
import cn.velvatec.animation.playback.notify.AnimationNotifyPlayerSnapshot
import cn.velvatec.animation_graph.execution.GraphUpdateMode
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import kotlin.math.max
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation.root_motion.policy.RootMotionAxisMask
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.util.RootMotionPoseStripper
import org.joml.Quaternionf
import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchEvent
import cn.velvatec.animation.playback.notify.AnimationNotifyEventBus
import cn.velvatec.animation.playback.notify.AnimationNotifyEventNames
import cn.velvatec.animation.playback.notify.AnimationNotifyPhase
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import net.minecraft.world.entity.Entity
import java.util.Locale
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.root_motion.sampling.RootMotionSampling
import java.util.HashMap

/**
 * 片段节点 (Source Node) - 播放单个动画片段
 * 
 * 特点:
 * - 支持循环播放
 * - 支持播放速度调整
 * - 处理入/出过渡
 * - 支持触发式动作播报
 */
open class ClipNode : NodeInstance() {
    /**
     * The only capability this node declares. The node keeps playback state between updates, and
     * everything below depends on it: the instance, the sample times, the request tokens and the
     * completion flags.
     */
    override val capabilities: Set<NodeCapability> = setOf(
        NodeCapability.UPDATE_STATEFUL,
    )

    // === 内部状态 ===
    private var animInstance: AnimationPlaybackInstance? = null

    /**
     * Makes onInitialize warn only once about a missing animationName. It is cleared again as soon
     * as a name is present.
     */
    private var missingAnimationNameWarned: Boolean = false

    /**
     * The last stripped pose produced by onEvaluate. Idle, zero-weight and failed evaluations
     * return it, so the output holds the previous pose instead of dropping to PoseData.empty().
     * Rebinding clears it.
     */
    private var lastPose: PoseData? = null

    /**
     * The clip time at which the last root-motion measurement ended. When the instance's asset
     * tick range does not end at the current time, the next delta starts here.
     * rebasePlaybackSampleTime, the fixed-sample path and each root-motion evaluation write it,
     * and resetRootMotionState sets it back to 0.
     */
    private var prevAnimTime: Float = 0f

    /** 是否已经拿到过首个真实 tick 时间 */
    private var hasInitializedTime: Boolean = false

    /**
     * Makes sampleRootBoneAt warn only once about a missing root bone. resetRootMotionState clears
     * it, so each reset can warn again.
     */
    private var hasWarnedMissingRootBone: Boolean = false

    /**
     * A hook for subclasses. When it returns a binding, onInitialize takes the animation name,
     * source model path and source model type from the binding ahead of the node parameters. The
     * default returns null, so only parameters are used.
     */
    internal open fun resolveExternalBinding(context: GraphContext): ClipExternalBinding? = null

    /**
     * When this returns false, onInitialize blanks the animation name. onUpdate then takes its
     * blank-name path on every tick and never creates an instance.
     */
    internal open fun playbackEnabled(): Boolean = true

    /**
     * These notifies are attached to the instance once, when ensureAnimationInstance creates it.
     * Changing the list later does not affect an existing instance.
     */
    internal open fun createExternalNotifies(): List<AnimationNotify> = emptyList()

    /**
     * When true, the external notifies replace everything the instance registered. When false,
     * they are added after the instance's own notifies.
     */
    internal open fun replacesOriginNotifies(): Boolean = false

    /**
     * The playback mode to use when neither playback_mode, playbackMode nor loop decides it. The
     * default true means LOOP.
     */
    internal open fun loopsByDefault(): Boolean = true

    /**
     * Returns the clip seconds this update would advance: animationDeltaTime × playSpeed × overall
     * controller speed × state-machine rate. For example, 0.05 × 1.5 × 1.0 × 0.5 = 0.0375. The
     * result is 0 whenever fixed sampling is active, because time is pinned. fixedSampleActive is
     * the value left by the last onUpdate.
     */
    internal fun authoredPlaybackDelta(context: UpdateContext): Double {
        if (fixedSampleActive) {
            return 0.0
        }
        val graphContext = context.graphContext
        val globalSpeed = graphContext?.animController?.overallSpeed ?: 1.0f
        val stateMachineSpeed = resolveStateMachinePlayRate(context, graphContext)
        val delta = context.animationDeltaTime * playSpeed * globalSpeed * stateMachineSpeed
        // Negative, NaN and infinite products all collapse to 0, so callers never receive a
        // backwards or invalid delta.
        return delta.toDouble().takeIf(Double::isFinite)?.takeIf { it > 0.0 } ?: 0.0
    }

    /**
     * playbackSerial increases on every beginPlaybackRequest and every time the instance's
     * onRefresh callback runs. Its value therefore identifies one playback attempt.
     */
    protected fun currentPlaybackSequence(): Long = playbackSerial

    /**
     * Prefers the token of the request that started playback, then the diagnostic token. If
     * neither exists it returns an empty string, never null.
     */
    protected fun currentPlaybackRequestToken(): String =
        lastHandledAnimationRequestToken ?: diagnosticAnimationRequestToken.orEmpty()

    /**
     * beginPlaybackRequest asks this hook for a token when none is given. The argument is the
     * serial that was just incremented. A null or blank result leaves the request without a token.
     */
    protected open fun fallbackPlaybackRequestToken(playbackSequence: Long): String? = null

    /**
     * When true, startIfIdle refuses to start the clip unless the caller marks the start as
     * externally authorized. The request and trigger handlers then record the request but do not
     * reset or start the instance. onInitialize also skips the missing-name warning.
     */
    protected open fun controlsPlaybackSamplingExternally(): Boolean = false

    /**
     * The last change applied to the lifecycle data in clipLifecycleData, before it is traced and
     * attached to the node output.
     */
    protected open fun decoratePlaybackData(data: ActiveAnimationData): ActiveAnimationData = data

    /**
     * Read on every onUpdate. A NaN or infinite result becomes 1, and other values are clamped to
     * 0..1 before being assigned to instance.cameraWeight.
     */
    protected open fun resolveCameraPlaybackWeight(context: GraphContext?): Float = 1f

    /**
     * The four names are tried in order, and the first finite value wins after being clamped to at
     * least 0. If none is finite, defaultValue is used, also clamped to at least 0. For example,
     * inTransitionTime = -0.2 gives 0.
     */
    protected open fun resolveClipInTransitionTime(context: GraphContext, defaultValue: Float): Float =
        resolveTransitionTimeParameter(context, defaultValue, "inTransitionTime", "in_transition_time", "enterTransitionTime", "enter_transition_time")

    protected open fun resolveClipOutTransitionTime(context: GraphContext, defaultValue: Float): Float =
        resolveTransitionTimeParameter(context, defaultValue, "outTransitionTime", "out_transition_time", "exitTransitionTime", "exit_transition_time")

    /**
     * Returns false and changes nothing when the token is blank after trimming. Otherwise the
     * trimmed token becomes both the handled token and the diagnostic token.
     */
    protected fun adoptPlaybackRequestToken(token: String): Boolean {
        val normalized = token.trim()
        if (normalized.isEmpty()) return false
        replacePlaybackRequestToken(normalized)
        return true
    }

    /**
     * A null or blank token clears both the handled token and the diagnostic token. Otherwise both
     * receive the trimmed value.
     */
    protected fun replacePlaybackRequestToken(token: String?) {
        val normalized = token?.trim()?.takeIf(String::isNotEmpty)
        lastHandledAnimationRequestToken = normalized
        diagnosticAnimationRequestToken = normalized
    }

    /**
     * NaN, infinite and negative speeds become 1. The value goes to the node and to any existing
     * instance. onUpdate overwrites playSpeed again when the playSpeed parameter yields a
     * different valid value.
     */
    protected fun synchronizeExternalPlaybackSpeed(value: Float) {
        val safeSpeed = if (value.isFinite() && value >= 0.0f) value else 1.0f
        playSpeed = safeSpeed
        animInstance?.speed = safeSpeed
    }

    /** 动画名称 */
    private var animationName: String = ""

    /** 可选的源模型追溯键 */
    private var sourceModelIndex: ModelIndex? = null

    /** 当前节点绑定的源模型来源 */
    private var sourceModelOrigin: ModelOrigin? = null

    /**
     * The node's speed multiplier, copied to instance.speed. onUpdate also passes it as the
     * default when it reads play_speed, so it persists when no parameter supplies a speed.
     */
    private var playSpeed: Float = 1.0f

    /**
     * Always kept equal to playbackMode == LOOP. The instance itself gets its looping from
     * loopOverride, which loopForPlaybackMode derives from the same mode.
     */
    private var loopEnabled: Boolean = true

    /**
     * ONCE clips are not started by onActivate. They can stay held after they finish, and they
     * produce completion notifies.
     */
    private var playbackMode: ClipPlaybackMode = ClipPlaybackMode.LOOP

    /**
     * Null when no syncGroup or sync_group parameter is set. Whether it is null also decides the
     * second argument passed to SyncMethod.fromString.
     */
    private var syncGroupName: String? = null

    /**
     * The sync settings given to resolveEffectiveSyncGroupBinding each time the binding is
     * refreshed. onDeactivate resets the instance's copies to DO_NOT_SYNC and CAN_BE_LEADER.
     */
    private var syncMethod: AnimationPlaybackInstance.SyncMethod = AnimationPlaybackInstance.SyncMethod.DO_NOT_SYNC

    private var syncRole: AnimationPlaybackInstance.SyncRole = AnimationPlaybackInstance.SyncRole.CAN_BE_LEADER

    private var overridePositionAsLeader: Boolean = false

    /**
     * Re-parsed from four parameter spellings on every update and copied to the instance before
     * the sync binding is applied.
     */
    private var syncMarkerNameRemap: Map<String, String> = emptyMap()

    /**
     * The route key for the clip.<tag>.* parameters, and a second name an animation request may
     * match. When it is blank, animationName serves as the route key.
     */
    private var clipTag: String? = null

    /**
     * Asks the pose stripper to remove root yaw even when graph-wide stripping is off.
     */
    private var stripRootMotionPoseYaw: Boolean = false

    /**
     * The bone whose yaw is stripped. Null when no parameter names one, and then it is passed to
     * the stripper as null.
     */
    private var stripRootMotionPoseYawBone: String? = null

    /** 是否启用显式帧采样 */
    private var fixedSampleActive: Boolean = false

    /**
     * lastFixedSampleTime and lastFixedSamplePhase are only recorded for getDebugCustomData. They
     * are cleared when no fixed sample source is set.
     */
    private var lastFixedSampleTime: Float? = null

    private var lastFixedSamplePhase: Float? = null

    /**
     * When set, the fixed sample time is explicitFrame / explicitFrameRate seconds, ahead of the
     * fixedSampleTime and fixedSamplePhase parameters. For example, frame 45 at 30 fps is 1.5 s.
     */
    private var useExplicitFrame: Boolean = false

    private var explicitFrame: Int = 0

    private var explicitFrameRate: Float = 30f

    /**
     * When true, a fixed sample jumps to its time without counting as movement, unless the
     * instance is in a sync group. When false, the move from the previous sample is recorded as
     * advancement. Both parameter spellings must be true for it to stay true.
     */
    private var teleportToExplicitTime: Boolean = true

    /**
     * Chooses where the first advancing fixed-sample tick measures from after a reset: the target
     * time itself, which gives zero movement, or fixedSampleStartPosition.
     */
    private var fixedSampleReinitializationBehavior: FixedSampleReinitializationBehavior =
        FixedSampleReinitializationBehavior.EXPLICIT_TIME

    /**
     * Seconds into the clip. It is wrapped into the clip length before use, so 2.5 in a 2.0 s clip
     * becomes 0.5.
     */
    private var fixedSampleStartPosition: Float = 0f

    /** 显式帧采样本 tick 是否会推进时间 */
    private var fixedSampleAdvancesTime: Boolean = false

    /**
     * The transition used for ordinary starts and for playback release.
     */
    private var transitionMode: AnimationPlaybackInstance.TransitionMode = AnimationPlaybackInstance.TransitionMode.CROSS_FADE

    /**
     * The transition used when an animation request or trigger restarts the clip, and when
     * startIfIdle consumes a pending external token.
     */
    private var requestTransitionMode: AnimationPlaybackInstance.TransitionMode = AnimationPlaybackInstance.TransitionMode.CROSS_FADE

    private var inTransitionTime = DEFAULT_TRANSITION_TIME

    private var outTransitionTime = DEFAULT_TRANSITION_TIME

    /**
     * Resolved from INERTIAL_INTERRUPT_PARAM_NAMES at initialization and on every refresh, and
     * reported in getDebugCustomData.
     */
    private var inertialInterruptEnabled: Boolean = false

    /**
     * The token of the request that last started playback. A request carrying the same token again
     * is treated as a duplicate. The token is also attached to notify dispatch and to snapshots.
     */
    private var lastHandledAnimationRequestToken: String? = null

    /**
     * Set when a one-shot finishes with a handled token. While it equals
     * lastHandledAnimationRequestToken, shouldHoldCompletedOneShotRequest blocks restarts. New
     * requests and triggers clear it.
     */
    private var lastCompletedAnimationRequestToken: String? = null

    /**
     * The request name and payload behind the current playback. The completion notify takes its
     * name and contents from them.
     */
    private var activeAnimationRequestName: String? = null

    private var activeAnimationRequestPayload: Any? = null

    /**
     * The token:name pair logged most recently, so each observation of a request is logged only
     * once.
     */
    private var lastObservedAnimationRequestKey: String? = null

    private var lastCurrentClipTraceKey: String? = null

    /**
     * Diagnostic name and token. The name is set on request starts and rebinds, and it is the
     * fallback request name when a completion is emitted. The token mirrors every handled-token
     * change.
     */
    private var diagnosticAnimationRequestName: String? = null

    private var diagnosticAnimationRequestToken: String? = null

    /**
     * Counts combo snapshot log lines. The count stops at 80 and is reset by each new animation
     * request.
     */
    private var diagnosticNotifySnapshotLogCount: Int = 0

    private var lastRootMotionDiagnosticTick: Long = Long.MIN_VALUE

    /**
     * Set by handleActionTrigger during onUpdateEvaluate and consumed once, when it is attached to
     * that evaluation's output. It is cleared at the start of every onUpdateEvaluate.
     */
    private var pendingActionTriggerOutput: ActiveAnimationTriggerData? = null

    /**
     * The token the next successful startIfIdle adopts. While it is set, that start uses
     * requestTransitionMode. The start clears it.
     */
    private var pendingExternalPlaybackRequestToken: String? = null

    /**
     * These lastRootMotion fields record the last root-motion measurement only for
     * getDebugCustomData and traceClipOutput.
     */
    private var lastRootMotionBoneName: String? = null

    private var lastRootMotionPoseContainsRoot: Boolean? = null

    private var lastRootMotionPreviousTime: Float? = null

    private var lastRootMotionStartPosition: Vec3? = null

    private var lastRootMotionEndPosition: Vec3? = null

    private var lastRootMotionDelta: Vec3? = null

    /**
     * Set when a ONCE instance moves from WORK to EXIT during an update. It blocks restarts
     * through shouldHoldCompletedOneShotRequest and drives the graph weight to 0 once the instance
     * is idle. A new request, a trigger, a mode change, a rebind or a deactivation clears it.
     */
    private var completedOneShotPlayback: Boolean = false

    private var playbackSerial: Long = 0L

    /** 已累计的有效播放时间。 */
    private var playbackElapsed: Float = 0.0f

    /**
     * Set by a playback release. It makes canExit true and sets exitReason to "interrupted" in the
     * lifecycle data, until the next start or reset.
     */
    private var playbackInterrupted: Boolean = false

    /**
     * Each trace method builds a signature string and logs only when that string differs from the
     * one stored here, so a steady state produces a single line.
     */
    private var lastClipLifecycleTraceSignature: String = ""

    private var lastClipBlendTraceSignature: String = ""

    private var lastClipOutputTraceSignature: String = ""

    private var lastClipNotifySnapshotTraceSignature: String = ""

    private var lastClipWeightDecisionTraceSignature: String = ""

    private var lastClipZeroLifecycleTraceSignature: String = ""

    private var lastClipTimeSyncTraceSignature: String = ""

    private var lastClipPoseSampleTraceSignature: String = ""

    /**
     * Switches the node to another external clip, or restarts the current one. It returns false
     * only when a non-blank name's source model cannot be resolved, and nothing has changed by
     * then. When name and model are unchanged and forceRestart is false, it returns true without
     * touching anything. Otherwise it resets all request, lifecycle and root-motion state.
     */
    internal fun rebindExternalAnimation(
        context: GraphContext,
        binding: ClipExternalBinding?,
        requestToken: String?,
        forceRestart: Boolean,
    ): Boolean {
        // A blank name unbinds the clip. It skips model resolution, so the next source index is
        // null.
        val nextAnimationName = binding?.animationName?.trim().orEmpty()
        val currentModelIndex = context.modelController.model?.index
        // The return inside also leaves rebindExternalAnimation entirely, before any field is
        // written, so a failed resolution keeps the old binding fully intact.
        val resolvedSource = if (nextAnimationName.isBlank()) null else resolveClipSourceModelIndex(
            modelIndex = null,
            modelId = binding?.sourceModelPath,
            modelType = binding?.sourceModelType,
            currentModelIndex = currentModelIndex,
        ).also { resolution ->
            if (resolution.modelIndex == null) {
                logger.error(
                    "ClipNode ${definition.id}: ${resolution.error ?: "无法获取ModelIndex"}"
                )
                return false
            }
        }
        val nextSourceModelIndex = resolvedSource?.modelIndex
        // Two bindings are the same when both the trimmed animation name and the resolved model
        // index match.
        val sameBinding = animationName == nextAnimationName && sourceModelIndex == nextSourceModelIndex
        if (sameBinding && !forceRestart) {
            return true
        }
        val currentInstance = animInstance
        // A different clip detaches the old instance: its weight drops to 0, it leaves the
        // external sync group, it stops bumping playbackSerial, and it is reset.
        // ensureAnimationInstance then builds a fresh instance. A forced restart of the same
        // binding only resets the existing instance.
        if (!sameBinding) {
            currentInstance?.let { previous ->
                previous.graphPlaybackWeight = 0f
                previous.holder.animController.unregisterExternalSyncGroupInstance(previous)
                previous.onRefresh = null
                previous.forceReset()
            }
            animInstance = null
        } else {
            currentInstance?.forceReset()
        }
        animationName = nextAnimationName
        sourceModelIndex = nextSourceModelIndex
        // The current model's own origin is used when the source model is the current model. Any
        // other index is looked up through ModelOrigin.getOrEmpty.
        sourceModelOrigin = nextSourceModelIndex
            ?.let { index ->
                if (index == currentModelIndex) context.modelController.model?.origin else ModelOrigin.getOrEmpty(index)
            }
        lastPose = null
        lastCompletedAnimationRequestToken = null
        completedOneShotPlayback = false
        playbackElapsed = 0f
        playbackInterrupted = false
        activeAnimationRequestName = nextAnimationName.ifEmpty { null }
        activeAnimationRequestPayload = null
        pendingActionTriggerOutput = null
        replacePlaybackRequestToken(null)
        diagnosticAnimationRequestName = nextAnimationName.ifEmpty { null }
        // Only a non-blank token for a non-blank clip is kept. The next startIfIdle consumes it
        // and takes requestTransitionMode.
        pendingExternalPlaybackRequestToken = requestToken
            ?.trim()
            ?.takeIf { nextAnimationName.isNotBlank() && it.isNotBlank() }
        diagnosticAnimationRequestToken = pendingExternalPlaybackRequestToken
        resetRootMotionState()
        return true
    }

    /**
     * Binds an external clip and moves its playhead to [sampleTime]. While [holdingTail] is set the
     * clip runs at zero speed and is stopped if it was playing.
     */
    internal fun bindExternalAnimationSample(
        context: GraphContext,
        binding: ClipExternalBinding,
        requestToken: String?,
        sampleTime: Double,
        holdingTail: Boolean,
        sampleDiscontinuity: Boolean = false,
    ): Boolean {
        val previousPlaybackRequestToken = currentPlaybackRequestToken()
        val previousAnimation = animInstance
        if (!rebindExternalAnimation(
                context = context,
                binding = binding,
                requestToken = requestToken,
                forceRestart = false,
            )
        ) {
            return false
        }
        replacePlaybackRequestToken(previousPlaybackRequestToken?.takeIf(String::isNotBlank))
        // This creates the instance if the rebind discarded the old one. It returns false when the
        // clip cannot be loaded.
        val animation = ensureAnimationInstance(context) ?: return false
        // A discontinuity on the same instance clears the completion state, so a finished one-shot
        // can start again. The new token is kept pending only while the instance is IDLE, which is
        // the only state in which startIfIdle will adopt it.
        if (sampleDiscontinuity && previousAnimation === animation) {
            completedOneShotPlayback = false
            lastCompletedAnimationRequestToken = null
            playbackInterrupted = false
            pendingExternalPlaybackRequestToken = requestToken
                ?.trim()
                ?.takeIf { animation.state == AnimationPlaybackState.IDLE && it.isNotEmpty() }
        }
        animation.speed = when {
            holdingTail -> 0f
            else -> playSpeed
        }
        // A sample can be sought only when its time is finite and earlier than the clip end by
        // more than 1e-6. In a 2.0 s clip, 1.9999995 is treated as the tail.
        val canSeekSample = sampleTime.isFinite() &&
            sampleTime < animation.maxLength - 1.0E-6
        // Playback is forced to start when the instance is new, when the sample jumped, or when
        // the clip is playing normally to a seekable time. Holding the tail of the same instance
        // only moves the playhead.
        val alignToSharedState = previousAnimation !== animation ||
            sampleDiscontinuity ||
            (!holdingTail && canSeekSample)
        // The start made here records no new request and skips the external-sampling gate, so the
        // token restored above stays in place.
        rebasePlaybackSampleTime(
            targetSeconds = sampleTime,
            ensurePlaying = alignToSharedState,
            recordPlaybackRequest = false,
            externallyAuthorizedStart = true,
        )
        // Stopping after the seek leaves a held tail parked at the sampled time instead of playing
        // past it.
        if (holdingTail && animation.state == AnimationPlaybackState.WORK) {
            animation.stop()
        }
        return true
    }

    /**
     * The serial is incremented first, so the fallback hook sees the new value. A blank explicit
     * token falls through to the fallback, and a blank fallback leaves the handled token null.
     */
    private fun beginPlaybackRequest(explicitToken: String? = null) {
        playbackSerial += 1L
        val resolvedToken = explicitToken?.trim()?.takeIf(String::isNotEmpty)
            ?: fallbackPlaybackRequestToken(playbackSerial)?.trim()?.takeIf(String::isNotEmpty)
        lastHandledAnimationRequestToken = resolvedToken
        diagnosticAnimationRequestToken = resolvedToken
    }

    /**
     * Null when there is no instance or when its typed time is not finite.
     */
    protected fun currentPlaybackSampleTime(): Double? =
        animInstance?.typedTime?.toDouble()?.takeIf { time -> time.isFinite() }

    /**
     * Moves the playhead to targetSeconds and sets prevAnimTime and playbackElapsed to the same
     * value. Root motion and elapsed time then restart from there. It does nothing for a
     * non-finite target or a clip without a finite positive length. A zero-length asset tick range
     * is recorded, so the next root-motion previous time resolves to the target.
     */
    protected fun rebasePlaybackSampleTime(
        targetSeconds: Double,
        ensurePlaying: Boolean,
        recordPlaybackRequest: Boolean = true,
        externallyAuthorizedStart: Boolean = false,
    ) {
        val animation = animInstance ?: return
        if (!targetSeconds.isFinite() || !animation.maxLength.isFinite() || animation.maxLength <= 0f) return
        if (ensurePlaying) {
            // Only an idle instance is started, and only if startIfIdle's own gates allow it.
            startIfIdle(animation, recordPlaybackRequest, externallyAuthorizedStart)
        }
        val target = targetSeconds.toFloat()
        // Looping clips wrap with a positive modulo: in a 2.0 s loop, -0.5 becomes 1.5 and 5.0
        // becomes 1.0. Non-looping clips clamp, so 5.0 becomes 2.0.
        val wrappedTarget = if (animation.effectiveLoop == AnimationLoop.TRUE) {
            val length = animation.maxLength
            ((target % length) + length) % length
        } else {
            target.coerceIn(0f, animation.maxLength)
        }
        animation.time = wrappedTarget
        prevAnimTime = wrappedTarget
        playbackElapsed = wrappedTarget
        animation.recordAssetTickRange(wrappedTarget, wrappedTarget, 0f, 0f)
    }

    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)

        // A binding from the hook takes precedence over the parameters for the clip name, the
        // source model path and the source model type.
        val binding = resolveExternalBinding(context)
        val rawAnimationNameCanonical = getStringParameter("animationName", "", context)
        val rawAnimationNameLegacy = getStringParameter("animation_name", "", context)

        // The name comes from the binding first, then the animationName parameter, then
        // animation_name. It is empty whenever playbackEnabled() is false.
        animationName = if (playbackEnabled()) {
            binding?.animationName?.takeIf { it.isNotBlank() }
                ?: rawAnimationNameCanonical.ifBlank { rawAnimationNameLegacy }
        } else {
            ""
        }

        // The NaN default detects a missing or invalid playSpeed, and play_speed is then read with
        // a default of 1. A negative speed is kept here, and onUpdate replaces it with 1 on the
        // next update.
        playSpeed = getFloatParameter("playSpeed", Float.NaN, context)
            .takeIf { it.isFinite() }
            ?: getFloatParameter("play_speed", 1.0f, context)
        playbackMode = resolvePlaybackMode(
            context,
            if (loopsByDefault()) ClipPlaybackMode.LOOP else ClipPlaybackMode.ONCE,
        )
        loopEnabled = playbackMode == ClipPlaybackMode.LOOP
        transitionMode = resolveTransitionModeParameter(
            context = context,
            default = AnimationPlaybackInstance.TransitionMode.CROSS_FADE,
            "transitionMode",
            "transition_mode",
        )
        inTransitionTime = resolveClipInTransitionTime(context, DEFAULT_TRANSITION_TIME)
        outTransitionTime = resolveClipOutTransitionTime(context, DEFAULT_TRANSITION_TIME)
        inertialInterruptEnabled = resolveInertialInterruptEnabled(context, false)
        requestTransitionMode = resolveTransitionModeParameter(
            context = context,
            default = AnimationPlaybackInstance.TransitionMode.CROSS_FADE,
            "requestTransitionMode",
            "request_transition_mode",
        )
        // The camelCase spelling is read first, then the snake_case one. Blank becomes null.
        syncGroupName = getStringParameter("syncGroup", "", context)
            .ifBlank { getStringParameter("sync_group", "", context) }
            .takeIf { it.isNotBlank() }
        // The second argument tells fromString whether a sync group is configured when it resolves
        // the method text.
        syncMethod = AnimationPlaybackInstance.SyncMethod.fromString(
            getStringParameter("syncMethod", "", context)
                .ifBlank { getStringParameter("sync_method", "", context) },
            syncGroupName != null,
        )
        syncRole = AnimationPlaybackInstance.SyncRole.fromString(
            getStringParameter("syncRole", "", context)
                .ifBlank { getStringParameter("sync_role", "CAN_BE_LEADER", context) },
        )
        // Either spelling set to true enables the override.
        overridePositionAsLeader = getBoolParameter("overridePositionAsLeader", false, context)
            || getBoolParameter("override_position_as_leader", false, context)
        refreshSyncMarkerNameRemap(context)
        clipTag = getStringParameter("clipTag", "", context)
            .ifBlank { getStringParameter("clip_tag", "", context) }
            .takeIf { it.isNotBlank() }
        if (AnimationFlowTrace.enabled() && logger.isDebugEnabled) {
            logger.debug(
                "[AnimFlow:ClipInit] side={} entity={} gameTick={} graph={} clip={} animation={} tag={} playbackMode={} loop={} playSpeed={} inTime={} outTime={} transition={} requestTransition={} inertialInterrupt={}",
                graphSide(context),
                graphEntityId(context),
                graphGameTick(context),
                graphInstance.definition.id,
                definition.id,
                describeDiagnosticValue(animationName),
                describeDiagnosticValue(clipTag),
                playbackMode,
                loopEnabled,
                formatTraceFloat(playSpeed),
                formatTraceFloat(inTransitionTime),
                formatTraceFloat(outTransitionTime),
                transitionMode,
                requestTransitionMode,
                inertialInterruptEnabled,
            )
        }
        // The attack-clip diagnostic is logged only when the node id, either raw name, the
        // resolved name or the tag contains "attack".
        if (logger.isDebugEnabled &&
            shouldLogAttackClipDiagnostics(rawAnimationNameCanonical, rawAnimationNameLegacy)
        ) {
            logger.debug(
                "[ClipNodeInit] side={} entity={} gameTick={} graph={} clip={} animationName={} legacy_animation_name={} resolvedAnimationName={} clipTag={} playSpeed={} loop={} defaultParamKeys={}",
                graphSide(context),
                graphEntityId(context),
                graphGameTick(context),
                graphInstance.definition.id,
                definition.id,
                describeDiagnosticValue(rawAnimationNameCanonical),
                describeDiagnosticValue(rawAnimationNameLegacy),
                describeDiagnosticValue(animationName),
                describeDiagnosticValue(clipTag),
                playSpeed,
                loopEnabled,
                definition.defaultParams.keys.sorted(),
            )
        }
        // Either spelling enables yaw stripping.
        stripRootMotionPoseYaw = getBoolParameter("stripRootMotionPoseYaw", false, context) ||
            getBoolParameter("strip_root_motion_pose_yaw", false, context)
        stripRootMotionPoseYawBone = getStringParameter("stripRootMotionPoseYawBone", "", context)
            .ifBlank { getStringParameter("strip_root_motion_pose_yaw_bone", "", context) }
            .takeIf { it.isNotBlank() }
        refreshExplicitFrameParameters(context)
        // Both spellings default to true, and either one set to false disables teleporting.
        teleportToExplicitTime =
            getBoolParameter("teleportToExplicitTime", true, context) &&
                getBoolParameter("teleport_to_explicit_time", true, context)
        fixedSampleReinitializationBehavior = resolveFixedSampleReinitializationBehavior(
            context,
            FixedSampleReinitializationBehavior.EXPLICIT_TIME,
        )
        fixedSampleStartPosition = resolveFixedSampleStartPosition(context, 0f)

        // With no name there is nothing to load. The method stops before model resolution, and
        // every later update takes the blank-name path.
        if (animationName.isEmpty()) {
            if (!controlsPlaybackSamplingExternally()) {
                if (!missingAnimationNameWarned) {
                    logger.warn("ClipNode ${definition.id} 没有指定 animationName 参数")
                    missingAnimationNameWarned = true
                }
            }
            return
        }
        missingAnimationNameWarned = false

        // Failures are logged and swallowed. The node then relies on ensureAnimationInstance to
        // create the instance later.
        try {
            val modelIndex = context.modelController.model?.index
            // The source model is chosen by explicit index key, then by path with optional type.
            // When none is given, resolveClipSourceModelIndex receives the current model's index.
            val sourceModelIndexKey = firstNonBlankStringParameter(
                context,
                "sourceModelIndex",
                "source_model_index",
            )
            val sourceModelPath = binding?.sourceModelPath
                ?: firstNonBlankStringParameter(
                    context,
                    "sourceModelPath",
                    "source_model_path",
                    "modelPath",
                    "model_path",
                )
            val sourceModelType = binding?.sourceModelType
                ?: firstNonBlankStringParameter(
                    context,
                    "sourceModelType",
                    "source_model_type",
                    "modelType",
                    "model_type",
                )
            val resolvedSourceModel = resolveClipSourceModelIndex(
                sourceModelIndexKey,
                sourceModelPath,
                sourceModelType,
                modelIndex,
            )
            val sourceModelIndex = resolvedSourceModel.modelIndex ?: run {
                logger.error("ClipNode ${definition.id}: ${resolvedSourceModel.error ?: "无法获取ModelIndex"}")
                return
            }
            // Storing the index makes ensureAnimationInstance load from this model instead of the
            // entity's current one.
            this.sourceModelIndex = sourceModelIndex
            this.sourceModelOrigin = if (sourceModelIndex == modelIndex) {
                context.modelController.model?.origin
            } else {
                ModelOrigin.getOrEmpty(sourceModelIndex)
            }
            // An unloaded clip set returns quietly. ensureAnimationInstance looks the clip up
            // again on later updates.
            val animationClipSet = AnimationClipSet.getLoaded(sourceModelIndex) ?: return

            val clip = animationClipSet.getAnimation(animationName)
            if (clip == null) {
                logger.error("ClipNode ${definition.id}: 动画 '$animationName' 不存在于模型 $sourceModelIndex")
                return
            }

            // Publishes inactive status with the full clip length remaining, so clip.<tag>.*
            // parameters exist before the first playback.
            publishClipStatus(
                instance = null,
                active = false,
                remaining = clip.animationLength,
                playRate = 0f,
            )

            // lazyInstance=true: no playback instance exists yet. The first active update or
            // evaluation creates it.
            logger.debug(
                "ClipNode ${definition.id} 初始化成功: $animationName sourceModel=$sourceModelIndex lazyInstance=true"
            )
        } catch (e: Exception) {
            logger.error("ClipNode ${definition.id} 初始化失败", e)
        }
    }

    /**
     * ONCE clips are never started by activation. They start through onUpdate, requests or
     * triggers. A looping clip restarts here only if its instance already exists and is idle.
     */
    override fun onActivate() {
        if (playbackMode == ClipPlaybackMode.ONCE) {
            return
        }
        animInstance?.let { startIfIdle(it) }
    }

    /**
     * 宿主下发 playbackRelease 时，ClipNode 只消费该事实关闭当前播放实例。
     */

    override fun onUpdate(context: UpdateContext) {
        // The time spent in super.onUpdate is measured, and is reported to the stall diagnostics
        // when it reaches SLOW_STAGE_NANOS (50 ms).
        val superUpdateStartedAt = System.nanoTime()
        super.onUpdate(context)
        val superUpdateDurationNanos = System.nanoTime() - superUpdateStartedAt
        val diagnosticsGraphContext = context.graphContext
        val graphId = graphInstance.definition.id
        if (superUpdateDurationNanos >= SLOW_STAGE_NANOS) {
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                context = diagnosticsGraphContext,
                graph = graphId,
                stage = "clip.superUpdate",
                durationNanos = superUpdateDurationNanos,
                detail = clipUpdateTraceDetail(context = context, phase = "super")
            )
        }
        val graphContext = context.graphContext
        // Listen-only means a forced update with no input weight and no restart or release. The
        // instance stays bound but is neither started nor advanced.
        val listenOnly = context.forceUpdate && context.weight <= 0.0001f && !context.playbackRestart && !context.playbackRelease

        // With no clip name, the status is published as inactive, any instance is silenced, and
        // clip.current.* is cleared if this clip owns it. The status keeps its route when clipTag
        // is set.
        if (animationName.isBlank()) {
            val idleInstance = animInstance
            publishClipStatus(
                instance = idleInstance,
                active = false,
                remaining = Float.MAX_VALUE,
                playRate = 0f
            )
            idleInstance?.graphPlaybackWeight = 0f
            if (graphContext != null) {
                clearCurrentClipParametersIfMatches(graphContext)
            }
            return
        }

        // A warmup preload does not create an instance. It only publishes inactive status.
        if (context.warmupPreload && animInstance == null) {
            publishClipStatus(
                instance = null,
                active = false,
                remaining = Float.MAX_VALUE,
                playRate = 0f
            )
            return
        }

        // Listen-only with zero node weight returns before the sync binding is refreshed and
        // before a notify snapshot is published.
        if (listenOnly && weight <= 0.0001f) {
            val instance = animInstance
            val fallbackRemaining = instance?.maxLength?.takeIf { it > 0f }
            publishClipStatus(
                instance = instance,
                active = false,
                remaining = fallbackRemaining,
                playRate = 0f
            )
            instance?.graphPlaybackWeight = 0f
            return
        }

        // Zero node weight without a restart or release pauses the clip. No physTick runs, so its
        // time is kept, and graphPlaybackWeight 0 removes its contribution. The server still
        // receives an inactive notify snapshot.
        if (weight <= 0.0001f && !context.playbackRestart && !context.playbackRelease) {
            // 未激活时暂停播放，保留 time 不写入参数
            val instance = animInstance
            val fallbackRemaining = instance?.maxLength?.takeIf { it > 0f }
            publishClipStatus(
                instance = instance,
                active = false,
                remaining = fallbackRemaining,
                playRate = 0f
            )
            instance?.graphPlaybackWeight = 0f
            if (graphContext != null && instance != null) {
                publishServerNotifySnapshot(
                    updateContext = context,
                    graphContext = graphContext,
                    instance = instance,
                    effectivePlayRate = 0f,
                    active = false
                )
            }
            return
        }

        // Only an active node creates or starts the instance. An inactive node uses whatever
        // instance already exists, which may be null.
        val ensureInstanceStartedAt = System.nanoTime()
        val instance = try {
            if (isActive) {
                graphContext?.let { ctx ->
                    ensureAnimationInstance(ctx)?.also { inst ->
                        refreshTransitionParameters(ctx, inst)
                        // Listen-only and release updates never call startIfIdle, so a release
                        // cannot restart an idle clip.
                        if (!listenOnly && !context.playbackRelease) {
                            val startIfIdleStartedAt = System.nanoTime()
                            try {
                                startIfIdle(inst)
                            } finally {
                                val startIfIdleDurationNanos = System.nanoTime() - startIfIdleStartedAt
                                if (startIfIdleDurationNanos >= SLOW_STAGE_NANOS) {
                                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                                        context = graphContext,
                                        graph = graphId,
                                        stage = "clip.startIfIdle",
                                        durationNanos = startIfIdleDurationNanos,
                                        detail = clipUpdateTraceDetail(
                                            context = context,
                                            instance = inst,
                                            phase = "startIfIdle"
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            } else {
                animInstance
            }
        } finally {
            val ensureInstanceDurationNanos = System.nanoTime() - ensureInstanceStartedAt
            if (ensureInstanceDurationNanos >= SLOW_STAGE_NANOS) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context = graphContext,
                    graph = graphId,
                    stage = "clip.ensureInstance",
                    durationNanos = ensureInstanceDurationNanos,
                    detail = clipUpdateTraceDetail(context = context, phase = "ensureInstance")
                )
            }
        }

        // No instance means the node is inactive with none yet, or creation failed. Either way,
        // inactive status is published and the update ends.
        if (instance == null) {
            publishClipStatus(
                instance = null,
                active = false,
                remaining = Float.MAX_VALUE,
                playRate = 0f
            )
            return
        }
        // The sync binding is refreshed before the listen-only and inactive returns below, so
        // group membership stays current even while the clip is silent.
        graphContext?.let { ctx ->
            val syncBindingStartedAt = System.nanoTime()
            try {
                refreshSyncMarkerNameRemap(ctx)
                refreshSyncGroupBinding(ctx, instance)
            } finally {
                val syncBindingDurationNanos = System.nanoTime() - syncBindingStartedAt
                if (syncBindingDurationNanos >= SLOW_STAGE_NANOS) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        context = graphContext,
                        graph = graphId,
                        stage = "clip.refreshSyncBinding",
                        durationNanos = syncBindingDurationNanos,
                        detail = clipUpdateTraceDetail(context = context, instance = instance, phase = "syncBinding")
                    )
                }
            }
        }
        // Listen-only with positive node weight: the instance stays bound to its sync group but
        // contributes nothing.
        if (listenOnly) {
            val fallbackRemaining = instance.maxLength.takeIf { it > 0f }
            publishClipStatus(
                instance = instance,
                active = false,
                remaining = fallbackRemaining,
                playRate = 0f
            )
            instance.graphPlaybackWeight = 0f
            return
        }

        if (!isActive) {
            val fallbackRemaining = instance.maxLength.takeIf { it > 0f }
            publishClipStatus(
                instance = instance,
                active = false,
                remaining = fallbackRemaining,
                playRate = 0f
            )
            instance.graphPlaybackWeight = 0f
            if (graphContext != null) {
                publishServerNotifySnapshot(
                    updateContext = context,
                    graphContext = graphContext,
                    instance = instance,
                    effectivePlayRate = 0f,
                    active = false
                )
            }
            return
        }

        val overallSpeed = graphContext?.animController?.overallSpeed ?: 1f
        graphContext?.let { ctx ->
            val refreshParamsStartedAt = System.nanoTime()
            try {
                // Transition times are refreshed before handleAnimationRequest, so a request start
                // picks up this update's values.
                refreshTransitionParameters(ctx, instance)
                handleAnimationRequest(ctx, instance)

                // 参数优先级：playSpeed 优先，无效时回退到 play_speed。
                val speedParam = getFloatParameter("playSpeed", Float.NaN, ctx)
                    .takeIf { it.isFinite() }
                val effectivePlaySpeedInput = speedParam
                    ?: getFloatParameter("play_speed", playSpeed, ctx)
                // A negative or non-finite speed becomes 1. The instance is only written when the
                // value actually changed.
                val effectivePlaySpeed = effectivePlaySpeedInput.takeIf { it.isFinite() && it >= 0f } ?: 1f
                if (effectivePlaySpeed != playSpeed) {
                    playSpeed = effectivePlaySpeed
                    instance.speed = effectivePlaySpeed
                }

                // Switching between LOOP and ONCE while playing resets completion, elapsed time
                // and the interrupted flag, and updates the instance's loop override.
                val effectivePlaybackMode = resolvePlaybackMode(ctx, playbackMode)
                if (effectivePlaybackMode != playbackMode) {
                    playbackMode = effectivePlaybackMode
                    loopEnabled = playbackMode == ClipPlaybackMode.LOOP
                    instance.loopOverride = loopForPlaybackMode(playbackMode)
                    completedOneShotPlayback = false
                    playbackElapsed = 0f
                    playbackInterrupted = false
                }
                // The explicit-frame, teleport, reinitialization, start-position and marker-remap
                // parameters are all re-read on every update, so graph parameters can change them
                // while playing.
                refreshExplicitFrameParameters(ctx)
                teleportToExplicitTime =
                    getBoolParameter("teleportToExplicitTime", teleportToExplicitTime, ctx) &&
                        getBoolParameter("teleport_to_explicit_time", teleportToExplicitTime, ctx)
                fixedSampleReinitializationBehavior =
                    resolveFixedSampleReinitializationBehavior(ctx, fixedSampleReinitializationBehavior)
                fixedSampleStartPosition = resolveFixedSampleStartPosition(ctx, fixedSampleStartPosition)
                refreshSyncMarkerNameRemap(ctx)
            } finally {
                val refreshParamsDurationNanos = System.nanoTime() - refreshParamsStartedAt
                if (refreshParamsDurationNanos >= SLOW_STAGE_NANOS) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        context = graphContext,
                        graph = graphId,
                        stage = "clip.refreshParams",
                        durationNanos = refreshParamsDurationNanos,
                        detail = clipUpdateTraceDetail(context = context, instance = instance, phase = "refreshParams")
                    )
                }
            }
        }
        val fixedSampleStartedAt = System.nanoTime()
        // The sample time comes from the explicit frame, then the fixedSampleTime parameter, then
        // the fixedSamplePhase parameter. Null means normal time-driven playback for this update.
        val fixedSampleTime = graphContext?.let { resolveFixedSampleTime(instance, it) }
        fixedSampleActive = fixedSampleTime != null
        val fixedSampleDurationNanos = System.nanoTime() - fixedSampleStartedAt
        if (fixedSampleDurationNanos >= SLOW_STAGE_NANOS) {
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                context = graphContext,
                graph = graphId,
                stage = "clip.resolveFixedSample",
                durationNanos = fixedSampleDurationNanos,
                detail = clipUpdateTraceDetail(context = context, instance = instance, phase = "fixedSample")
            )
        }
        // A fixed sample takes part in sync only when the instance is a SYNC_GROUP member with a
        // non-blank group name.
        val fixedSampleParticipatesInSync =
            fixedSampleActive && shouldFixedSampleParticipateInSync(instance)
        // A fixed sample counts as advancing when it takes part in sync or when teleporting is
        // off. In every other case it is a jump with zero movement.
        fixedSampleAdvancesTime =
            fixedSampleActive && (fixedSampleParticipatesInSync || !teleportToExplicitTime)
        // A release stops the instance with the ordinary transition, unless it is already idle or
        // exiting.
        if (context.playbackRelease) {
            requestGraphPlaybackRelease(instance = instance, updateContext = context)
        }
        // The first matching reason wins: a fixed sample without sync, then a finished idle
        // one-shot, then a release of a non-idle instance. For a release, node weight 0 with
        // instance weight 0.4 gives 0.4, and both at 0 give 1. Under node_weight, 1.3 clamps to 1
        // and NaN gives 0.
        val graphWeightReason = when {
            fixedSampleActive && !fixedSampleParticipatesInSync -> "fixed_sample_no_sync"
            isCompletedIdleOneShot(instance) -> "completed_idle_once"
            context.playbackRelease && instance.state != AnimationPlaybackState.IDLE -> "playback_release"
            else -> "node_weight"
        }
        // playback_release 取节点与实例权重的较大值，无效时回退为 1。
        val resolvedGraphPlaybackWeight = when (graphWeightReason) {
            "playback_release" -> (maxOf(weight, instance.weight)).takeIf { it.isFinite() && it > 0f }
                ?.coerceIn(0f, 1f) ?: 1f

            "fixed_sample_no_sync",
            "completed_idle_once" -> 0f

            else -> (weight.takeIf { it.isFinite() && it > 0f } ?: 0f).coerceIn(0f, 1f)
        }
        // The weights before the change are captured only so traceClipWeightDecision can log them
        // next to the new ones.
        val beforeGraphWeight = instance.weight
        val beforeCurrentWeight = instance.currentWeight
        // 相机权重在此每帧同步刷新
        instance.cameraWeight = resolveCameraPlaybackWeight(graphContext)
            .takeIf { it.isFinite() }
            ?.coerceIn(0f, 1f)
            ?: 1f
        instance.graphPlaybackWeight = resolvedGraphPlaybackWeight
        traceClipWeightDecision(
            context = graphContext,
            updateContext = context,
            instance = instance,
            reason = graphWeightReason,
            graphPlaybackWeight = resolvedGraphPlaybackWeight,
            previousWeight = beforeGraphWeight,
            previousCurrentWeight = beforeCurrentWeight,
            fixedSampleSyncActive = fixedSampleParticipatesInSync
        )

        // Remaining time uses the fixed sample time when there is one. For example, a 2.0 s clip
        // at 1.25 leaves 0.75, and the result never drops below 0. A failed parameter write is
        // logged and does not stop the update.
        val currentClipTag = clipTag
        var timeRemainingForCurrentClip: Float? = null
        if (currentClipTag != null) {
            val timeParamStartedAt = System.nanoTime()
            val timeValue = fixedSampleTime ?: instance.typedTime
            val remaining = (instance.maxLength - timeValue).coerceAtLeast(0f)
            timeRemainingForCurrentClip = remaining
            val timeParamKey = "clip.$currentClipTag.timeRemaining"
            try {
                graphInstance.setParameter(timeParamKey, remaining)
            } catch (e: Exception) {
                logger.warn("ClipNode ${getDefinition().id}: 写入图参数 $timeParamKey 失败", e)
            } finally {
                val timeParamDurationNanos = System.nanoTime() - timeParamStartedAt
                if (timeParamDurationNanos >= SLOW_STAGE_NANOS) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        context = graphContext,
                        graph = graphId,
                        stage = "clip.writeTimingParam",
                        durationNanos = timeParamDurationNanos,
                        detail = clipUpdateTraceDetail(context = context, instance = instance, phase = "timeRemaining")
                    )
                }
            }
        }

        // In REUSE update mode the state-machine rate is 0, so effectiveSpeed freezes the clip for
        // this update.
        val stateSpeed = resolveStateMachinePlayRate(context, graphContext)
        // 显式帧采样时冻结时间推进。
        val effectiveSpeed = if (fixedSampleActive) 0f else (overallSpeed * stateSpeed)

        val tagForPlayRate = clipTag
        var playRateForCurrentClip: Float? = null
        // The published play rate is instance speed × effective speed. An invalid or negative
        // product is published as 1, whereas the tempo below treats it as 0.
        if (tagForPlayRate != null) {
            val playRateParamKey = "clip.$tagForPlayRate.playRate"
            val authoredPlayRate = (instance.speed * effectiveSpeed)
                .takeIf { it.isFinite() && it >= 0f }
                ?: 1f
            playRateForCurrentClip = authoredPlayRate
            try {
                graphInstance.setParameter(playRateParamKey, authoredPlayRate)
            } catch (e: Exception) {
                logger.debug("ClipNode ${getDefinition().id}: 写入图参数 $playRateParamKey 失败", e)
            }
        }

        // Elapsed time grows only while the clip is playing normally. For example, 0.05 s × a rate
        // of 2.0 adds 0.1.
        val resolvedTempoRate = (instance.speed * effectiveSpeed)
            .takeIf { it.isFinite() && it >= 0f }
            ?: 0f
        if (!fixedSampleActive && resolvedTempoRate > 0f &&
            instance.state != AnimationPlaybackState.IDLE
        ) {
            playbackElapsed += (context.animationDeltaTime * resolvedTempoRate).coerceAtLeast(0f)
        }
        // Status is published after remaining time and play rate are known. The clip counts as
        // active in every state except IDLE.
        publishClipStatus(
            instance = instance,
            active = isClipLifecycleActive(instance),
            remaining = timeRemainingForCurrentClip,
            playRate = playRateForCurrentClip
        )
        graphContext?.let {
            val currentClipParametersStartedAt = System.nanoTime()
            try {
                publishCurrentClipParameters(
                    context = it,
                    instance = instance,
                    remaining = timeRemainingForCurrentClip,
                    playRate = playRateForCurrentClip
                )
            } finally {
                val currentClipParametersDurationNanos = System.nanoTime() - currentClipParametersStartedAt
                if (currentClipParametersDurationNanos >= SLOW_STAGE_NANOS) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        context = graphContext,
                        graph = graphId,
                        stage = "clip.publishCurrentClip",
                        durationNanos = currentClipParametersDurationNanos,
                        detail = clipUpdateTraceDetail(
                            context = context,
                            instance = instance,
                            phase = "publishCurrentClip"
                        )
                    )
                }
            }
        }

        // 图驱动推进期间临时关闭实例自驱动，避免双重推进；推进结束后恢复。
        val originalSelfDriving = instance.selfDriving
        instance.selfDriving = false

        if (fixedSampleTime != null) {
            // fixed mode: 时间始终重写为显式帧
            instance.time = fixedSampleTime
        }
        // State and time before physTick are captured for completion detection (WORK→EXIT) and for
        // the traces.
        val preTime = instance.typedTime
        val preState = instance.state
        var postTime = preTime
        val physTickStartedAt = System.nanoTime()
        try {
            // effectiveSpeed is 0 under fixed sampling or in REUSE mode, so physTick then runs
            // with a zero speed factor.
            instance.physTick(effectiveSpeed, context.animationDeltaTime)
            postTime = instance.typedTime
        } finally {
            val physTickDurationNanos = System.nanoTime() - physTickStartedAt
            if (physTickDurationNanos >= SLOW_STAGE_NANOS) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context = graphContext,
                    graph = graphId,
                    stage = "clip.physTick",
                    durationNanos = physTickDurationNanos,
                    detail = clipUpdateTraceDetail(
                        context = context,
                        instance = instance,
                        phase = "physTick",
                        before = preTime,
                        after = postTime,
                        stateMachinePlayRate = stateSpeed,
                        effectiveSpeed = effectiveSpeed
                    )
                )
            }
        }
        traceClipTimeSync(
            context = graphContext,
            updateContext = context,
            instance = instance,
            stateBeforeAdvance = preState,
            timeBeforeAdvance = preTime,
            timeAfterAdvance = postTime,
            effectiveSpeed = effectiveSpeed
        )
        // The defaults mean "no movement": no notify tick and a play rate of 0 in the snapshot,
        // unless a fixed sample advances below.
        var fixedSampleMoved = false
        var fixedSampleNotifyPlayRate = 0f
        if (fixedSampleTime != null) {
            // 允许推进时间时，计算本 tick 从上一采样位置到目标采样时间的位移，
            // 并把 [tickStart, targetSampleTime] 记录为资产推进区间。
            val applyFixedSampleStartedAt = System.nanoTime()
            try {
                // The time is written again after physTick, so the instance ends the update
                // exactly on the fixed sample.
                instance.time = fixedSampleTime
                // The tick starts from prevAnimTime once initialized. Before that,
                // resolveFixedSamplePreviousTimeForTick chooses it from the reinitialization
                // behavior.
                val fixedSampleTickStartTime = if (fixedSampleAdvancesTime) {
                    resolveFixedSamplePreviousTimeForTick(instance, fixedSampleTime)
                } else {
                    fixedSampleTime
                }
                val fixedSampleExplicitMove = if (fixedSampleAdvancesTime) {
                    computeExplicitSampleMoveDelta(
                        previousTime = fixedSampleTickStartTime,
                        targetTime = fixedSampleTime,
                        duration = instance.maxLength,
                        loopEnabled = instance.effectiveLoop
                    )
                } else {
                    0f
                }
                if (fixedSampleAdvancesTime) {
                    // Movement below 0.0001 s counts as none, and then no notify tick or active
                    // snapshot follows.
                    fixedSampleMoved = abs(fixedSampleExplicitMove) > 0.0001f
                    fixedSampleNotifyPlayRate =
                        resolveFixedSampleNotifyPlayRate(fixedSampleExplicitMove, context.animationDeltaTime)
                    instance.recordAssetTickRange(
                        previousTime = fixedSampleTickStartTime,
                        currentTime = fixedSampleTime,
                        deltaTimeSeconds = context.animationDeltaTime,
                        moveDeltaOverride = fixedSampleExplicitMove
                    )
                }
                // When the fixed sample advances, prevAnimTime is left for onEvaluate's
                // root-motion branch to update. Only jumps and the first tick write it here.
                if (!fixedSampleAdvancesTime || !hasInitializedTime) {
                    prevAnimTime = fixedSampleTime
                    hasInitializedTime = true
                }
            } finally {
                val applyFixedSampleDurationNanos = System.nanoTime() - applyFixedSampleStartedAt
                if (applyFixedSampleDurationNanos >= SLOW_STAGE_NANOS) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        context = graphContext,
                        graph = graphId,
                        stage = "clip.applyFixedSample",
                        durationNanos = applyFixedSampleDurationNanos,
                        detail = clipUpdateTraceDetail(
                            context = context,
                            instance = instance,
                            phase = "applyFixedSample"
                        )
                    )
                }
            }

        }
        instance.selfDriving = originalSelfDriving
        // Runs after self-driving is restored and compares the pre- and post-physTick state to
        // detect a finished one-shot.
        emitAnimationRequestCompletionIfNeeded(
            graphContext = graphContext,
            instance = instance,
            stateBeforeAdvance = preState,
            timeBeforeAdvance = preTime,
            timeAfterAdvance = postTime
        )
        if (PlayerAnimationWarmupDiagnostics.enabled()) {
            PlayerAnimationWarmupDiagnostics.recordClipUpdate(
                graphContext = graphContext,
                graph = graphInstance.definition.id.toString(),
                node = getDefinition().id,
                animation = animationName,
                contextTick = context.physicsTick,
                updateMode = context.updateMode.toString(),
                forceUpdate = context.forceUpdate,
                inputWeight = context.weight,
                nodeWeight = weight,
                instanceWeight = instance.currentWeight,
                stateName = instance.state.toString(),
                beforeTime = preTime,
                afterTime = postTime,
                maxLength = instance.maxLength,
                deltaTime = context.deltaTime,
                animationDeltaTime = context.animationDeltaTime,
                playSpeed = playSpeed,
                instanceSpeed = instance.speed,
                overallSpeed = overallSpeed,
                stateMachinePlayRate = stateSpeed,
                effectiveSpeed = effectiveSpeed,
                fixedSampleActive = fixedSampleActive,
                notifyStateMachine = context.notifyContext?.stateMachineId,
                notifyState = context.notifyContext?.stateId
            )
        }
        graphContext?.let {
            // notify 快照仅在以下条件同时满足时视为稳定：
            // 1. 活动态（ENTER/WORK）且确实有贡献权重（上下文或自身）
            // 2. fixed sample 若未推进图时间，则禁止产 notify
            val hasGraphContribution = context.weight > 0.0001f || weight > 0.0001f
            val notifyAllowedByFixedSample = !fixedSampleActive || fixedSampleMoved
            // For a fixed sample, the snapshot play rate is the sampled movement per second. A
            // normal clip uses instance speed × effective speed, with invalid values reported as
            // 0.
            val snapshotNotifyPlayRate = if (fixedSampleActive) {
                fixedSampleNotifyPlayRate
            } else {
                (instance.speed * effectiveSpeed)
                    .takeIf { rate -> rate.isFinite() && rate >= 0f }
                    ?: 0f
            }
            val publishNotifySnapshotStartedAt = System.nanoTime()
            try {
                // An instance fading out in EXIT, or entering without any weight, publishes an
                // inactive snapshot.
                val stableForTransitions = hasGraphContribution &&
                    notifyAllowedByFixedSample &&
                    instance.state in listOf(AnimationPlaybackState.ENTER, AnimationPlaybackState.WORK)
                publishServerNotifySnapshot(
                    updateContext = context,
                    graphContext = it,
                    instance = instance,
                    effectivePlayRate = snapshotNotifyPlayRate,
                    active = stableForTransitions
                )
            } finally {
                val notifySnapshotDurationNanos = System.nanoTime() - publishNotifySnapshotStartedAt
                if (notifySnapshotDurationNanos >= SLOW_STAGE_NANOS) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        context = graphContext,
                        graph = graphId,
                        stage = "clip.publishNotifySnapshot",
                        durationNanos = notifySnapshotDurationNanos,
                        detail = clipUpdateTraceDetail(
                            context = context,
                            instance = instance,
                            phase = "publishNotifySnapshot"
                        )
                    )
                }
            }
        }

        val notifyTickStartedAt = System.nanoTime()
        try {
            // The notify tick runs only for normal playback or a fixed sample that moved. When a
            // controller exists the tick is deferred to it; otherwise it runs at once. The lambda
            // reads the token and the current weight when it executes, not when it is created.
            if (!fixedSampleActive || fixedSampleMoved) {
                val dispatchTick: () -> Unit = {
                    instance.tick(
                        notifyContext = context.notifyContext,
                        notifyDispatchContext = AnimationNotifyDispatchContext(
                            source = AnimationNotifyDispatchSource.QUEUED_CLIP,
                            requestToken = lastHandledAnimationRequestToken,
                            triggerWeight = instance.currentWeight,
                            sampleSource = getDefinition().id
                        )
                    )
                }
                val animController = graphContext?.animController
                if (animController != null) {
                    animController.deferGraphNotifyTick(dispatchTick)
                } else {
                    dispatchTick()
                }
            }
        } finally {
            val notifyTickDurationNanos = System.nanoTime() - notifyTickStartedAt
            if (notifyTickDurationNanos >= SLOW_STAGE_NANOS) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context = graphContext,
                    graph = graphId,
                    stage = "clip.notifyTick",
                    durationNanos = notifyTickDurationNanos,
                    detail = clipUpdateTraceDetail(context = context, instance = instance, phase = "notifyTick")
                )
            }
        }
    }

    /**
     * Converts a fixed-sample move into a rate. For example, 0.1 s moved over a 0.05 s tick gives
     * 2.0. A move of 1e-4 or less gives 0. Without a usable tick time, the magnitude of the move
     * itself is returned.
     */
    private fun resolveFixedSampleNotifyPlayRate(moveDelta: Float, deltaTimeSeconds: Float): Float {
        val safeMoveDelta = moveDelta.takeIf { it.isFinite() } ?: 0f
        if (abs(safeMoveDelta) <= 1.0E-4f) {
            return 0f
        }
        val safeDeltaTime = deltaTimeSeconds.takeIf { it.isFinite() && it > 1.0E-6f }
        if (safeDeltaTime != null) {
            return abs(safeMoveDelta / safeDeltaTime)
        }
        return abs(safeMoveDelta)
    }

    /**
     * Publishes this clip's notify player state, but only on the server side of a known level. The
     * trigger weight is the larger of input weight and node weight, clamped to 0..1, while active,
     * and 0 otherwise. The snapshot counts as active only when active is true and the play rate is
     * positive.
     */
    private fun publishServerNotifySnapshot(
        updateContext: UpdateContext,
        graphContext: GraphContext,
        instance: AnimationPlaybackInstance,
        effectivePlayRate: Float,
        active: Boolean
    ) {
        val level = graphContext.animatable.animLevel ?: return
        if (level.isClientSide) {
            return
        }
        // The controller decides per instance whether its sync-group notifies are generated. The
        // flag is passed along in both the trace and the snapshot.
        val generateNotifies = graphContext.animController.shouldGenerateSyncGroupNotifies(instance)
        val triggerWeight = if (active) {
            max(updateContext.weight, weight)
                .takeIf { it.isFinite() }
                ?.coerceIn(0f, 1f)
                ?: 0f
        } else {
            0f
        }
        val notifies = instance.registeredNotifiesSnapshot()
        traceClipNotifySnapshot(
            updateContext = updateContext,
            graphContext = graphContext,
            instance = instance,
            effectivePlayRate = effectivePlayRate,
            active = active,
            effectiveActive = active && effectivePlayRate > 0f,
            generateNotifies = generateNotifies,
            triggerWeight = triggerWeight,
            notifyCount = notifies.size
        )
        // Combo snapshot logging is limited to one fixed graph and to attack or combo clips, at 80
        // lines per request.
        if (DbeRuntimeDiagnostics.animationRequestTraceEnabled() && logger.isDebugEnabled) {
            val requestName = activeAnimationRequestName ?: diagnosticAnimationRequestName
            if (shouldLogComboTrace(requestName) && diagnosticNotifySnapshotLogCount < 80) {
                diagnosticNotifySnapshotLogCount += 1
                logger.debug(
                    "[ComboTraceNotifySnapshot] side={} entity={} gameTick={} graph={} clip={} animation={} clipTag={} request={} token={} active={} effectiveActive={} playRate={} triggerWeight={} nodeWeight={} instanceWeight={} sampleTime={} maxLength={} isAttack={} isDamaged={} upperBodyWeight={} comboWeights={} notifyCount={} hasComboWindow={} logIndex={} thread={}",
                    graphSide(graphContext),
                    graphEntityId(graphContext),
                    graphGameTick(graphContext),
                    graphInstance.definition.id,
                    definition.id,
                    animationName,
                    describeDiagnosticValue(clipTag),
                    describeDiagnosticValue(requestName),
                    lastHandledAnimationRequestToken ?: "null",
                    active,
                    active && effectivePlayRate > 0f,
                    formatTraceFloat(effectivePlayRate),
                    formatTraceFloat(triggerWeight),
                    formatTraceFloat(weight),
                    formatTraceFloat(instance.currentWeight),
                    formatTraceFloat(instance.typedTime),
                    formatTraceFloat(instance.maxLength),
                    formatTraceFloat(diagnosticFloat(graphContext, "isAttack")),
                    formatTraceFloat(diagnosticFloat(graphContext, "isDamaged")),
                    formatTraceFloat(diagnosticFloat(graphContext, "spark.attack.upper_body_weight")),
                    comboWeightsSummary(graphContext),
                    notifies.size,
                    notifies.any { it.notifyName.equals("ComboWindow", ignoreCase = true) },
                    diagnosticNotifySnapshotLogCount,
                    Thread.currentThread().name
                )
            }
        }
        // The player key is "<graph id>:<node id>", so each clip node in each graph publishes
        // under its own key. The trigger weight threshold is 0.
        graphContext.animController.publishServerAnimationNotifyPlayer(
            AnimationNotifyPlayerSnapshot(
                playerKey = "${graphInstance.definition.id}:${definition.id}",
                source = AnimationNotifyDispatchSource.QUEUED_CLIP,
                animIndex = instance.animIndex,
                animationLength = instance.maxLength,
                loop = instance.effectiveLoop,
                requestToken = lastHandledAnimationRequestToken,
                rawTime = instance.time,
                sampleTime = instance.typedTime,
                playRate = effectivePlayRate,
                triggerWeight = triggerWeight,
                triggerWeightThreshold = 0f,
                sampleSource = definition.id,
                nodeId = definition.id,
                active = active && effectivePlayRate > 0f,
                notifies = notifies,
                notifyContext = updateContext.notifyContext,
                publishedGameTime = level.gameTime,
                ownerInstance = instance,
                generateNotifies = generateNotifies
            )
        )
    }

    private fun traceClipNotifySnapshot(
        updateContext: UpdateContext,
        graphContext: GraphContext,
        instance: AnimationPlaybackInstance,
        effectivePlayRate: Float,
        active: Boolean,
        effectiveActive: Boolean,
        generateNotifies: Boolean,
        triggerWeight: Float,
        notifyCount: Int
    ) {
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) {
            return
        }
        // Only log when the traced state differs from the last logged one.
        val signature = listOf(
            traceRuntimeIdentity(graphContext, updateContext),
            definition.id,
            animationName,
            clipTag ?: "",
            active,
            effectiveActive,
            generateNotifies,
            formatTraceFloat(effectivePlayRate),
            formatTraceFloat(triggerWeight),
            formatTraceFloat(weight),
            formatTraceFloat(instance.currentWeight),
            formatTraceFloat(instance.typedTime),
            formatTraceFloat(instance.maxLength),
            instance.state,
            instance.effectiveLoop,
            playbackSerial,
            lastHandledAnimationRequestToken ?: "",
            notifyCount
        ).joinToString("|")
        if (signature == lastClipNotifySnapshotTraceSignature) {
            return
        }
        lastClipNotifySnapshotTraceSignature = signature
        logger.debug(
            "[AnimFlow:ClipNotifySnapshot] rt={} clip={} animation={} tag={} request={} token={} state={} loop={} serial={} active={} effectiveActive={} generate={} playRate={} triggerWeight={} nodeWeight={} instanceWeight={} sampleTime={} maxLength={} notifyCount={} playbackRelease={} updateMode={} force={} thread={}",
            traceRuntimeIdentity(graphContext, updateContext),
            definition.id,
            animationName,
            (clipTag ?: "").ifBlank { "-" },
            activeAnimationRequestName ?: diagnosticAnimationRequestName ?: "-",
            lastHandledAnimationRequestToken ?: "-",
            instance.state,
            instance.effectiveLoop,
            playbackSerial,
            active,
            effectiveActive,
            generateNotifies,
            formatTraceFloat(effectivePlayRate),
            formatTraceFloat(triggerWeight),
            formatTraceFloat(weight),
            formatTraceFloat(instance.currentWeight),
            formatTraceFloat(instance.typedTime),
            formatTraceFloat(instance.maxLength),
            notifyCount,
            updateContext.playbackRelease,
            updateContext.updateMode,
            updateContext.forceUpdate,
            Thread.currentThread().name
        )
    }

    /**
     * Returns the state-machine speed factor for this update. REUSE mode gives 0. Without a state
     * machine id the factor is 1. Otherwise the machine's own rate parameter is used, then the
     * shared one, then 1.
     */
    private fun resolveStateMachinePlayRate(context: UpdateContext, graphContext: GraphContext?): Float {
        if (context.updateMode == GraphUpdateMode.REUSE) {
            return 0f
        }
        val stateMachineId = context.notifyContext?.stateMachineId
        if (stateMachineId.isNullOrBlank()) {
            return 1f
        }
        // The machine-scoped rate wins over the shared one.
        return readPlayRate(graphContext?.getGraphParameter("stateMachine.playRate.$stateMachineId"))
            ?: readPlayRate(graphContext?.getGraphParameter("stateMachine.playRate"))
            ?: 1f
    }

    /**
     * Accepts numbers and numeric strings. Negative, NaN and unparsable values give null, so the
     * caller falls through to the next source. For example, "0.5" gives 0.5 and "-1" gives null.
     */
    private fun readPlayRate(value: Any?): Float? {
        return when (value) {
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull()
            else -> null
        }?.takeIf { it.isFinite() && it >= 0f }
    }

    /**
     * Returns the cached instance or builds one. It returns null without caching when the name is
     * empty, the model index is unknown, the clip set is not loaded or the clip is missing, so a
     * later call can succeed. The finally block reports slow creation even on those early returns.
     */
    private fun ensureAnimationInstance(context: GraphContext): AnimationPlaybackInstance? {
        animInstance?.let {
            return it
        }
        if (animationName.isEmpty()) {
            return null
        }
        val startNs = System.nanoTime()
        try {
            val model = context.modelController.model
            // The stored source model wins over the entity's current model, and the choice is
            // saved for later calls.
            val modelIndex = sourceModelIndex ?: model?.index ?: run {
                logger.error("ClipNode ${definition.id}: 无法懒创建 AnimationPlaybackInstance，缺少 ModelIndex")
                return null
            }
            sourceModelIndex = modelIndex
            sourceModelOrigin = sourceModelOrigin ?: if (modelIndex == model?.index) {
                context.modelController.model?.origin
            } else {
                ModelOrigin.getOrEmpty(modelIndex)
            }
            val clipSet = AnimationClipSet.getLoaded(modelIndex) ?: return null
            val clip = clipSet.getAnimation(animationName) ?: run {
                logger.error("ClipNode ${definition.id}: 动画 '$animationName' 不存在于模型 $modelIndex")
                return null
            }
            val instance = AnimationPlaybackInstance(
                context.animatable,
                AnimationIndex(modelIndex, animationName)
            )

            instance.speed = playSpeed
            instance.loopOverride = loopForPlaybackMode(playbackMode)
            // The instance starts out self-driving. onUpdate turns this off only around its own
            // physTick.
            instance.selfDriving = true
            instance.transitionMode = transitionMode
            instance.inTransitionTime = inTransitionTime
            instance.outTransitionTime = outTransitionTime
            instance.maxLength = clip.animationLength
            // Every refresh of the instance bumps playbackSerial. Rebinding and onDestroy remove
            // this callback.
            instance.onRefresh = {
                playbackSerial++
            }

            // The sync binding is applied before the notifies are registered, while the instance
            // is not yet stored in animInstance.
            refreshSyncGroupBinding(context, instance)
            val externalNotifies = createExternalNotifies()
            if (replacesOriginNotifies()) {
                instance.replaceRegisteredNotifies(externalNotifies)
            } else {
                for (notify in externalNotifies) {
                    instance.registerNotify(notify)
                }
            }
            animInstance = instance
            return instance
        } finally {
            // Reports slow instance creation to the stall diagnostics.
            PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                context,
                graphInstance.definition.id,
                "clip.createAnimationInstance",
                startNs
            ) {
                "clip=${definition.id} animation=$animationName tag=${clipTag ?: "-"}"
            }
        }
    }

    /**
     * Uses the current values as defaults, so a parameter that disappears keeps its last value.
     * Only the transition times are pushed to the instance here. The modes are applied at start,
     * request and release.
     */
    private fun refreshTransitionParameters(context: GraphContext, instance: AnimationPlaybackInstance) {
        transitionMode = resolveTransitionModeParameter(
            context,
            transitionMode,
            "transitionMode",
            "transition_mode"
        )
        requestTransitionMode = resolveTransitionModeParameter(
            context,
            requestTransitionMode,
            "requestTransitionMode",
            "request_transition_mode"
        )
        inTransitionTime = resolveClipInTransitionTime(context, inTransitionTime)
        outTransitionTime = resolveClipOutTransitionTime(context, outTransitionTime)
        inertialInterruptEnabled = resolveInertialInterruptEnabled(context, inertialInterruptEnabled)
        instance.inTransitionTime = inTransitionTime
        instance.outTransitionTime = outTransitionTime
    }

    /**
     * Applies the current marker remap and the effective sync group binding to the instance.
     */
    private fun refreshSyncGroupBinding(context: GraphContext, instance: AnimationPlaybackInstance) {
        // The remap is assigned before the binding is resolved, so the binding works with current
        // marker names.
        instance.syncMarkerNameRemap = syncMarkerNameRemap
        val bound = resolveEffectiveSyncGroupBinding(
            syncGroupName,
            syncMethod,
            syncRole,
            overridePositionAsLeader,
            context
        )
        refreshEffectiveSyncGroupBinding(context, instance, bound)
    }

    private fun refreshSyncMarkerNameRemap(context: GraphContext) {
        // All four spellings are passed to parseSyncMarkerNameRemap together, and its result
        // replaces the previous map.
        syncMarkerNameRemap = parseSyncMarkerNameRemap(
            getParameter("syncMarkerRemap", context),
            getParameter("sync_marker_remap", context),
            getParameter("mirrorMarkerRemap", context),
            getParameter("mirror_marker_remap", context)
        )
    }

    private fun shouldFixedSampleParticipateInSync(instance: AnimationPlaybackInstance): Boolean {
        return instance.syncMethod == AnimationPlaybackInstance.SyncMethod.SYNC_GROUP &&
                !instance.syncGroupName.isNullOrBlank()
    }

    /**
     * Starts the instance only after three gates: the external-sampling gate, a non-IDLE state,
     * and a finished one-shot hold. A pending external token makes the start use
     * requestTransitionMode and becomes the request token. With recordPlaybackRequest false, no
     * new serial or token is recorded.
     */
    private fun startIfIdle(
        instance: AnimationPlaybackInstance,
        recordPlaybackRequest: Boolean = true,
        externallyAuthorizedStart: Boolean = false
    ) {
        if (controlsPlaybackSamplingExternally() && !externallyAuthorizedStart) {
            return
        }
        // 已处于播放生命周期（含 EXIT 淡出）时不得用 start() 覆盖。
        if (instance.state != AnimationPlaybackState.IDLE) {
            return
        }
        if (shouldHoldCompletedOneShotRequest(instance)) {
            return
        }
        val requestToken = pendingExternalPlaybackRequestToken
        instance.transitionMode =
            resolveClipStartTransitionMode(requestToken, transitionMode, requestTransitionMode)
        instance.inTransitionTime = inTransitionTime
        instance.outTransitionTime = outTransitionTime
        playbackElapsed = 0f
        playbackInterrupted = false
        if (recordPlaybackRequest) beginPlaybackRequest(requestToken)
        pendingExternalPlaybackRequestToken = null
        if (AnimationFlowTrace.enabled() && logger.isDebugEnabled) {
            logger.debug(
                "[AnimFlow:ClipStart] graph={} clip={} animation={} tag={} serial={} stateBefore={} playbackMode={} loop={} transition={} inTime={} outTime={}",
                graphInstance.definition.id,
                definition.id,
                animationName,
                clipTag.orEmpty(),
                playbackSerial,
                instance.state,
                playbackMode,
                instance.effectiveLoop,
                instance.transitionMode,
                formatTraceFloat(inTransitionTime),
                formatTraceFloat(outTransitionTime)
            )
        }
        instance.start()
    }

    /**
     * Does nothing for IDLE or EXIT instances. Otherwise it marks the playback interrupted and
     * stops it with the ordinary transition settings.
     */
    private fun requestGraphPlaybackRelease(
        instance: AnimationPlaybackInstance,
        updateContext: cn.velvatec.animation_graph.execution.UpdateContext
    ) {
        if (instance.state == AnimationPlaybackState.IDLE || instance.state == AnimationPlaybackState.EXIT) return
        playbackInterrupted = true
        instance.transitionMode = transitionMode
        instance.inTransitionTime = inTransitionTime
        instance.outTransitionTime = outTransitionTime
        instance.stop()
    }

    /**
     * 单次播放已完成，或当前请求 token 已被记录为完成时，阻止再次启动。
     */
    private fun shouldHoldCompletedOneShotRequest(instance: AnimationPlaybackInstance): Boolean {
        // Looping clips are never held. A ONCE clip is held when its completion flag is set, or
        // when its current token was already recorded as completed.
        if (instance.effectiveLoop != AnimationLoop.ONCE) return false
        if (completedOneShotPlayback) return true
        val activeToken = lastHandledAnimationRequestToken ?: return false
        return activeToken == lastCompletedAnimationRequestToken
    }

    /**
     * All four conditions must hold. Only then does onUpdate force the graph weight to 0 with
     * reason completed_idle_once.
     */
    private fun isCompletedIdleOneShot(instance: AnimationPlaybackInstance): Boolean =
        playbackMode == ClipPlaybackMode.ONCE &&
                completedOneShotPlayback &&
                instance.effectiveLoop == AnimationLoop.ONCE &&
                instance.state == AnimationPlaybackState.IDLE

    private fun isClipLifecycleActive(instance: AnimationPlaybackInstance): Boolean {
        return instance.state != AnimationPlaybackState.IDLE
    }

    /**
     * Returns 0 when there is no instance or the time is NaN or infinite, and clamps negative
     * times to 0.
     */
    private fun oneShotSampleTime(instance: AnimationPlaybackInstance?): Float {
        val current = instance?.typedTime?.toFloat() ?: return 0f
        return current.takeIf(Float::isFinite)?.coerceAtLeast(0f) ?: 0f
    }

    /**
     * Returns the output unchanged when there is no trigger. Otherwise it copies a map payload
     * with its keys turned into strings and adds "trigger". A payload that is not a map is
     * replaced by a map holding only the trigger.
     */
    private fun attachTrigger(
        output: cn.velvatec.animation_graph.data.NodeOutput,
        trigger: ActiveAnimationTriggerData?
    ): cn.velvatec.animation_graph.data.NodeOutput {
        if (trigger == null) return output
        val payload = (output.anyValue as? Map<*, *>)
            ?.entries
            ?.associate { it.key.toString() to it.value }
            ?.toMutableMap()
            ?: mutableMapOf()
        payload["trigger"] = trigger.toMap()
        return output.copy(anyValue = payload)
    }

    /**
     * Builds the lifecycle summary attached to each output. For example, a 2.0 s clip at 0.5 s
     * gives remaining 1.5 and progress 0.25. Without a valid length, both are 0. Elapsed is the
     * larger of the accumulated play time and the sample time.
     */
    private fun clipLifecycleData(
        context: GraphContext,
        instance: AnimationPlaybackInstance?
    ): ActiveAnimationData {
        val playbackModeText = if (playbackMode == ClipPlaybackMode.LOOP) "loop" else "once"
        val sampleTime = oneShotSampleTime(instance)
        val assetDuration = instance?.maxLength
            ?.takeIf { it.isFinite() && it > 0f }
            ?: 0f
        val remaining = if (assetDuration > 0f) {
            (assetDuration - sampleTime).coerceAtLeast(0f)
        } else {
            0f
        }
        val oncePlaybackCompleted = playbackMode == ClipPlaybackMode.ONCE &&
                completedOneShotPlayback
        // LOOP clips can always exit, while ONCE clips can exit only once finished or interrupted.
        // finished therefore implies canExit.
        val canExit = playbackInterrupted || playbackMode == ClipPlaybackMode.LOOP || oncePlaybackCompleted
        val finished = oncePlaybackCompleted && canExit
        val state = instance?.state
        val active = instance != null && state != AnimationPlaybackState.IDLE
        // Without a live instance the phase is "inactive". EXIT or a finished one-shot gives
        // "exiting". Every other state, including ENTER, gives "playing".
        val phase = when {
            !active -> "inactive"
            state == AnimationPlaybackState.EXIT || finished -> "exiting"
            else -> "playing"
        }
        // This local value shadows the node's weight. An active clip reports its current weight
        // clamped to 0..1, or 1 when NaN, and an inactive one reports 0.
        val weight = if (active) instance?.currentWeight?.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 1f else 0f
        val requestToken = lastHandledAnimationRequestToken ?: diagnosticAnimationRequestToken.orEmpty()
        val data = decoratePlaybackData(
            ActiveAnimationData(
                active = active,
                started = active,
                finished = finished,
                canExit = canExit,
                sequence = playbackSerial,
                name = clipTag?.takeIf { it.isNotBlank() } ?: animationName,
                source = "clip",
                token = requestToken,
                weight = weight,
                elapsed = maxOf(playbackElapsed, sampleTime),
                remaining = remaining,
                progress = if (assetDuration > 0f) {
                    (sampleTime / assetDuration).coerceIn(0f, 1f)
                } else {
                    0f
                },
                playbackMode = playbackModeText,
                phase = phase,
                exitReason = if (playbackInterrupted) "interrupted" else if (finished) "clip_finished" else "",
                inTransitionTime = inTransitionTime,
                outTransitionTime = outTransitionTime
            )
        )
        // All three traces run on every call, but each one filters and removes duplicates by
        // itself.
        traceClipExitIdentity(context, instance, data)
        traceClipLifecycle(context, instance, data)
        traceClipZeroLifecycle(context, instance, data)
        return data
    }

    /**
     * Logs at info level only when player-input tracing is on, and only for sprint clips or when
     * the graph or current weight is near zero. Weights are rounded to three decimals in the
     * signature.
     */
    private fun traceClipWeightDecision(
        context: GraphContext,
        updateContext: UpdateContext,
        instance: AnimationPlaybackInstance,
        reason: String,
        graphPlaybackWeight: Float,
        previousWeight: Float,
        previousCurrentWeight: Float,
        fixedSampleSyncActive: Boolean
    ) {
        if (!DbeRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        val relevant = animationName.contains("sprint", ignoreCase = true) ||
            clipTag?.contains("sprint", ignoreCase = true) == true ||
            graphPlaybackWeight <= 0.0001f ||
            instance.currentWeight <= 0.0001f
        if (!relevant) return

        val signature = listOf(
            animationName,
            clipTag.orEmpty(),
            reason,
            instance.state.toString(),
            String.format("%.3f", weight),
            String.format("%.3f", graphPlaybackWeight),
            String.format("%.3f", instance.weight),
            String.format("%.3f", instance.currentWeight),
            fixedSampleActive.toString(),
            fixedSampleSyncActive.toString(),
            updateContext.playbackRelease.toString()
        ).joinToString("|")
        // Only log when the traced state changed since the last line
        if (signature == lastClipWeightDecisionTraceSignature) return
        lastClipWeightDecisionTraceSignature = signature
        logger.info(
            "[ClipWeightDecisionTrace] node={} graph={} animation={} tag={} state={} reason={} nodeWeight={} graphWeight={} instanceWeightBefore={} currentWeightBefore={} instanceWeightAfter={} currentWeightAfter={} fixedSample={} fixedSampleSync={} completedOnce={} playbackRelease={} delta={} animDelta={} inTime={} outTime={}",
            definition.id,
            graphInstance.definition.id,
            animationName,
            clipTag ?: "-",
            instance.state,
            reason,
            String.format("%.3f", weight),
            String.format("%.3f", graphPlaybackWeight),
            String.format("%.3f", previousWeight),
            String.format("%.3f", previousCurrentWeight),
            String.format("%.3f", instance.weight),
            String.format("%.3f", instance.currentWeight),
            fixedSampleActive,
            fixedSampleSyncActive,
            isCompletedIdleOneShot(instance),
            updateContext.playbackRelease,
            String.format("%.4f", updateContext.deltaTime),
            String.format("%.4f", updateContext.animationDeltaTime),
            String.format("%.3f", inTransitionTime),
            String.format("%.3f", outTransitionTime)
        )
    }

    private fun traceClipTimeSync(
        context: GraphContext?,
        updateContext: UpdateContext,
        instance: AnimationPlaybackInstance,
        stateBeforeAdvance: AnimationPlaybackState,
        timeBeforeAdvance: Float,
        timeAfterAdvance: Float,
        effectiveSpeed: Float
    ) {
        if (!DbeRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        val relevant = animationName.contains("sprint", ignoreCase = true) ||
            clipTag?.contains("sprint", ignoreCase = true) == true ||
            animationName.contains("run", ignoreCase = true)
        if (!relevant) return
        val delta = timeAfterAdvance - timeBeforeAdvance
        // Backwards means the time dropped by more than 0.0001. A loop wrap from 1.95 to 0.02 is
        // reported as time_back_or_loop.
        val backwards = timeAfterAdvance + 0.0001f < timeBeforeAdvance
        val stalledWithSpeed = effectiveSpeed > 0.0001f &&
            abs(delta) <= 0.0001f &&
            instance.state != AnimationPlaybackState.IDLE
        val resetToStart = timeAfterAdvance <= 0.001f && timeBeforeAdvance > 0.001f
        val interestingCase = backwards || stalledWithSpeed || resetToStart ||
            fixedSampleActive || syncGroupName != null
        if (!interestingCase) return

        // The first matching reason wins: a stall at speed, then backwards time, then a reset to
        // the start, then a fixed sample. Otherwise the clip is logged only because it is in a
        // sync group.
        val reason = when {
            stalledWithSpeed -> "time_stopped_while_speed"
            backwards -> "time_back_or_loop"
            resetToStart -> "time_reset_to_start"
            fixedSampleActive -> "fixed_sample_active"
            else -> "sync_group_member"
        }
        val signature = listOf(
            animationName,
            clipTag.orEmpty(),
            reason,
            stateBeforeAdvance.toString(),
            instance.state.toString(),
            formatTraceFloat(timeBeforeAdvance),
            formatTraceFloat(timeAfterAdvance),
            formatTraceFloat(effectiveSpeed),
            syncGroupName ?: "-",
            fixedSampleActive.toString(),
            context?.graphDefinition?.id?.toString() ?: ""
        ).joinToString("|")
        // Only log when the traced state changed since the last line
        if (signature == lastClipTimeSyncTraceSignature) return
        lastClipTimeSyncTraceSignature = signature
        logger.info(
            "[ClipTimeSyncTrace] node={} graph={} animation={} tag={} reason={} stateBefore={} stateAfter={} before={} after={} delta={} max={} effectiveSpeed={} animDelta={} fixedSample={} fixedAdvances={} syncGroup={} syncMethod={} syncRole={} instanceGroup={} instanceRole={} weight={} currentWeight={} thread={}",
            definition.id,
            context?.graphDefinition?.id ?: graphInstance.definition.id,
            animationName,
            clipTag ?: "-",
            reason,
            stateBeforeAdvance,
            instance.state,
            formatTraceFloat(timeBeforeAdvance),
            formatTraceFloat(timeAfterAdvance),
            formatTraceFloat(timeAfterAdvance - timeBeforeAdvance),
            formatTraceFloat(instance.maxLength),
            formatTraceFloat(effectiveSpeed),
            formatTraceFloat(updateContext.animationDeltaTime),
            fixedSampleActive,
            fixedSampleAdvancesTime,
            syncGroupName ?: "-",
            syncMethod,
            syncRole,
            instance.syncGroupName ?: "-",
            instance.syncRole,
            formatTraceFloat(instance.weight),
            formatTraceFloat(instance.currentWeight),
            Thread.currentThread().name
        )
    }

    private fun traceClipZeroLifecycle(
        context: GraphContext,
        instance: AnimationPlaybackInstance?,
        data: ActiveAnimationData
    ) {
        if (!DbeRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        // Logs only an active lifecycle whose weight is at or below 0.0001, and only for sprint
        // clips.
        if (!data.active || !(data.weight <= 0.0001f)) return
        val relevant = animationName.contains("sprint", ignoreCase = true) ||
            clipTag?.contains("sprint", ignoreCase = true) == true ||
            data.name.contains("sprint", ignoreCase = true)
        if (!relevant) return

        val signature = listOf(
            animationName,
            clipTag.orEmpty(),
            instance?.state.toString(),
            data.phase,
            String.format("%.3f", data.elapsed),
            String.format("%.3f", data.progress),
            String.format("%.3f", instance?.weight ?: 0f),
            String.format("%.3f", instance?.currentWeight ?: 0f)
        ).joinToString("|")
        // Only log when the traced state changed since the last line
        if (signature == lastClipZeroLifecycleTraceSignature) return
        lastClipZeroLifecycleTraceSignature = signature
        logger.info(
            "[ClipZeroLifecycleTrace] node={} graph={} animation={} tag={} dataName={} state={} active={} phase={} lifecycleWeight={} instanceWeight={} currentWeight={} time={} length={} progress={} inTime={} outTime={} mode={} loop={} sourceThread={}",
            definition.id,
            graphInstance.definition.id,
            animationName,
            clipTag ?: "-",
            data.name,
            instance?.state ?: "-",
            data.active,
            data.phase,
            String.format("%.3f", data.weight),
            String.format("%.3f", instance?.weight ?: 0f),
            String.format("%.3f", instance?.currentWeight ?: 0f),
            String.format("%.3f", instance?.typedTime ?: 0f),
            String.format("%.3f", instance?.maxLength ?: 0f),
            String.format("%.3f", data.progress),
            String.format("%.3f", inTransitionTime),
            String.format("%.3f", outTransitionTime),
            playbackMode,
            instance?.effectiveLoop ?: "-",
            Thread.currentThread().name
        )
    }

    private fun traceClipExitIdentity(
        context: GraphContext,
        instance: AnimationPlaybackInstance?,
        data: ActiveAnimationData
    ) {
        // Enabled only by either of the two system properties checked in TRACE_EXIT_TIME. It logs
        // block and attack clips, or any clip that is exiting.
        if (!TRACE_EXIT_TIME || !logger.isInfoEnabled) return
        val actual = instance?.animIndex?.name ?: ""
        val action = data.name
        val block = actual.contains("block", ignoreCase = true) || action.contains("block", ignoreCase = true)
        val attack = action.contains("attack", ignoreCase = true)
        if (!block && !attack && data.phase != "exiting") return
        logger.info(
            "[AnimExitIdentityTrace] graph={} clip={} staticAnimation={} actualAnimation={} advertisedAction={} clipTag={} request={} token={} state={} phase={} active={} canExit={} finished={} weight={} inTime={} outTime={} sampleTime={} remaining={} thread={}",
            graphInstance.definition.id,
            definition.id,
            animationName,
            actual.ifBlank { "-" },
            action.ifBlank { "-" },
            clipTag ?: "-",
            activeAnimationRequestName ?: diagnosticAnimationRequestName ?: "-",
            data.token.ifBlank { "-" },
            instance?.state ?: "-",
            data.phase,
            data.active,
            data.canExit,
            data.finished,
            formatTraceFloat(data.weight),
            formatTraceFloat(data.inTransitionTime),
            formatTraceFloat(data.outTransitionTime),
            formatTraceFloat(instance?.typedTime ?: 0f),
            formatTraceFloat(data.remaining),
            Thread.currentThread().name
        )
    }

    /**
     * Logs lifecycle changes when flow tracing is on, then passes the same data to the blend
     * trace.
     */
    private fun traceClipLifecycle(context: GraphContext, instance: AnimationPlaybackInstance?, data: ActiveAnimationData) {
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return
        val signature = listOf(
            graphInstance.definition.id.toString(),
            definition.id,
            animationName,
            data.active,
            data.finished,
            data.canExit,
            data.phase,
            data.sequence,
            instance?.state,
            instance?.effectiveLoop,
            formatTraceFloat(data.weight),
        ).joinToString("|")
        if (signature == lastClipLifecycleTraceSignature) return
        lastClipLifecycleTraceSignature = signature
        logger.debug(
            "[AnimFlow:ClipLifecycle] rt={} clip={} animation={} tag={} state={} active={} finished={} canExit={} phase={} serial={} playbackMode={} loop={} weight={} elapsed={} remaining={} progress={} completedOneShot={}",
            traceRuntimeIdentity(context),
            definition.id,
            animationName,
            clipTag ?: "",
            instance?.state ?: "NONE",
            data.active,
            data.finished,
            data.canExit,
            data.phase,
            data.sequence,
            data.playbackMode,
            instance?.effectiveLoop ?: "NONE",
            formatTraceFloat(data.weight),
            formatTraceFloat(data.elapsed),
            formatTraceFloat(data.remaining),
            formatTraceFloat(data.progress),
            completedOneShotPlayback
        )
        traceClipBlend(context, instance, data)
    }

    private fun traceClipBlend(context: GraphContext, instance: AnimationPlaybackInstance?, data: ActiveAnimationData) {
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return
        instance ?: return
        val sampleTime = oneShotSampleTime(instance)
        val maxLength = instance.maxLength.takeIf { it.isFinite() && it > 0f } ?: 0f
        // The time at which an out transition would begin. For example, a 2.0 s clip with a 0.15 s
        // out transition gives 1.85. It is only logged.
        val exitStart = if (maxLength > 0f) (maxLength - outTransitionTime).coerceAtLeast(0f) else 0f
        val loopExitWindow = playbackMode == ClipPlaybackMode.LOOP && outTransitionTime > 0f
        val shouldTrace =
            loopExitWindow ||
                inTransitionTime > 0f ||
                outTransitionTime > 0f ||
                instance.state == AnimationPlaybackState.ENTER ||
                instance.state == AnimationPlaybackState.EXIT
        if (!shouldTrace) return
        val signature = listOf(
            graphInstance.definition.id.toString(),
            definition.id,
            animationName,
            data.sequence,
            instance.state,
            instance.effectiveLoop,
            formatTraceFloat(data.weight),
            formatTraceFloat(sampleTime),
            formatTraceFloat(maxLength),
            formatTraceFloat(inTransitionTime),
            formatTraceFloat(outTransitionTime),
        ).joinToString("|")
        if (signature == lastClipBlendTraceSignature) return
        lastClipBlendTraceSignature = signature
        logger.debug(
            "[AnimFlow:ClipBlend] rt={} clip={} animation={} state={} playbackMode={} loop={} weight={} currentWeight={} sampleTime={} length={} inTime={} outTime={} exitStart={} loopExitWindow={} phase={}",
            traceRuntimeIdentity(context),
            definition.id,
            animationName,
            instance.state,
            data.playbackMode,
            instance.effectiveLoop,
            formatTraceFloat(data.weight),
            formatTraceFloat(instance.currentWeight),
            formatTraceFloat(sampleTime),
            formatTraceFloat(maxLength),
            formatTraceFloat(inTransitionTime),
            formatTraceFloat(outTransitionTime),
            formatTraceFloat(exitStart),
            loopExitWindow,
            data.phase
        )
    }

    /**
     * Traced on every output path, with a reason label (idle_or_missing, sampled, fallback or a
     * zero-weight reason) and the last root-motion state.
     */
    private fun traceClipOutput(context: GraphContext, instance: AnimationPlaybackInstance?, output: NodeOutput, reason: String) {
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return
        val rootMotion = output.rootMotion
        val root = rootMotion?.translation
        val signature = listOf(
            reason,
            animationName,
            instance?.state,
                instance?.typedTime,
            instance?.maxLength,
            output.pose != null,
            output.pose?.boneTransforms?.size ?: -1,
            output.anyValue?.javaClass?.simpleName.orEmpty(),
            root?.x,
            root?.y,
            root?.z,
            lastRootMotionBoneName.orEmpty(),
            lastRootMotionPoseContainsRoot,
            hasInitializedTime,
            playbackSerial,
            completedOneShotPlayback,
        ).joinToString("|")
        if (signature == lastClipOutputTraceSignature) return
        lastClipOutputTraceSignature = signature
        logger.debug(
            "[AnimFlow:ClipOutput] rt={} clip={} animation={} reason={} state={} time={} max={} pose={} bones={} any={} serial={} completedOneShot={} rootBone={} poseHasRoot={} rootInitialized={} rm=({},{},{})",
            traceRuntimeIdentity(context),
            definition.id,
            animationName,
            reason,
            instance?.state ?: "NONE",
            formatTraceFloat(instance?.typedTime ?: 0f),
            formatTraceFloat(instance?.maxLength ?: 0f),
            output.pose != null,
            output.pose?.boneTransforms?.size ?: -1,
            output.anyValue?.javaClass?.simpleName ?: "none",
            playbackSerial,
            completedOneShotPlayback,
            lastRootMotionBoneName ?: "",
            lastRootMotionPoseContainsRoot ?: false,
            hasInitializedTime,
            root?.x ?: 0.0,
            root?.y ?: 0.0,
            root?.z ?: 0.0
        )
    }

    /**
     * Clears the trigger from the previous evaluation first. At zero weight, without a restart or
     * release, it returns before the trigger input is read, so no trigger starts the clip that
     * update. The trigger is captured before onEvaluate and attached to its output.
     */
    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        pendingActionTriggerOutput = null
        if (weight <= 0.0001f && !updateContext.playbackRestart && !updateContext.playbackRelease) {
            return inactiveClipOutput(context, animInstance, "zero_weight_update_evaluate")
        }
        val updateEvaluateStartNanos = System.nanoTime()
        try {
            PlayerAnimationStallDiagnostics.measureGraphContext(
                context = context,
                graph = graphInstance.definition.id,
                stage = "clip.updateEvaluate.handleActionTrigger",
                detail = {
                    clipEvaluateTraceDetail(context, null, "handleActionTrigger")
                }
            ) {
                handleActionTrigger(context)
            }
            val trigger = pendingActionTriggerOutput
            val evaluated = onEvaluate(context)
            return PlayerAnimationStallDiagnostics.measureGraphContext(
                context = context,
                graph = graphInstance.definition.id,
                stage = "clip.updateEvaluate.attachTrigger",
                detail = {
                    clipEvaluateTraceDetail(context, animInstance, "attachTrigger")
                }
            ) {
                attachTrigger(evaluated, trigger)
            }
        } finally {
            // Records the whole update evaluation when it runs slow, on every exit path.
            PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                context = context,
                graph = graphInstance.definition.id,
                stage = "clip.updateEvaluate.total",
                startNanos = updateEvaluateStartNanos,
                detail = {
                    clipEvaluateTraceDetail(context, animInstance, "total")
                }
            )
        }
    }

    /**
     * Sends a one-time warmup warning under key clip_would_start_unsampled. The warning carries
     * the lifecycle phase, the stall class and the serial as sample epoch.
     */
    private fun warnStartingUnsampledClip(context: GraphContext, instance: AnimationPlaybackInstance) {
        val data = clipLifecycleData(context, instance)
        PlayerAnimationWarmupDiagnostics.warnOnce(
            context = context,
            graphId = graphInstance.definition.id.toString(),
            nodeId = definition.id,
            key = "clip_would_start_unsampled",
            state = data.phase,
            stallClass = clipStallClass(data),
            reason = "clip_start_would_mark_unsampled",
            animationName = animationName,
            speedScale = instance.speedScale,
            runtimeState = instance.state.name,
            sampleEpoch = data.sequence
        )
    }

    /**
     * How the clip stands for the stall diagnostics: "inactive" without a live instance,
     * "finished" after a completed one-shot, "unsampled" while active with no time played yet,
     * otherwise "playing".
     */
    private fun clipStallClass(data: ActiveAnimationData): String = when {
        !data.active -> "inactive"
        data.finished -> "finished"
        data.elapsed <= 0f && data.progress <= 0f -> "unsampled"
        else -> "playing"
    }

    /**
     * Each lookup is wrapped in runCatching, so building this diagnostic text cannot throw. The
     * root bone name falls back to the configured name.
     */
    private fun clipEvaluateTraceDetail(
        context: GraphContext,
        instance: AnimationPlaybackInstance?,
        phase: String
    ): String {
        val data = runCatching { clipLifecycleData(context, instance) }.getOrNull()
        val sourceOrigin = sourceModelOrigin
            ?: runCatching { context.modelController.model?.origin }.getOrNull()
        val rootBoneName = runCatching {
            context.animController.resolveRootMotionBoneName(sourceOrigin, instance)
        }.getOrDefault(context.animController.rootMotionConfig.rootBoneName)
        return buildString {
            append("phase=").append(phase)
            append(" clipNode=").append(definition.id)
            append(" animation=").append(animationName)
            append(" graph=").append(graphInstance.definition.id)
            append(" rootBone=").append(rootBoneName)
            append(" graphStripRootMotionPose=").append(RootMotionPoseStripper.shouldStrip(context, false))
            append(" stripRootMotionPoseYaw=").append(stripRootMotionPoseYaw)
            append(" prevClipTime=").append(prevAnimTime)
            append(" clipName=").append(instance?.name ?: animationName)
            append(" clipState=").append(instance?.state ?: "null")
            append(" clipTime=").append(instance?.typedTime ?: Float.NaN)
            append(" clipSampleEpoch=").append(data?.sequence ?: 0)
            append(" clipStallClass=").append(data?.let(::clipStallClass) ?: "")
            append(" clipReason=").append(data?.exitReason ?: "")
            append(" playerPoseSample=").append(context.flags["minecraftPlayerPlaybackInstance"])
            append(" playerPoseSource=").append(context.flags["minecraftPlayerPoseSampleSource"])
            append(" playerRootName=").append(context.flags["minecraftPlayerPoseSampleRootName"])
        }
    }

    // Runs the step; with performance tracing on, a step taking 50 ms or more is reported to the stall diagnostics.
    private inline fun <T> slowStep(
        context: GraphContext,
        stage: String,
        detail: () -> String,
        block: () -> T
    ): T {
        val graphId: Any = graphInstance.definition.id
        // With performance tracing off, the step runs without any timing.
        if (!DbeRuntimeDiagnostics.performanceTraceEnabled()) {
            return block()
        }
        val startNanos = System.nanoTime()
        try {
            return block()
        } finally {
            recordSlowStep(context, graphId, stage, startNanos, detail)
        }
    }

    // Reports a step begun at startNanos if it took 50 ms or more; the detail text is only built in that case.
    private inline fun recordSlowStep(
        context: GraphContext,
        graphId: Any,
        stage: String,
        startNanos: Long,
        detail: () -> String
    ) {
        val durationNanos = System.nanoTime() - startNanos
        if (durationNanos >= 50_000_000L) {
            PlayerAnimationStallDiagnostics.recordDurationGraphContext(context, graphId, stage, durationNanos, detail())
        }
    }

    /**
     * Zero weight returns the inactive output. Otherwise the instance is fetched or created, and
     * idle or missing instances return the held last pose. A playing instance gets its pose
     * sampled, its root motion measured and its pose stripped. Any exception returns the held pose
     * with zero root motion.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        if (weight <= 0.0001f) {
            return inactiveClipOutput(context, animInstance, "zero_weight_evaluate")
        }

        // An evaluation can run before onUpdate has created the instance. An active node then
        // creates and starts it here, and an inactive one evaluates as missing.
        val instance = animInstance ?: if (isActive) {
            slowStep(
                context,
                "clip.evaluate.ensureInstance",
                { clipEvaluateTraceDetail(context, animInstance, "ensureInstance") }
            ) {
                ensureAnimationInstance(context)?.also { resolvedInstance ->
                    refreshTransitionParameters(context, resolvedInstance)
                    slowStep(
                        context,
                        "clip.evaluate.startIfIdle",
                        { clipEvaluateTraceDetail(context, resolvedInstance, "startIfIdle") }
                    ) { startIfIdle(resolvedInstance) }
                }
            }
        } else null

        // An idle instance keeps outputting the last pose with zero root motion, so a finished
        // clip holds its final frame.
        if (instance == null || instance.state == AnimationPlaybackState.IDLE) {
            val pose = lastPose ?: PoseData.empty()
            return NodeOutput.fromPose(pose, RootMotionData.ZERO)
                .copy(anyValue = clipLifecycleData(context, instance).toMap())
                .also { traceClipOutput(context, instance, it, "idle_or_missing") }
        }

        return try {
            val rawPose = slowStep(
                context,
                "clip.evaluate.samplePose",
                { clipEvaluateTraceDetail(context, instance, "samplePose") }
            ) {
                measureEvaluateStage("samplePose") {
                    samplePoseFromAnimationInstance(instance, context)
                }
            }
            // Root motion is sampled against the source model's origin, falling back to the
            // entity's current model.
            val rootMotionModelOrigin = sourceModelOrigin ?: context.modelController.model?.origin
            val config = context.animController.rootMotionConfig
            val rootBoneName = context.animController.resolveRootMotionBoneName(rootMotionModelOrigin, instance)
            val currentTime = instance.typedTime
            // The start time comes from the instance's last asset tick range when that range ends
            // at the current time. Otherwise it is prevAnimTime.
            val previousRootMotionTime = resolveRootMotionPreviousTime(instance, currentTime)
            lastRootMotionBoneName = rootBoneName
            // Root motion is computed only when the sampled pose contains the root bone. Otherwise
            // it is zero.
            lastRootMotionPoseContainsRoot = rawPose.boneTransforms.containsKey(rootBoneName)
            lastRootMotionPreviousTime = previousRootMotionTime

            val rootMotionStartNs = beginEvaluateStageTiming()
            val rootMotionSlowStartNanos = System.nanoTime()
            val rootMotion = try {
                when {
                    // A held fixed sample produces no movement.
                    fixedSampleActive && !fixedSampleAdvancesTime -> RootMotionData.ZERO
                    rawPose.boneTransforms.containsKey(rootBoneName) -> {
                // The first measurement after a reset takes the delta from the previous time to
                // now, then marks time as initialized.
                if (!hasInitializedTime) {
                    val startRootPose = sampleRootBoneAt(instance, rootBoneName, previousRootMotionTime, rootMotionModelOrigin)
                    val endRootPose = sampleRootBoneAt(instance, rootBoneName, currentTime, rootMotionModelOrigin)
                    lastRootMotionStartPosition = startRootPose?.position
                    lastRootMotionEndPosition = endRootPose?.position

                    if (startRootPose != null && endRootPose != null) {
                        val deltaPos = endRootPose.position.subtract(startRootPose.position)
                        val deltaRot = computeDeltaRotation(startRootPose.rotation, endRootPose.rotation)
                        RootMotionData(deltaPos, deltaRot, 1f, 1f)
                    } else {
                        RootMotionData.ZERO
                    }.also {
                        prevAnimTime = currentTime
                        hasInitializedTime = true
                    }
                } else {
                    if (isLoopSeam(previousRootMotionTime, currentTime)) {
                        // Wrapped past the end: motion from the previous time to the clip end, plus from the start to now.
                        val startRootPose = sampleRootBoneAt(instance, rootBoneName, 0f, rootMotionModelOrigin)
                        val endRootPose = sampleRootBoneAt(instance, rootBoneName, instance.maxLength, rootMotionModelOrigin)
                        val prevRootPose = sampleRootBoneAt(instance, rootBoneName, previousRootMotionTime, rootMotionModelOrigin)
                        val currRootPose = sampleRootBoneAt(instance, rootBoneName, currentTime, rootMotionModelOrigin)
                        lastRootMotionStartPosition = prevRootPose?.position
                        lastRootMotionEndPosition = currRootPose?.position

                        if (startRootPose != null && endRootPose != null && prevRootPose != null && currRootPose != null) {
                            // For example, with a 2.0 s clip, a previous time of 1.9 and a current
                            // time of 0.1, translation = (end − pose(1.9)) + (pose(0.1) − start).
                            // Rotation combines the whole-clip start-to-end rotation with the
                            // direct previous-to-current rotation.
                            val deltaPos = endRootPose.position.subtract(prevRootPose.position)
                                .add(currRootPose.position.subtract(startRootPose.position))
                            val loopDeltaRot = computeDeltaRotation(startRootPose.rotation, endRootPose.rotation)
                            val deltaPrevToCurr = computeDeltaRotation(prevRootPose.rotation, currRootPose.rotation)
                            val deltaRot = Quaternionf(loopDeltaRot).mul(deltaPrevToCurr)
                            RootMotionData(deltaPos, deltaRot, 1f, 1f)
                        } else {
                            RootMotionData.ZERO
                        }
                    } else {
                        // The ordinary case: the delta from the previous time to now.
                        val startRootPose = sampleRootBoneAt(instance, rootBoneName, previousRootMotionTime, rootMotionModelOrigin)
                        val endRootPose = sampleRootBoneAt(instance, rootBoneName, currentTime, rootMotionModelOrigin)
                        lastRootMotionStartPosition = startRootPose?.position
                        lastRootMotionEndPosition = endRootPose?.position

                        if (startRootPose != null && endRootPose != null) {
                            val deltaPos = endRootPose.position.subtract(startRootPose.position)
                            val deltaRot = computeDeltaRotation(startRootPose.rotation, endRootPose.rotation)
                            RootMotionData(deltaPos, deltaRot, 1f, 1f)
                        } else {
                            RootMotionData.ZERO
                        }
                    }.also {
                        // After either branch, prevAnimTime moves to the current time, so the next
                        // evaluation measures from here.
                        prevAnimTime = currentTime
                    }
                }
            }
                    else -> RootMotionData.ZERO
                }
            } finally {
                // The stage timing is ended, and the slow step recorded, even when sampling
                // throws.
                endEvaluateStageTiming("rootMotion", rootMotionStartNs)
                recordSlowStep(
                    context,
                    graphInstance.definition.id,
                    "clip.evaluate.rootMotion",
                    rootMotionSlowStartNanos
                ) { clipEvaluateTraceDetail(context, instance, "rootMotion") }
            }

            // Graph-wide stripping applies the configured axis mask. Without it, at most yaw is
            // stripped, according to this node's setting.
            val stripGraphRootPose = RootMotionPoseStripper.shouldStrip(
                context = context,
                default = false
            )
            val poseStripMask = if (stripGraphRootPose) {
                config.axisMask
            } else {
                RootMotionAxisMask(
                    x = false,
                    y = false,
                    z = false,
                    yaw = stripRootMotionPoseYaw
                )
            }
            // The source field is cleared from the copy that is passed on and recorded.
            val rootMotionOutput = rootMotion.copy(source = null)
            lastRootMotionDelta = rootMotionOutput.translation
            val pose = slowStep(
                context,
                "clip.evaluate.stripRootMotion",
                { clipEvaluateTraceDetail(context, instance, "stripRootMotion") }
            ) {
                measureEvaluateStage("stripRootMotion") {
                    RootMotionPoseStripper.stripPoseForGraph(
                        pose = rawPose,
                        context = context,
                        rootBoneName = rootBoneName,
                        axisMask = poseStripMask,
                        stripEnabled = stripGraphRootPose || stripRootMotionPoseYaw,
                        stripYaw = stripRootMotionPoseYaw || (stripGraphRootPose && poseStripMask.yaw),
                        yawRootBoneName = stripRootMotionPoseYawBone
                    )
                }
            }
            // The stripped pose is what gets held for later idle, zero-weight and failure outputs.
            lastPose = pose
            if (PlayerAnimationWarmupDiagnostics.enabled()) {
                PlayerAnimationWarmupDiagnostics.recordClipEvaluate(
                    graphContext = context,
                    graph = graphInstance.definition.id.toString(),
                    node = definition.id,
                    animation = animationName,
                    stateName = instance.state.toString(),
                    sampleTime = instance.typedTime,
                    maxLength = instance.maxLength,
                    pose = pose,
                    rootMotionTranslation = rootMotionOutput.translation,
                    rootBoneName = rootBoneName,
                    fixedSampleActive = fixedSampleActive
                )
            }

            return slowStep(
                context,
                "clip.evaluate.buildOutput",
                { clipEvaluateTraceDetail(context, instance, "buildOutput") }
            ) {
                NodeOutput.fromPose(pose, rootMotionOutput)
                    .copy(anyValue = clipLifecycleData(context, instance).toMap())
            }.also { traceClipOutput(context, instance, it, "sampled") }
        } catch (e: Exception) {
            logger.error("ClipNode ${definition.id} 评估失败", e)
            val pose = lastPose ?: PoseData.empty()
            return NodeOutput.fromPose(pose, RootMotionData.ZERO)
                .copy(anyValue = clipLifecycleData(context, instance).toMap())
                .also { traceClipOutput(context, instance, it, "fallback") }
        }
    }

    /** 动画请求名称键。 */
    private val ANIM_REQUEST_NAME_KEY = "spark.ability.animation.request_name"

    /** 请求载荷键。 */
    private val ANIM_REQUEST_PAYLOAD_KEY = "spark.ability.animation.payload"

    /** 请求标识键。 */
    private val ANIM_REQUEST_ID_KEY = "spark.ability.animation.request_id"

    /** 请求 nonce 键。 */
    private val ANIM_REQUEST_NONCE_KEY = "spark.ability.animation.request_nonce"

    /**
     * The held pose (or an empty one) with zero root motion and the current lifecycle data, traced
     * under the given reason.
     */
    private fun inactiveClipOutput(
        context: GraphContext,
        instance: AnimationPlaybackInstance?,
        reason: String,
    ): NodeOutput {
        val inactive = (lastPose ?: PoseData.empty()).let { pose ->
            NodeOutput.fromPose(pose, RootMotionData.ZERO)
        }.copy(
            anyValue = clipLifecycleData(context, instance).toMap(),
        )
        traceClipOutput(context, instance, inactive, reason)
        return inactive
    }

    // ================================================================
    //  停用
    // ================================================================

    override fun onDeactivate() {
        // Publishes inactive status, takes the instance out of its sync group, resets its sync
        // settings and resets it. The instance object is kept, so reactivation reuses it.
        publishClipStatus(
            instance = animInstance,
            active = false,
            remaining = animInstance?.maxLength?.takeIf { it > 0.0f }?.toFloat(),
            playRate = 0.0f,
        )
        animInstance?.also { instance ->
            instance.graphPlaybackWeight = 0.0f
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

    /**
     * Does nothing without a graph context. Otherwise it releases clip.current.* if this clip owns
     * it, silences the instance, drops its sync binding and publishes an inactive notify snapshot.
     * Remaining time falls back to Float.MAX_VALUE when no instance exists.
     */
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
        // Reads the "trigger" input and returns unless it is triggered.
        val trigger = UpdateNodeSupport.readAny(getInputOrNull("trigger"))
            .let(ActiveAnimationTriggerData::fromAny)
            ?: return
        if (!trigger.triggered) return
        val expectedTriggerName = getStringParameter("trigger_name", "", context)
            .ifBlank { getStringParameter("triggerName", "", context) }
            .trim()
        // A name mismatch is checked only when both names are non-blank. An expected name of
        // "slash" accepts both "slash" and an unnamed trigger.
        if (
            expectedTriggerName.isNotBlank() &&
            trigger.name.isNotBlank() &&
            expectedTriggerName != trigger.name
        ) {
            return
        }
        // The instance is created if needed, and completion and elapsed state is cleared. An
        // unnamed trigger is recorded under the request name "action_trigger".
        val instance = ensureAnimationInstance(context) ?: return
        refreshTransitionParameters(context, instance)
        lastCompletedAnimationRequestToken = null
        completedOneShotPlayback = false
        playbackElapsed = 0.0f
        playbackInterrupted = false
        activeAnimationRequestName = trigger.name.ifBlank { "action_trigger" }
        activeAnimationRequestPayload = trigger.value
        pendingActionTriggerOutput = trigger
        // The instance is reset and restarted only when this node samples itself. Under external
        // control only the request, with a new serial and token, is recorded.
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
        // Status and current-clip parameters are published at once with the full length remaining,
        // instead of waiting for the next update.
        publishClipStatus(instance, active = true, remaining = instance.maxLength, playRate = instance.speed)
        publishCurrentClipParameters(context, instance, remaining = instance.maxLength, playRate = instance.speed)
    }

    /**
     * 根据图参数中的动画请求启动片段。
     * 请求标识表示一次新的片段请求；请求名需匹配当前片段的动画名或标签。
     */
    private fun handleAnimationRequest(context: GraphContext, instance: AnimationPlaybackInstance) {
        // Returns unless the request-name graph parameter is set. The token comes from the nonce
        // parameter, then from the request id.
        val requestName = context.getGraphParameter(ANIM_REQUEST_NAME_KEY)
            ?.toString()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return
        val token = requestToken(context.getGraphParameter(ANIM_REQUEST_NONCE_KEY))
            ?: requestToken(context.getGraphParameter(ANIM_REQUEST_ID_KEY))
        // A request matches by animation name or by clip tag. Matched requests without a token are
        // ignored. A token equal to the last handled one is a duplicate: nonce 7 starts the clip
        // once, and nonce 8 restarts it.
        val matched = requestName == animationName || requestName == clipTag
        logAnimationRequestObservation(context, instance, requestName, token, matched)
        if (!matched) return
        if (token == null) return
        if (token == lastHandledAnimationRequestToken) {
            logger.debug(
                "[GraphAnimationRequestTrace] duplicate graph={} clip={} animation={} request={} token={} active={} state={}",
                graphInstance.definition.id,
                definition.id,
                animationName,
                requestName,
                token,
                isActive,
                instance.state,
            )
            return
        }
        // A new request clears completion and elapsed state, keeps the payload for the completion
        // notify, and then forceReset followed by start restarts the clip from the beginning.
        lastCompletedAnimationRequestToken = null
        completedOneShotPlayback = false
        playbackElapsed = 0.0f
        playbackInterrupted = false
        activeAnimationRequestName = requestName
        activeAnimationRequestPayload = context.getGraphParameter(ANIM_REQUEST_PAYLOAD_KEY)
        if (!controlsPlaybackSamplingExternally()) {
            refreshTransitionParameters(context, instance)
            instance.forceReset()
            resetRootMotionState()
            instance.transitionMode = requestTransitionMode
            instance.inTransitionTime = inTransitionTime
            instance.outTransitionTime = outTransitionTime
        }
        // The token is recorded even under external control, where the early return right after
        // skips the start.
        beginPlaybackRequest(token)
        if (controlsPlaybackSamplingExternally()) return
        instance.start()
        diagnosticAnimationRequestName = requestName
        // Resets the combo snapshot log budget for this request.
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
        // Writes the clip.<tag>.* parameters, using animationName as the route when there is no
        // tag. Without any route nothing is written. A remaining value of null is derived from the
        // instance: a 2.0 s clip at 0.5 s gives remaining 1.5 and progress 0.25. The serial is
        // written too.
        val routeTag = clipTag?.takeIf { it.isNotBlank() } ?: animationName.takeIf { it.isNotBlank() } ?: return
        val time = instance?.typedTime ?: 0.0f
        val maxLength = instance?.maxLength?.takeIf { it > 0.0f } ?: 0.0f
        val safeRemaining = remaining ?: if (maxLength > 0.0f) (maxLength - time).coerceAtLeast(0.0f) else 0.0f
        val progress = if (maxLength > 0.0f) (time / maxLength).coerceIn(0.0f, 1.0f) else 0.0f
        val prefix = "clip.$routeTag"
        try {
            graphInstance.setParameter("$prefix.active", active)
            graphInstance.setParameter("$prefix.name", animationName)
            graphInstance.setParameter("$prefix.time", time)
            graphInstance.setParameter("$prefix.timeRemaining", safeRemaining)
            graphInstance.setParameter("$prefix.progress", progress)
            graphInstance.setParameter("$prefix.serial", playbackSerial)
            // abs(NaN) <= MAX_VALUE is false, and so is the check for infinity, so only finite
            // play rates are written.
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
        // Writes clip.current.* only while this clip matches the current animation request, so
        // another clip's values are not overwritten.
        if (!isCurrentAnimationRequest(context)) {
            return
        }
        val routeTag = clipTag?.takeIf { it.isNotBlank() } ?: animationName.takeIf { it.isNotBlank() } ?: return
        val time = instance.typedTime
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
        // Times are quantized to twentieths of a second and progress to whole percent. For
        // example, time 1.26 becomes 25, so changes smaller than those steps do not log again.
        val key = listOf(
            routeTag,
            (time * 20.0f).toInt(),
            (remaining * 20.0f).toInt(),
            (progress * 100.0f).toInt(),
            playRate,
            activeAnimationRequestName,
        ).joinToString("|")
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
            isActive,
            animInstance?.state ?: "null",
        )
    }

    private fun clearCurrentClipParametersIfMatches(context: GraphContext) {
        // clip.current.* is cleared only when its tag matches this clip's route key, ignoring
        // case, so another clip's current state is left alone.
        val clipKey = clipTag?.takeIf { it.isNotBlank() } ?: animationName.takeIf { it.isNotBlank() } ?: return
        val activeClipKey = context.getGraphParameter("clip.current.tag")?.toString()?.trim() ?: return
        if (!activeClipKey.equals(clipKey, ignoreCase = true)) {
            return
        }
        try {
            graphInstance.setParameter("clip.current.active", false)
            graphInstance.setParameter("clip.current.tag", "")
            graphInstance.setParameter("clip.current.name", "")
            graphInstance.setParameter("clip.current.time", 0f)
            graphInstance.setParameter("clip.current.timeRemaining", Float.MAX_VALUE)
            graphInstance.setParameter("clip.current.progress", 0f)
            graphInstance.setParameter("clip.current.playRate", 0f)
        } catch (e: Exception) {
            logger.debug("ClipNode ${definition.id}: 清理当前片段参数失败", e)
        }
    }

    /**
     * The name must match the animation name or the tag. Tokens are lenient: a missing request
     * token or a missing handled token still counts as current. Only two present tokens that
     * differ do not.
     */
    private fun isCurrentAnimationRequest(context: GraphContext): Boolean {
        val requestName = context.getGraphParameter("spark.ability.animation.request_name")?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        if (requestName != animationName && requestName != clipTag) {
            return false
        }
        val requestToken = requestToken(context.getGraphParameter("spark.ability.animation.request_nonce")) ?: requestToken(context.getGraphParameter("spark.ability.animation.request_id"))
        val handledToken = lastHandledAnimationRequestToken
        return requestToken == null || handledToken == null || requestToken == handledToken
    }

    private fun logAnimationRequestObservation(
        context: GraphContext,
        instance: AnimationPlaybackInstance,
        requestName: String,
        requestToken: String?,
        matched: Boolean,
    ) {
        // Attack and jump requests, and requests on attack clips, log at info level. Everything
        // else logs only when request tracing and debug logging are on.
        val shouldVisibleLog =
            shouldLogAnimationRequestObservation(requestName) ||
                requestName.startsWith("attack", ignoreCase = true) ||
                requestName.startsWith("jump", ignoreCase = true)
        if (!shouldVisibleLog &&
            (!DbeRuntimeDiagnostics.animationRequestTraceEnabled() ||
                !logger.isDebugEnabled)
        ) {
            return
        }
        // Observations are de-duplicated by token and name, so a request left set across many
        // updates logs once per clip.
        val observationKey = "${requestToken ?: "no-token"}:$requestName"
        if (observationKey == lastObservedAnimationRequestKey) {
            return
        }
        lastObservedAnimationRequestKey = observationKey
        val rejectReason =
            when {
                matched && requestToken != null -> "matched"
                matched -> "missing_token"
                requestName != animationName && requestName != clipTag -> "request_does_not_match_clip"
                else -> "unknown"
            }
        val message =
            "[GraphAnimationRequestObserve] side={} entity={} gameTick={} graph={} clip={} animation={} clipTag={} request={} token={} matched={} reason={} upperBodyWeight={} nodeWeight={} instanceWeight={} active={} state={} payload={} thread={}"
        val args =
            arrayOf<Any?>(
                graphSide(context),
                graphEntityId(context),
                graphGameTick(context),
                graphInstance.definition.id,
                definition.id,
                describeDiagnosticValue(animationName),
                describeDiagnosticValue(clipTag),
                requestName,
                requestToken ?: "null",
                matched,
                rejectReason,
                describeDiagnosticValue(context.getGraphParameter("spark.attack.upper_body_weight")),
                weight,
                instance.currentWeight,
                isActive,
                instance.state,
                describeDiagnosticValue(context.getGraphParameter("spark.ability.animation.payload")),
                Thread.currentThread().name,
            )
        when {
            shouldVisibleLog -> logger.info(message, *args)
            else -> logger.debug(message, *args)
        }
    }

    private fun diagnosticFloat(
        context: GraphContext,
        key: String,
    ): Float {
        val value = context.getGraphParameter(key)
        val result = (value as? Number)?.toFloat() ?: (value as? String)?.toFloatOrNull()
        return result?.takeIf { it.isFinite() } ?: 0f
    }

    /**
     * Only ONCE instances that move from WORK to EXIT during this update count as finished. A
     * synthetic completion notify is then emitted once per token. This needs a handled token, a
     * request name, a completion notify name in the payload, the server side and an entity source.
     */
    private fun emitAnimationRequestCompletionIfNeeded(
        graphContext: GraphContext?,
        instance: AnimationPlaybackInstance,
        stateBeforeAdvance: AnimationPlaybackState,
        timeBeforeAdvance: Float,
        timeAfterAdvance: Float,
    ) {
        if (graphContext == null || instance.effectiveLoop != AnimationLoop.ONCE) {
            return
        }

        if (stateBeforeAdvance == AnimationPlaybackState.WORK && instance.state == AnimationPlaybackState.EXIT) {
            completedOneShotPlayback = true
            if (AnimationFlowTrace.enabled() && logger.isDebugEnabled) {
                logger.debug(
                    "[AnimFlow:ClipComplete] side={} entity={} gameTick={} graph={} clip={} animation={} stateBefore={} stateAfter={} timeBefore={} timeAfter={} maxLength={} token={} elapsed={}",
                    graphSide(graphContext), graphEntityId(graphContext), graphGameTick(graphContext),
                    graphInstance.definition.id, definition.id, animationName,
                    stateBeforeAdvance, instance.state,
                    formatTraceFloat(timeBeforeAdvance), formatTraceFloat(timeAfterAdvance),
                    formatTraceFloat(instance.maxLength),
                    lastHandledAnimationRequestToken ?: "",
                    formatTraceFloat(playbackElapsed)
                )
            }
            val token = lastHandledAnimationRequestToken ?: return
            if (token == lastCompletedAnimationRequestToken) {
                return
            }
            // The token is marked completed before the name and side checks. A finished request
            // without a notify name is therefore still held from restarting.
            lastCompletedAnimationRequestToken = token

            val requestName = activeAnimationRequestName
                ?: diagnosticAnimationRequestName
                ?: return
            val payload = requestPayloadEntries(activeAnimationRequestPayload)
            val notifyName = completionNotifyName(payload) ?: return
            val level = graphContext.animatable.animLevel ?: return
            if (level.isClientSide) {
                return
            }
            val source = graphContext.animatable.animatable as? Entity ?: return

            val notifyKey = AnimationNotifyEventNames.notifyKey(notifyName)
            val collectedGameTime = level.gameTime
            // An empty payload is sent as an empty map. filterValues drops triggerWeight when the
            // instance weight is NaN or infinite.
            val customPayload = payload.takeIf { it.isNotEmpty() } ?: emptyMap()
            val triggerWeight = instance.currentWeight.takeIf { weightValue ->
                weightValue.isFinite()
            }
            val emittedPayload =
                mapOf(
                    "notifyName" to notifyName,
                    "notifyKey" to notifyKey,
                    "notifyInstanceId" to "completion:$token",
                    "notifyType" to "SyntheticAnimationRequestCompletion",
                    "phase" to AnimationNotifyPhase.POINT.id,
                    "gameTime" to collectedGameTime,
                    "collectedGameTime" to collectedGameTime,
                    "animationId" to instance.animIndex.toString(),
                    "timeSeconds" to timeAfterAdvance.coerceAtMost(instance.maxLength),
                    "sampleTime" to timeAfterAdvance.coerceAtMost(instance.maxLength),
                    "authoredNotifyTime" to instance.maxLength,
                    "normalizedTime" to 1.0f,
                    "requestName" to requestName,
                    "requestToken" to token,
                    "requestPayload" to customPayload,
                    "customPayload" to customPayload,
                    "notifySource" to AnimationNotifyDispatchSource.QUEUED_CLIP.id,
                    "sampleSource" to definition.id,
                    "triggerWeight" to triggerWeight,
                    "completionReason" to "clip_finished",
                ).filterValues { it != null }
            val dispatchEvent =
                AnimationNotifyDispatchEvent(
                    entityOverride = source,
                    notifyName = notifyName,
                    notifyKey = notifyKey,
                    notifyInstanceId = "completion:$token",
                    notifyType = "SyntheticAnimationRequestCompletion",
                    phase = AnimationNotifyPhase.POINT,
                    gameTime = collectedGameTime,
                    payload = emittedPayload,
                )
            // The notify is recorded on the controller first, then dispatched on the event bus
            // with the same payload and game time.
            graphContext.animController.recordNotifyTriggered(notifyName, dispatchEvent.payload, collectedGameTime)
            AnimationNotifyEventBus.dispatch(dispatchEvent)

            if (DbeRuntimeDiagnostics.animationRequestTraceEnabled() && logger.isDebugEnabled) {
                logger.debug(
                    "[GraphAnimationRequestComplete] side={} entity={} gameTick={} graph={} clip={} animation={} request={} token={} notify={} key={} beforeTime={} afterTime={} maxLength={} payload={}",
                    graphSide(graphContext),
                    graphEntityId(graphContext),
                    graphGameTick(graphContext),
                    graphInstance.definition.id,
                    definition.id,
                    animationName,
                    requestName,
                    token,
                    notifyName,
                    notifyKey,
                    timeBeforeAdvance,
                    timeAfterAdvance,
                    instance.maxLength,
                    describeDiagnosticValue(customPayload),
                )
            }
        }
    }

    /**
     * The first non-blank value among the completion, finished and plain notify-name keys, in that
     * order.
     */
    private fun completionNotifyName(payload: Map<String, Any?>): String? =
        firstPayloadString(
            payload,
            "completionNotifyName",
            "completion_notify_name",
            "finishedNotifyName",
            "finished_notify_name",
            "notifyName",
            "notify_name",
        )

    private fun firstPayloadString(payload: Map<String, Any?>, vararg keys: String): String? {
        for (key in keys) {
            payload[key]?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        return null
    }

    /**
     * Map payloads keep their order with their keys turned into strings. JsonObject payloads are
     * unpacked. Any other type gives an empty map, so no completion notify name can be found.
     */
    private fun requestPayloadEntries(value: Any?): Map<String, Any?> =
        when (value) {
            is Map<*, *> -> value.entries.associateTo(linkedMapOf()) { (key, rawValue) ->
                key.toString() to normalizePayloadValue(rawValue)
            }

            is JsonObject -> value.entrySet().associateTo(linkedMapOf()) { (key, rawValue) ->
                key to normalizeJsonPayloadValue(rawValue)
            }

            else -> emptyMap()
        }

    /**
     * JSON null becomes null, and primitives become a Boolean, Number or String. Arrays and
     * objects become their JSON text.
     */
    private fun normalizeJsonPayloadValue(value: JsonElement?): Any? =
        when {
            value == null || value.isJsonNull -> null
            value.isJsonPrimitive -> {
                val primitive = value.asJsonPrimitive
                when {
                    primitive.isBoolean -> primitive.asBoolean
                    primitive.isNumber -> primitive.asNumber
                    primitive.isString -> primitive.asString
                    else -> primitive.toString()
                }
            }

            else -> value.toString()
        }

    /**
     * Plain scalars pass through and JSON elements are unpacked. Everything else becomes its
     * toString() text.
     */
    private fun normalizePayloadValue(value: Any?): Any? =
        when (value) {
            null -> null
            is String, is Number, is Boolean -> value
            is JsonElement -> normalizeJsonPayloadValue(value)
            else -> value.toString()
        }

    private fun requestToken(value: Any?): String? = value?.toString()?.trim()?.takeIf { it.isNotEmpty() }

    private fun shouldLogAttackClipDiagnostics(
        rawAnimationNameCanonical: String?,
        rawAnimationNameLegacy: String?,
    ): Boolean {
        return listOfNotNull(
            definition.id,
            rawAnimationNameCanonical,
            rawAnimationNameLegacy,
            animationName,
            clipTag,
        ).any { value ->
            value.contains("attack", ignoreCase = true)
        }
    }

    private fun shouldLogAnimationRequestObservation(requestName: String): Boolean {
        if (requestName.equals("attack", ignoreCase = true)) {
            return true
        }
        return listOfNotNull(
            definition.id,
            animationName,
            clipTag,
        ).any { value ->
            value.contains("attack", ignoreCase = true)
        }
    }

    /**
     * Limited to one fixed graph id, and within it to nodes, clips or requests whose names mention
     * attack or combo.
     */
    private fun shouldLogComboTrace(requestName: String?): Boolean {
        val graphId = graphInstance.definition.id.toString()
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

    /**
     * Builds a per-index summary for indices 1–5, reading "<index>.weight<n>" parameters. The
     * index chosen by targetIndex, clamped to 1..5, shows only its first weight, and the others
     * show five. For example, with target 2, entry 2 is "2:[1:…]".
     */
    private fun comboWeightsSummary(context: GraphContext): String {
        return (1..5).joinToString(prefix = "[", postfix = "]") { index ->
            val sourceIndex = UpdateNodeSupport.coerceInt(
                getParameter("targetIndex", context)
                    ?: getParameter("target_index", context)
            ).coerceIn(1, 5)
            "$index:" + (1..(if (index == sourceIndex) 1 else 5)).joinToString(prefix = "[", postfix = "]", limit = 5) { weight ->
                "$weight:" + formatTraceFloat(getFloatParameter("$index.weight$weight", 0f, context))
            }
        }
    }

    /**
     * Text longer than 512 characters is cut to its first 512 characters and tagged with the full
     * length.
     */
    private fun describeDiagnosticValue(value: Any?): String {
        val text = value?.toString() ?: "null"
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
        return (context.animatable.animatable as? Entity)?.id ?: -1
    }

    private fun graphGameTick(context: GraphContext): Long {
        return context.animatable.animLevel?.gameTime ?: Long.MIN_VALUE
    }

    /**
     * Builds the detail text attached to the stall diagnostics. Values that were not supplied are
     * shown as "-".
     */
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

    /**
     * Locale.ROOT keeps the decimal separator a dot regardless of the default locale.
     */
    private fun formatTraceFloat(value: Float): String = String.format(Locale.ROOT, "%.4f", value)

    /**
     * How far a fixed sample moves from [previousTime] to [targetTime]. A looping clip takes the
     * shorter way round its end, so 1.9 to 0.1 in a 2 s loop moves 0.2.
     */
    private fun computeExplicitSampleMoveDelta(
        previousTime: Float,
        targetTime: Float,
        duration: Float,
        loopEnabled: AnimationLoop
    ): Float {
        val delta = targetTime - previousTime
        // Non-looping or zero-length clips return the raw difference. In a 2.0 s loop, going from
        // 0.1 to 1.9 gives 1.8, which is more than 1.0, so the result is -0.2.
        if (loopEnabled != AnimationLoop.TRUE || !(duration > 1.0e-6f)) return delta
        return when {
            delta > duration / 2f -> delta - duration
            delta < -duration / 2f -> delta + duration
            else -> delta
        }
    }

    /** A start made for an external request ([requestToken] set) uses the request's transition mode. */
    private fun resolveClipStartTransitionMode(
        requestToken: String?,
        transitionMode: AnimationPlaybackInstance.TransitionMode,
        requestTransitionMode: AnimationPlaybackInstance.TransitionMode
    ): AnimationPlaybackInstance.TransitionMode =
        if (requestToken.isNullOrBlank()) transitionMode else requestTransitionMode

    /** Who runs this clip, for trace lines: the entity id, the graph path and, when known, the graph frame. */
    private fun traceRuntimeIdentity(context: GraphContext, updateContext: UpdateContext? = null): String {
        val entityId = (context.animatable.animatable as? Entity)?.id ?: -1
        // A negative or missing graph frame is left out of the identity text.
        val frame = updateContext?.graphLifecycleFrame?.takeIf { it >= 0L }
        return "entity=$entityId graph=${context.runtimeGraphPath}" + (frame?.let { " frame=$it" } ?: "")
    }

    /**
     * 重置根运动增量采样状态。
     */
    fun resetRootMotionState() {
        // Makes the next root-motion evaluation measure from its resolved previous time, as a
        // first measurement, and allows the missing-root-bone warning again.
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
        // The value is lower-cased and hyphens become underscores, so "Cross-Fade" becomes
        // cross_fade. Unknown text logs a warning and keeps the default, and because refreshes
        // call this on every update, that warning repeats.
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
        val raw = getStringParameter("playback_mode", "", context).ifBlank {
            getStringParameter("playbackMode", "", context)
        }.trim().lowercase(Locale.ROOT).replace('-', '_')
        if (raw.isBlank()) {
            // When no playback mode text is set, the loop parameter decides, with a default that
            // matches the fallback.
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

    /**
     * LOOP maps to looping playback and every other mode to playing once.
     */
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
        // Returns on the first name that gives a finite value. Negative values are clamped to 0.
        for (name in names) {
            val v = getFloatParameter(name, Float.NaN, context)
            if (v.isFinite()) return v.coerceAtLeast(0f)
        }

        val fallback = default
        return fallback.coerceAtLeast(0f)
    }

    /**
     * 读取强制惯性打断参数。
     *
     * 取第一个存在的参数值；无法识别的类型返回默认值。
     */
    private fun resolveInertialInterruptEnabled(context: GraphContext, default: Boolean): Boolean {
        // The first parameter that is present decides, even when its type is not recognized, in
        // which case the default is returned. Numbers are true when non-zero, and strings accept
        // true, 1, yes, on and 是.
        INERTIAL_INTERRUPT_PARAM_NAMES.forEach { name ->
            val value = getParameter(name, context) ?: return@forEach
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

    /**
     * An explicit frame wins, then fixedSampleTime, then fixedSamplePhase. For example, frame 45
     * at 30 fps is 1.5 s, which wraps to 0.3 in a 1.2 s clip. Phase 0.5 of 2.0 s is 1.0, but phase
     * 1.0 wraps to 0. Null means no fixed sampling.
     */
    private fun resolveFixedSampleTime(instance: AnimationPlaybackInstance, context: GraphContext): Float? {
        if (useExplicitFrame) {
            val frame = explicitFrame.coerceAtLeast(0)
            val rate = explicitFrameRate
            val sampleTime = normalizeFixedSampleTime(frame / rate, instance.maxLength)
            recordResolvedFixedSample(sampleTime, instance.maxLength)
            return sampleTime
        }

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
        if (!phase.isFinite()) {
            lastFixedSampleTime = null
            lastFixedSamplePhase = null
            return null
        }

        val clampedPhase = phase.coerceIn(0f, 1f)
        val sampleTime = normalizeFixedSampleTime(clampedPhase * instance.maxLength, instance.maxLength)
        lastFixedSampleTime = sampleTime
        lastFixedSamplePhase = clampedPhase
        return sampleTime
    }

    private fun refreshExplicitFrameParameters(context: GraphContext) {
        // Any of the four flag spellings enables explicit frames.
        useExplicitFrame = getBoolParameter("useExplicitFrame", false, context)
            || getBoolParameter("use_explicit_frame", false, context)
            || getBoolParameter("bUseExplicitFrame", false, context)
            || getBoolParameter("b_use_explicit_frame", false, context)
        // explicit_frame wins over explicitFrame, which defaults to the previous frame. Negative
        // frames become 0.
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
            // The first rate that is finite and greater than 1e-6 is used. Otherwise the previous
            // rate is kept, so a rate of 0 never reaches the division.
            if (value.isFinite() && value > 1.0e-6f) return value
        }
        return default
    }

    /**
     * 已初始化时返回上一次的动画时间；否则按 fixedSampleReinitializationBehavior 取采样时间或起始位置。
     */
    private fun resolveFixedSamplePreviousTimeForTick(instance: AnimationPlaybackInstance, sampleTime: Float): Float {
        // With EXPLICIT_TIME the first advancing tick moves 0. With START_POSITION it moves from
        // the start position: start 0 and target 0.8 moves 0.8.
        return if (hasInitializedTime) {
            prevAnimTime
        } else {
            when (fixedSampleReinitializationBehavior) {
                FixedSampleReinitializationBehavior.EXPLICIT_TIME -> sampleTime
                FixedSampleReinitializationBehavior.START_POSITION -> {
                    normalizeFixedSampleTime(fixedSampleStartPosition, instance.maxLength)
                }
            }
        }
    }

    private fun resolveFixedSampleReinitializationBehavior(
        context: GraphContext,
        defaultValue: FixedSampleReinitializationBehavior
    ): FixedSampleReinitializationBehavior {
        val rawValue = firstNonBlankStringParameter(
            context,
            "reinitializationBehavior",
            "reinitialization_behavior",
            "fixedSampleReinitializationBehavior",
            "fixed_sample_reinitialization_behavior"
        ) ?: return defaultValue

        // Accepts explicit or start spellings after lower-casing and turning hyphens into
        // underscores. Unknown text warns and keeps the default.
        return when (rawValue.trim().lowercase(Locale.ROOT).replace('-', '_')) {
            "explicit", "explicittime", "explicit_time" -> FixedSampleReinitializationBehavior.EXPLICIT_TIME
            "start", "start_position", "startposition" -> FixedSampleReinitializationBehavior.START_POSITION
            else -> {
                logger.warn(
                    "ClipNode ${definition.id}: unknown fixed sample reinitialization behavior '$rawValue', using $defaultValue"
                )
                defaultValue
            }
        }
    }

    private fun resolveFixedSampleStartPosition(context: GraphContext, defaultValue: Float): Float {
        // startPosition is read first, then start_position, then the current value.
        return getFloatParameter("startPosition", Float.NaN, context)
            .takeIf { it.isFinite() }
            ?: getFloatParameter("start_position", Float.NaN, context)
                .takeIf { it.isFinite() }
            ?: defaultValue
    }

    private fun recordResolvedFixedSample(sampleTime: Float, maxLength: Float) {
        lastFixedSampleTime = sampleTime
        // The phase is the sample time divided by the length, for example 0.5 of 2.0 is 0.25. It
        // stays null when the length is not positive.
        lastFixedSamplePhase = maxLength
            .takeIf { it.isFinite() && it > 1.0E-6f }
            ?.let { (sampleTime / it).coerceIn(0f, 1f) }
    }

    private fun normalizeFixedSampleTime(time: Float, maxLength: Float): Float {
        // NaN, infinite times and zero lengths give 0. A positive modulo wraps the rest, so -0.5
        // in a 2.0 s clip gives 1.5.
        if (!time.isFinite()) return 0f
        if (!maxLength.isFinite() || maxLength <= 1.0E-6f) return 0f
        val wrapped = time % maxLength
        return (if (wrapped < 0f) wrapped + maxLength else wrapped).coerceIn(0f, maxLength)
    }

    private fun sampleRootBoneAt(
        instance: AnimationPlaybackInstance,
        rootBoneName: String,
        time: Float,
        modelOrigin: ModelOrigin?
    ): AnimationPlaybackKeyData? {
        val originAnim = instance.origin
        // A clip without the root bone yields null, and therefore zero root motion. The warning is
        // logged only once until the next reset.
        if (originAnim.bones[rootBoneName] == null) {
            if (!hasWarnedMissingRootBone) {
                logger.warn(
                    "ClipNode ${definition.id}: RootMotion 采样失败 - 动画 '{}' 中不存在 root 骨骼 '{}'，RootMotion 将静默失效",
                    animationName,
                    rootBoneName
                )
                hasWarnedMissingRootBone = true
            }
            return null
        }
        return RootMotionSampling.sampleRootMotionTransform(instance, rootBoneName, time, modelOrigin)
    }

    private fun resolveRootMotionPreviousTime(instance: AnimationPlaybackInstance, currentTime: Float): Float {
        // Hands the instance's last asset tick range to the file-level resolver. prevAnimTime is
        // the fallback.
        return resolveRootMotionPreviousTimeFromAssetRange(
            instance.assetTickRange,
            currentTime,
            instance.maxLength,
            instance.effectiveLoop,
            prevAnimTime
        )
    }

    private fun isLoopSeam(prevTime: Float, currentTime: Float): Boolean {
        // Time fell by more than 0.0001, as in 1.9 → 0.1. A backwards seek also counts as a seam.
        return currentTime - prevTime < -0.0001f
    }

    private fun computeDeltaRotation(prevRot: Vec3, currentRot: Vec3): Quaternionf {
        // Minecraft Vec3(x=pitch, y=yaw, z=roll) → JOML rotateZYX(angleZ=roll, angleY=yaw, angleX=pitch)
        val prevQuat = Quaternionf().rotateZYX(
            prevRot.z.toFloat(),  // angleZ (roll)
            prevRot.y.toFloat(),  // angleY (yaw)
            prevRot.x.toFloat(),  // angleX (pitch)
        )
        val currentQuat = Quaternionf().rotateZYX(
            currentRot.z.toFloat(),
            currentRot.y.toFloat(),
            currentRot.x.toFloat(),
        )
        // delta = current * prev^-1
        return Quaternionf(prevQuat).invert().premul(currentQuat)
    }

    /**
     * Detaches the callback and sync registration before dropping the instance, so the dropped
     * instance no longer affects this node or its sync group.
     */
    override fun onDestroy() {
        animInstance?.let { instance ->
            instance.onRefresh = null
            instance.holder.animController.unregisterExternalSyncGroupInstance(instance)
        }
        animInstance = null
    }

    /**
     * 从 AnimationInstance 采样动画 pose
     *
     * 将内部 Vec3 格式转换为统一的 AnimationPlaybackKeyData 格式。
     */
    private fun samplePoseFromAnimationInstance(instance: AnimationPlaybackInstance, context: GraphContext): PoseData {
        // Samples every animated bone of the clip at the instance's typed time. A bone without
        // position or rotation keys gets zero, and one without scale keys gets unit scale. The
        // weight, time and animation name are attached as metadata.
        val originAnim = instance.origin
        val time = instance.typedTime
        val weight = instance.currentWeight
        traceClipPoseSampleStart(context, instance, time, weight, originAnim.bones.size)

        val boneTransforms = HashMap<String, AnimationPlaybackKeyData>(originAnim.bones.size)

        for ((boneName, boneAnim) in originAnim.bones) {
            val pos = if (boneAnim.position.isNotEmpty()) {
                val v = boneAnim.getAnimPosAt(time, instance)
                Vec3(v.x.toDouble(), v.y.toDouble(), v.z.toDouble())
            } else Vec3.ZERO

            val rot = if (boneAnim.rotation.isNotEmpty()) {
                val v = boneAnim.getAnimRotAt(time, instance)
                Vec3(v.x.toDouble(), v.y.toDouble(), v.z.toDouble())
            } else Vec3.ZERO

            val scale = if (boneAnim.scale.isNotEmpty()) {
                val v = boneAnim.getAnimScaleAt(time, instance)
                Vec3(v.x.toDouble(), v.y.toDouble(), v.z.toDouble())
            } else DEFAULT_SAMPLE_SCALE

            boneTransforms[boneName] = AnimationPlaybackKeyData(pos, rot, scale)
        }

        return PoseData(
            boneTransforms = boneTransforms,
            metadata = mapOf(
                "weight" to weight,
                "time" to time,
                "animationName" to animationName
            )
        )
    }

    private fun traceClipPoseSampleStart(
        context: GraphContext,
        instance: AnimationPlaybackInstance,
        sampleTime: Float,
        sampleWeight: Float,
        boneCount: Int
    ) {
        // Logged at info level only when player-input tracing is on, and only for sprint or run
        // clips.
        if (!DbeRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return

        val relevant = animationName.contains("sprint", ignoreCase = true) ||
            animationName.contains("run", ignoreCase = true) ||
            clipTag?.contains("sprint", ignoreCase = true) == true
        if (!relevant) return

        val signature = listOf(
            animationName,
            clipTag.orEmpty(),
            instance.state.toString(),
            formatTraceFloat(sampleTime),
            formatTraceFloat(sampleWeight),
            syncGroupName ?: "-",
            instance.syncGroupName ?: "-",
            context.graphDefinition.id.toString()
        ).joinToString("|")
        if (signature == lastClipPoseSampleTraceSignature) return
        lastClipPoseSampleTraceSignature = signature

        logger.info(
            "[ClipPoseSampleTrace] side={} entity={} tick={} node={} graph={} animation={} tag={} sampleTime={} max={} rawTime={} state={} weight={} currentWeight={} bones={} syncGroup={} syncMethod={} syncRole={} instanceGroup={} instanceRole={} fixedSample={} thread={}",
            graphSide(context),
            graphEntityId(context),
            graphGameTick(context),
            definition.id,
            context.graphDefinition.id,
            animationName,
            clipTag ?: "-",
            formatTraceFloat(sampleTime),
            formatTraceFloat(instance.maxLength),
            formatTraceFloat(instance.time),
            instance.state,
            formatTraceFloat(sampleWeight),
            formatTraceFloat(instance.currentWeight),
            boneCount,
            syncGroupName ?: "-",
            syncMethod,
            syncRole,
            instance.syncGroupName ?: "-",
            instance.syncRole,
            fixedSampleActive,
            Thread.currentThread().name
        )
    }

    /**
     * At most one instance: the current playback instance, if it exists.
     */
    override fun getAnimationInstancesForRootMotion(): Collection<AnimationPlaybackInstance> {
        return animInstance?.let { listOf(it) } ?: emptyList()
    }

    /**
     * Without an instance, only the name, the source model and NOT_INITIALIZED are reported.
     */
    override fun getDebugCustomData(): Map<String, Any?> {
        val instance = animInstance
        if (instance == null) {
            return mapOf(
                "animationName" to animationName,
                "sourceModelIndex" to sourceModelIndex?.toString(),
                "state" to "NOT_INITIALIZED"
            )
        }
        return mapOf(
            "animationName" to animationName,
            "sourceModelIndex" to sourceModelIndex?.toString(),
            "currentTime" to instance.time,
            "maxLength" to instance.maxLength,
            "timeRemaining" to (instance.maxLength - instance.time).coerceAtLeast(0f),
            "playSpeed" to playSpeed,
            "transitionMode" to transitionMode.name,
            "requestTransitionMode" to requestTransitionMode.name,
            "inTransitionTime" to inTransitionTime,
            "outTransitionTime" to outTransitionTime,
            "inertialInterrupt" to inertialInterruptEnabled,
            "fixedSampleTime" to lastFixedSampleTime,
            "fixedSamplePhase" to lastFixedSamplePhase,
            "useExplicitFrame" to useExplicitFrame,
            "explicitFrame" to explicitFrame,
            "explicitFrameRate" to explicitFrameRate,
            "teleportToExplicitTime" to teleportToExplicitTime,
            "reinitializationBehavior" to fixedSampleReinitializationBehavior.name,
            "startPosition" to fixedSampleStartPosition,
            "fixedSampleActive" to fixedSampleActive,
            "fixedSampleAdvancesTime" to fixedSampleAdvancesTime,
            "rootMotionBoneName" to lastRootMotionBoneName,
            "rootMotionPoseContainsRoot" to lastRootMotionPoseContainsRoot,
            "rootMotionPreviousTime" to lastRootMotionPreviousTime,
            "rootMotionStartPosition" to lastRootMotionStartPosition,
            "rootMotionEndPosition" to lastRootMotionEndPosition,
            "rootMotionDelta" to lastRootMotionDelta,
            "state" to instance.state.name,
            "loop" to instance.effectiveLoop.name,
            "playbackMode" to playbackMode.name,
            "syncGroupName" to syncGroupName,
            "syncMethod" to syncMethod.name,
            "syncRole" to syncRole.name
        )
    }

    /**
     * 保存 ClipNode 的动画播放状态（时间等）
     */
    override fun saveDebugState(): Any? {
        // Saves the instance time and the root-motion baseline. Nothing is saved without an
        // instance.
        val instance = animInstance ?: return null
        return mapOf(
            "time" to instance.time,
            "state" to instance.state,
            "prevAnimTime" to prevAnimTime,
            "hasInitializedTime" to hasInitializedTime,
        )
    }

    /**
     * 恢复 ClipNode 的动画播放状态
     */
    override fun restoreDebugState(state: Any?) {
        // Only the time, prevAnimTime and hasInitializedTime are restored. The playback state is
        // saved but not applied, and nothing happens without an instance.
        val stateMap = state as? Map<*, *> ?: return
        val instance = animInstance ?: return

        (stateMap["time"] as? Number)?.let { instance.time = it.toFloat() }
        (stateMap["prevAnimTime"] as? Number)?.let { prevAnimTime = it.toFloat() }
        (stateMap["hasInitializedTime"] as? Boolean)?.let { hasInitializedTime = it }
    }

    // Formats one combo attack weight as "index=weight".
    private fun comboWeightsSummary(context: GraphContext, index: Int): String {
        val weError = diagnosticFloat(context, "spark.combo.attack${index}_weight")
        return "$index=${formatTraceFloat(weError)}"
    }

    companion object {
        private const val EXTERNAL_SAMPLE_TIME_EPSILON = 1e-6

        /** Scale of a bone whose clip has no scale keys. */
        private val DEFAULT_SAMPLE_SCALE = Vec3(1.0, 1.0, 1.0)

        /**
         * One logger shared by every node of this class.
         */
        private val logger: Logger = LoggerFactory.getLogger(ClipNode::class.java)

        // 通过系统属性开启退出时间追踪日志
        private val TRACE_EXIT_TIME: Boolean =
            java.lang.Boolean.getBoolean("spark.anim_exit_time.trace") ||
                java.lang.Boolean.getBoolean("dbe.anim_exit_time.trace")

        private const val ANIMATION_REQUEST_ID = "spark.ability.animation.request_id"

        private const val ANIMATION_REQUEST_NAME = "spark.ability.animation.request_name"

        private const val ANIMATION_REQUEST_NONCE = "spark.ability.animation.request_nonce"

        private const val ANIMATION_REQUEST_PAYLOAD = "spark.ability.animation.payload"

        private const val ATTACK_UPPER_BODY_WEIGHT = "spark.attack.upper_body_weight"

        private const val CURRENT_CLIP_ACTIVE = "clip.current.active"

        private const val CURRENT_CLIP_TAG = "clip.current.tag"

        private const val CURRENT_CLIP_NAME = "clip.current.name"

        private const val CURRENT_CLIP_TIME = "clip.current.time"

        private const val CURRENT_CLIP_TIME_REMAINING = "clip.current.timeRemaining"

        private const val CURRENT_CLIP_PROGRESS = "clip.current.progress"

        private const val CURRENT_CLIP_PLAY_RATE = "clip.current.playRate"

        private const val CLIP_PARAMETER_PREFIX = "clip."

        private const val CLIP_ACTIVE_SUFFIX = ".active"

        private const val CLIP_NAME_SUFFIX = ".name"

        private const val CLIP_TIME_SUFFIX = ".time"

        private const val CLIP_TIME_REMAINING_SUFFIX = ".timeRemaining"

        private const val CLIP_PLAY_RATE_SUFFIX = ".playRate"

        private const val CLIP_PROGRESS_SUFFIX = ".progress"

        private const val CLIP_SERIAL_SUFFIX = ".serial"

        private const val COMBO_NOTIFY_SNAPSHOT_LOG_MAX = 80

        private const val NOTIFY_ACTIVE_WEIGHT_EPSILON = 0.0001f

        /**
         * The default in and out transition time, in seconds, before parameters override it.
         */
        private const val DEFAULT_TRANSITION_TIME = 0.15f

        private const val WUKONG_GRAPH_ID = "dbe_npc:animation_graphs/wukong"

        private val INERTIAL_INTERRUPT_PARAM_NAMES: List<String> = listOf(
            "inertialInterrupt",
            "inertial_interrupt",
            "enableInertialInterrupt",
            "enable_inertial_interrupt",
        )

        /**
         * The type id under which the graph registers this node.
         */
        const val NODE_TYPE = "sparkcore:clip"

        /**
         * A single required input port "clip" of any type, and a single required pose output port
         * "output".
         */
        val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition(
                name = "clip",
                dataType = GraphDataType.ANY,
                required = true
            )
        )

        val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition(
                name = "output",
                dataType = GraphDataType.POSE,
                required = true
            )
        )

        /**
         * Editor metadata: the node is a SOURCE, with a description text for each parameter name.
         */
        val METADATA: Map<String, Any> = mapOf(
            "type" to GraphNodeType.SOURCE,
            "description" to "\u64ad\u653e\u5355\u4e2a\u52a8\u753b\u7247\u6bb5",
            "parameters" to mapOf(
                "animationName" to "\u52a8\u753b\u540d\u79f0(\u5fc5\u586b)",
                "sourceModelPath" to "\u52a8\u753b\u6765\u6e90\u6a21\u578b\u8def\u5f84(\u53ef\u9009\uff0c\u5982 minecraft:steve)",
                "sourceModelIndex" to "\u52a8\u753b\u6765\u6e90\u6a21\u578b\u7d22\u5f15(\u53ef\u9009\uff0c\u5982 [entity]minecraft:steve)",
                "sourceModelType" to "\u914d\u5408 sourceModelPath \u4f7f\u7528\u7684\u6a21\u578b\u7c7b\u578b(\u9ed8\u8ba4\u5f53\u524d\u6a21\u578b\u7c7b\u578b\u6216 entity)",
                "playSpeed" to "\u64ad\u653e\u901f\u5ea6(\u9ed8\u8ba41.0)",
                "loop" to "\u662f\u5426\u5faa\u73af(\u9ed8\u8ba4true)",
                "inTransitionTime" to "\u8fdb\u5165\u8fc7\u6e21\u65f6\u95f4(\u79d2)",
                "outTransitionTime" to "\u9000\u51fa\u8fc7\u6e21\u65f6\u95f4(\u79d2)",
                "inertialInterrupt" to "\u542f\u7528\u60ef\u6027\u6253\u65ad(\u9ed8\u8ba4false)",
                "transitionMode" to "\u666e\u901a\u64ad\u653e\u8fc7\u6e21\u6a21\u5f0f(STATIC/CROSS_FADE)",
                "requestTransitionMode" to "\u89e6\u53d1\u64ad\u653e\u8fc7\u6e21\u6a21\u5f0f(STATIC/CROSS_FADE)",
                "fixedSampleTime" to "\u56fa\u5b9a\u91c7\u6837\u65f6\u95f4(\u53ef\u9009)",
                "fixedSamplePhase" to "\u56fa\u5b9a\u91c7\u6837\u76f8\u4f4d(\u53ef\u9009)",
                "useExplicitFrame" to "\u662f\u5426\u6309\u5e27\u53f7\u56fa\u5b9a\u91c7\u6837(\u9ed8\u8ba4false)",
                "explicitFrame" to "\u56fa\u5b9a\u91c7\u6837\u5e27\u53f7",
                "explicitFrameRate" to "\u5e27\u53f7\u6362\u7b97\u91c7\u6837\u5e27\u7387(\u9ed8\u8ba430)",
                "teleportToExplicitTime" to "\u56fa\u5b9a\u91c7\u6837\u662f\u5426\u8df3\u8f6c\u5230\u663e\u5f0f\u65f6\u95f4(\u9ed8\u8ba4true)",
                "reinitializationBehavior" to "\u56fa\u5b9a\u91c7\u6837\u91cd\u521d\u59cb\u5316\u884c\u4e3a(ExplicitTime/StartPosition)",
                "startPosition" to "StartPosition \u91cd\u521d\u59cb\u5316\u8d77\u59cb\u65f6\u95f4",
                "loop" to "\u662f\u5426\u5faa\u73af(\u9ed8\u8ba4true)",
            ),
        )

        /** 单个阶段耗时达到该阈值（纳秒）时记录卡顿诊断 */
        private const val SLOW_STAGE_NANOS = 50_000_000L
    }
}

/**
 * The clip time root motion is measured from: the start of the instance's last asset tick when
 * that tick ended at [currentTime] (so a wrap or jump inside the tick is measured as the asset
 * moved), else [fallbackPreviousTime].
 */
private fun resolveRootMotionPreviousTimeFromAssetRange(
    range: AnimationPlaybackInstance.AssetTickRange?,
    currentTime: Float,
    maxLength: Float,
    loop: AnimationLoop,
    fallbackPreviousTime: Float
): Float {
    if (range == null || !range.isValid()) return fallbackPreviousTime
    // The range ends here when its end matches the current time, or, for a loop, when the two
    // differ by exactly one length. For example, in a 2.0 s loop a range ending at 2.0 counts for
    // a current time of 0.0, so its start time is used.
    val endsHere = kotlin.math.abs(range.currentTime - currentTime) <= 1.0e-4f ||
        (loop == AnimationLoop.TRUE && maxLength > 0f && kotlin.math.abs(kotlin.math.abs(range.currentTime - currentTime) - maxLength) <= 1.0e-4f)
    return if (endsHere) range.previousTime else fallbackPreviousTime
}
