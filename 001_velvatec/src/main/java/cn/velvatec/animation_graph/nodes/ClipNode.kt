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

    override val capabilities: Set<NodeCapability> = setOf(
        NodeCapability.UPDATE_STATEFUL,
    )

    // === 内部状态 ===
    private var animInstance: AnimationPlaybackInstance? = null
    private var missingAnimationNameWarned = false
    private var lastPose: PoseData? = null
    private var prevAnimTime = 0f
    private var hasInitializedTime = false
    private var hasWarnedMissingRootBone = false

    /**
     * Subclasses override these hooks to bind external playback; the defaults describe a plain
     * looping clip with no extra notifies.
     */
    internal open fun resolveExternalBinding(context: GraphContext): ClipExternalBinding? = null
    internal open fun playbackEnabled(): Boolean = true
    internal open fun createExternalNotifies(): List<AnimationNotify> = emptyList()
    internal open fun replacesOriginNotifies(): Boolean = false
    internal open fun loopsByDefault(): Boolean = true
    internal fun authoredPlaybackDelta(context: UpdateContext): Double {
        // While a fixed sample is active the clip never advances on its own, so the authored delta
        // is zero regardless of speed settings.
        if (fixedSampleActive) {
            return 0.0
        }
        val graphContext = context.graphContext
        // Without a graph context or controller the global speed factor falls back to 1.0, leaving
        // only the node and state machine rates.
        val globalSpeed = graphContext?.animController?.overallSpeed ?: 1.0f
        val stateMachineSpeed = resolveStateMachinePlayRate(context, graphContext)
        val delta = context.animationDeltaTime * playSpeed * globalSpeed * stateMachineSpeed
        // Non-finite or non-positive products collapse to 0.0, so a negative speed or NaN delta
        // never rewinds the clip. Example: dt 0.05 × playSpeed 2 × global 1 × state machine 0.5
        // gives 0.05.
        return delta.toDouble().takeIf(Double::isFinite)?.takeIf { it > 0.0 } ?: 0.0
    }
    protected fun currentPlaybackSequence(): Long = playbackSerial
    protected fun currentPlaybackRequestToken(): String =
        lastHandledAnimationRequestToken ?: diagnosticAnimationRequestToken.orEmpty()
    protected open fun fallbackPlaybackRequestToken(playbackSequence: Long): String? = null
    protected open fun controlsPlaybackSamplingExternally(): Boolean = false
    protected open fun decoratePlaybackData(data: ActiveAnimationData): ActiveAnimationData = data
    protected open fun resolveCameraPlaybackWeight(context: GraphContext?): Float = 1f
    protected open fun resolveClipInTransitionTime(context: GraphContext, defaultValue: Float): Float =
        resolveTransitionTimeParameter(context, defaultValue, "inTransitionTime", "in_transition_time", "enterTransitionTime", "enter_transition_time")
    protected open fun resolveClipOutTransitionTime(context: GraphContext, defaultValue: Float): Float =
        resolveTransitionTimeParameter(context, defaultValue, "outTransitionTime", "out_transition_time", "exitTransitionTime", "exit_transition_time")
    protected fun adoptPlaybackRequestToken(token: String): Boolean {
        val normalized = token.trim()
        // Blank or whitespace-only tokens are rejected here and leave the current token untouched,
        // unlike replacePlaybackRequestToken, which clears it.
        if (normalized.isEmpty()) return false
        replacePlaybackRequestToken(normalized)
        return true
    }
    protected fun replacePlaybackRequestToken(token: String?) {
        // A null or blank token clears both the handled and diagnostic tokens, so the two always
        // hold the same normalized value after this call.
        val normalized = token?.trim()?.takeIf(String::isNotEmpty)
        lastHandledAnimationRequestToken = normalized
        diagnosticAnimationRequestToken = normalized
    }
    protected fun synchronizeExternalPlaybackSpeed(value: Float) {
        // NaN, infinite and negative speeds are replaced by 1.0 rather than clamped to zero, so a
        // bad external value keeps normal playback instead of freezing it.
        val safeSpeed = if (value.isFinite() && value >= 0.0f) value else 1.0f
        playSpeed = safeSpeed
        // The speed is pushed to the live playback instance too, when one exists, so the change
        // takes effect without restarting the clip.
        animInstance?.setSpeed(safeSpeed)
    }

    /** 动画名称 */
    private var animationName: String = ""

    /** 可选的源模型追溯键 */
    private var sourceModelIndex: ModelIndex? = null

    /** 当前节点绑定的源模型来源 */
    private var sourceModelOrigin: ModelOrigin? = null

    /** 播放速度 */
    private var playSpeed = 1.0f
    /** 是否循环播放 */
    private var loopEnabled = true
    /**
     * Playback mode and loopEnabled are kept separately; both default to looping.
     */
    private var playbackMode = ClipPlaybackMode.LOOP
    private var syncGroupName: String? = null
    private var syncMethod = AnimationPlaybackInstance.SyncMethod.DO_NOT_SYNC
    private var syncRole = AnimationPlaybackInstance.SyncRole.CAN_BE_LEADER
    private var overridePositionAsLeader = false
    private var syncMarkerNameRemap: Map<String, String> = emptyMap()
    private var clipTag: String? = null
    private var stripRootMotionPoseYaw = false
    private var stripRootMotionPoseYawBone: String? = null
    private var fixedSampleActive = false
    /**
     * The last fixed sample time and phase are null until a fixed sample has been taken.
     */
    private var lastFixedSampleTime: Float? = null
    private var lastFixedSamplePhase: Float? = null
    private var useExplicitFrame = false
    private var explicitFrame = 0
    /**
     * Frame rate used to turn explicitFrame into a sample time; at 30, frame 45 maps to 1.5
     * seconds.
     */
    private var explicitFrameRate = 30f
    private var teleportToExplicitTime = true
    private var fixedSampleReinitializationBehavior = FixedSampleReinitializationBehavior.EXPLICIT_TIME
    private var fixedSampleStartPosition = 0f
    private var fixedSampleAdvancesTime = false
    private var transitionMode = AnimationPlaybackInstance.TransitionMode.CROSS_FADE
    private var requestTransitionMode = AnimationPlaybackInstance.TransitionMode.CROSS_FADE
    private var inTransitionTime = DEFAULT_TRANSITION_TIME
    private var outTransitionTime = DEFAULT_TRANSITION_TIME
    private var inertialInterruptEnabled = false
    private var lastHandledAnimationRequestToken: String? = null
    private var lastCompletedAnimationRequestToken: String? = null
    private var activeAnimationRequestName: String? = null
    private var activeAnimationRequestPayload: Any? = null
    private var lastObservedAnimationRequestKey: String? = null
    private var lastCurrentClipTraceKey: String? = null
    private var diagnosticAnimationRequestName: String? = null
    private var diagnosticAnimationRequestToken: String? = null
    private var diagnosticNotifySnapshotLogCount: Int = 0
    /**
     * Starts at Long.MIN_VALUE so the first root motion diagnostic tick never matches a stored
     * one.
     */
    private var lastRootMotionDiagnosticTick: Long = Long.MIN_VALUE
    private var pendingActionTriggerOutput: ActiveAnimationTriggerData? = null
    private var pendingExternalPlaybackRequestToken: String? = null
    private var lastRootMotionBoneName: String? = null
    private var lastRootMotionPoseContainsRoot: Boolean? = null
    private var lastRootMotionPreviousTime: Float? = null
    private var lastRootMotionStartPosition: Vec3? = null
    private var lastRootMotionEndPosition: Vec3? = null
    private var lastRootMotionDelta: Vec3? = null
    private var completedOneShotPlayback = false
    /**
     * Counter exposed through currentPlaybackSequence to tell one playback run from the next.
     */
    private var playbackSerial = 0L
    private var playbackElapsed = 0f
    private var playbackInterrupted = false

    /**
     * These signatures hold the last traced text per category so identical trace lines are not
     * logged again; empty means nothing traced yet.
     */
    private var lastClipLifecycleTraceSignature = ""

    private var lastClipBlendTraceSignature = ""

    private var lastClipOutputTraceSignature = ""

    private var lastClipNotifySnapshotTraceSignature = ""

    private var lastClipWeightDecisionTraceSignature = ""

    private var lastClipZeroLifecycleTraceSignature = ""

    private var lastClipTimeSyncTraceSignature = ""

    private var lastClipPoseSampleTraceSignature = ""

    companion object {
        /**
         * Tolerance below which two externally supplied sample times count as equal.
         */
        private const val EXTERNAL_SAMPLE_TIME_EPSILON = 1e-6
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
        /**
         * Per-clip parameters are built as prefix + clip identity + suffix, alongside the fixed
         * "clip.current.*" keys.
         */
        private const val CLIP_PARAMETER_PREFIX = "clip."
        private const val CLIP_ACTIVE_SUFFIX = ".active"
        private const val CLIP_NAME_SUFFIX = ".name"
        private const val CLIP_TIME_SUFFIX = ".time"
        private const val CLIP_TIME_REMAINING_SUFFIX = ".timeRemaining"
        private const val CLIP_PLAY_RATE_SUFFIX = ".playRate"
        private const val CLIP_PROGRESS_SUFFIX = ".progress"
        private const val CLIP_SERIAL_SUFFIX = ".serial"
        /**
         * Upper bound on how many notify snapshot log entries diagnosticNotifySnapshotLogCount
         * allows.
         */
        private const val COMBO_NOTIFY_SNAPSHOT_LOG_MAX = 80
        /**
         * Weights at or below this are treated as inactive when deciding whether notifies fire.
         */
        private const val NOTIFY_ACTIVE_WEIGHT_EPSILON = 0.0001f
        /**
         * Default in and out transition time in seconds.
         */
        private const val DEFAULT_TRANSITION_TIME = 0.15f
        private const val WUKONG_GRAPH_ID = "dbe_npc:animation_graphs/wukong"

        /**
         * All accepted spellings of the inertial interrupt switch, checked as alternatives.
         */
        private val INERTIAL_INTERRUPT_PARAM_NAMES: List<String> = listOf(
            "inertialInterrupt",
            "inertial_interrupt",
            "enableInertialInterrupt",
            "enable_inertial_interrupt",
        )

        const val NODE_TYPE = "sparkcore:clip"

        val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("trigger", GraphDataType.ANY, false),
        )

        val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("pose", GraphDataType.POSE, false),
        )

        /**
         * Parameter descriptions for the editor. The "loop" key appears twice; with mapOf the
         * later entry replaces the earlier, and both carry the same text.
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
    }

}
