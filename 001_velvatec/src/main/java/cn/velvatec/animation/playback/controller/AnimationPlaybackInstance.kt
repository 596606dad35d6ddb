/*
 * Tracks one clip's playback for an animatable holder: its local time, a weight lifecycle, notify
 * bookkeeping and root-motion modifiers. The lifecycle is a small state machine (idle, enter,
 * work, exit). It is driven by start, stop, enter and exit, and by physTick, which calls
 * stepWeight to fade the weight in over inTransitionTick and stepTime to advance time according to
 * the loop mode. Every lifecycle event and every state read passes through one lock. Each physTick
 * also records an AssetTickRange, whose wrap-aware move delta feeds the sync rate hint, and
 * publishes the instance to CameraPlaybackRegistry. tick runs separately: it clears the per-tick
 * notify results, lets each registered notify check itself (notifies report back through
 * recordNotifyTriggered and setNotifyStateActive), then updates the root-motion modifiers.
 */
package cn.velvatec.animation.playback.controller

import cn.velvatec.DbeCore
import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.asset.AnimationIndex
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.camera.CameraPlaybackRegistry
import cn.velvatec.animation.playback.data.AnimationPlaybackEvent
import cn.velvatec.animation.playback.notify.AnimationNotify
import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchContext
import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchEvent
import cn.velvatec.animation.playback.notify.AnimationNotifyNameRegistry
import cn.velvatec.animation.playback.notify.AnimationNotifyPhase
import cn.velvatec.animation.playback.notify.TypedAnimationNotifyFactory
import cn.velvatec.animation.playback.notify.TypedAnimationNotifyScriptCodec
import cn.velvatec.animation.root_motion.warp.KRootMotionModifier
import cn.velvatec.animation.root_motion.warp.RootMotionModifierState
import cn.velvatec.animation.root_motion.warp.RootMotionUpdateContext
import cn.velvatec.animation_graph.integration.AnimationNotifyContext
import java.util.Locale
import kotlin.math.abs
import kotlin.reflect.KClass
import net.minecraft.nbt.CompoundTag
import org.slf4j.Logger
import ru.nsk.kstatemachine.event.Event
import ru.nsk.kstatemachine.state.activeStates
import ru.nsk.kstatemachine.state.initialState
import ru.nsk.kstatemachine.state.onEntry
import ru.nsk.kstatemachine.state.state
import ru.nsk.kstatemachine.state.transition
import ru.nsk.kstatemachine.statemachine.StateMachine
import ru.nsk.kstatemachine.statemachine.createStdLibStateMachine
import ru.nsk.kstatemachine.statemachine.processEventBlocking
import ru.nsk.kstatemachine.statemachine.restartBlocking

/**
 * 单个动画播放实例，负责时间轴、过渡与通知派发。
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
class AnimationPlaybackInstance(
    val holder: AnimationAnimatable<*>,
    val animIndex: AnimationIndex,
) {
    companion object {
        private val LOGGER: Logger = DbeCore.logger("动画")
        /**
         * Weights at or above this count as full for hasBeenFullWeight, so a float result such as
         * 0.9995 still counts.
         */
        private const val FULL_WEIGHT_THRESHOLD = 0.999f
        /**
         * Read once from JVM system properties when the companion initializes; either property
         * name turns on the idle-enter trace in logIdleEnterIfNeeded.
         */
        private val TRACE_IDLE_ENTER: Boolean =
            java.lang.Boolean.getBoolean("spark.anim_idle_enter.trace") ||
                java.lang.Boolean.getBoolean("dbe.anim_idle_enter.trace")
        /**
         * Read the same way; either property name turns on the enter and exit logging in
         * logLifecycleTime.
         */
        private val TRACE_LIFECYCLE_TIME: Boolean =
            java.lang.Boolean.getBoolean("spark.anim_lifecycle_time.trace") ||
                java.lang.Boolean.getBoolean("dbe.anim_lifecycle_time.trace")
    }

    /**
     * 本实例对应的动画片段
     */
    val origin: AnimationClip = AnimationClipSet.getOrEmpty(animIndex.modelIndex).getAnimation(animIndex.name)
        ?: throw IllegalArgumentException("没有找到索引为 $animIndex 的动画")

    /** The clip's name within its model, as in [animIndex]. */
    val name: String get() = animIndex.name

    /**
     * When set, replaces the clip's own loop mode in effectiveLoop, which typedTime, stepTime and
     * the wrap handling of move deltas all read.
     */
    var loopOverride: AnimationLoop? = null

    /**
     * 附加数据
     */
    val tag: CompoundTag = CompoundTag()

    /**
     * 播放时间，单位秒
     */
    var time: Float = 0f
        set(value) {
            // The callback fires on every assignment, including those made by step, by the ONCE
            // clamp in stepTime and by refresh, so it can run twice in one physTick when a ONCE
            // clip is advanced and then clamped.
            field = value
            onTimeAssigned?.invoke(this, value)
        }

    /**
     * 时间流逝速度
     */
    var speed: Float = 1f

    /** The playback rate the instance runs at, as read by graph diagnostics; the same as [speed]. */
    val speedScale: Float get() = speed

    /** The weight the animation graph's node last gave this instance; nodes set it to 0 when they let go. */
    var graphPlaybackWeight: Float = 1f

    /**
     * 权重，通常应在 0 ~ 1 之间。
     */
    var weight: Float = 1f

    // 此权重由生命周期方法控制，是【播放时权重】
    var currentWeight: Float = 0f
        /**
         * Written by stepWeight, setGraphPlaybackWeight, applyNaturalExitWindowWeight and
         * forceReset; outside code only reads it.
         */
        internal set
    internal var cameraWeight: Float = 1f
    /**
     * Set to true once any weight reaching FULL_WEIGHT_THRESHOLD passes through
     * markFullWeightIfNeeded; only forceReset clears it.
     */
    var hasBeenFullWeight: Boolean = false
        internal set

    /**
     * 过渡时间，单位秒
     */
    var inTransitionTime: Float = 0.15f
    /**
     * Read by applyNaturalExitWindowWeight for ONCE clips; the EXIT lifecycle state itself drops
     * the weight to zero in one stepWeight call whatever this value is.
     */
    var outTransitionTime: Float = 0.15f
    /**
     * Countdown of the remaining enter-fade ticks: the enter state's onEntry sets it to
     * inTransitionTick, and stepWeight subtracts the elapsed ticks on each call.
     */
    var transitionTick: Int = 0
        internal set

    /**
     * 最大长度，单位秒，默认与 [origin] 中的 [AnimationClip.animationLength] 相同
     */
    var maxLength: Float = origin.animationLength

    /**
     * 是否转身
     */
    var shouldTurnBody: Boolean = false
    var shouldTurnHead: Boolean = true

    /**
     * 是否拒绝取代当前动画
     */
    var rejectNewAnim: (instance: AnimationPlaybackInstance) -> Boolean = { false }

    /**
     * Keyed by the exact event class: onEvent stores handlers under T::class and triggerEvent
     * looks up event::class, so a handler registered for a supertype is not called for a subclass
     * event.
     */
    val eventHandlers = mutableMapOf<KClass<out AnimationPlaybackEvent>, MutableList<(AnimationPlaybackInstance, AnimationPlaybackEvent) -> Unit>>()

    /**
     * 是否暂停
     */
    var paused: Boolean = false

    /**
     * 为 true 时 [step] 不推进时间，动画时间由外部驱动。
     */
    var selfDriving: Boolean = false

    /**
     * 动画组
     */
    var group: Int = 0

    /**
     * 过渡方式，默认 STATIC。
     *
     * CROSS_FADE 下 ENTER 阶段推进时间；EXIT 阶段始终冻结时间。
     */
    var transitionMode = TransitionMode.STATIC

    /** 同步组名。 */
    var syncGroupName: String? = null

    /** 1-based index of the controller playback slot this instance plays in; 0 when it plays in none. */
    var bindingSubslot: Int = 0

    /** 同步方式。 */
    var syncMethod = SyncMethod.DO_NOT_SYNC

    /** 同步角色。 */
    var syncRole = SyncRole.CAN_BE_LEADER

    /** 同步成员标识覆盖值。 */
    var syncMemberIdOverride: String? = null

    /** marker 名称重映射。 */
    var syncMarkerNameRemap: Map<String, String> = emptyMap()
    /**
     * Rate derived by recordSyncPlaybackDelta: the move delta per second when a usable delta time
     * was given, otherwise the raw delta.
     */
    internal var syncPlaybackRateHint: Float = 1f
        private set
    /**
     * The last wrap-corrected time moved; null until a range is first recorded or copied.
     */
    internal var syncPlaybackMoveDelta: Float? = null
        private set
    /**
     * Stored and reset through recordMarkerTickState and clearMarkerTickState; refresh puts a
     * fresh empty record here.
     */
    internal var markerTickRecord: cn.velvatec.animation.playback.sync.AnimationSyncMarkerTickRecord =
        cn.velvatec.animation.playback.sync.AnimationSyncMarkerTickRecord()
        private set
    internal var markerTickContext: cn.velvatec.animation.playback.sync.AnimationSyncMarkerTickContext? = null
        private set
    /**
     * The window of clip time covered by the latest tick. It is set by physTick, refresh and
     * sync-group retiming, and is null after forceReset.
     */
    internal var assetTickRange: AssetTickRange? = null
        private set

    /**
     * 加入同步组成为领导者时，是否覆盖当前位置。
     */
    var overridePositionWhenJoiningSyncGroupAsLeader: Boolean = false

    /**
     * [refresh] 时调用的回调
     */
    var onRefresh: ((AnimationPlaybackInstance) -> Unit)? = null

    /**
     * 每次给 [time] 赋值时调用的回调
     */
    var onTimeAssigned: ((AnimationPlaybackInstance, Float) -> Unit)? = null

    /**
     * Filled from the clip timeline at construction and later through registerNotify; tick
     * iterates a copy, so a notify may register others while it is being checked.
     */
    private val notifies = mutableListOf<AnimationNotify>()
    /**
     * Names and payloads of the notifies fired during the current tick; tick clears both before
     * the checks run, so queries see only this tick's triggers.
     */
    private val triggeredNotifyNames = linkedSetOf<String>()
    private val triggeredNotifyPayloads = linkedMapOf<String, MutableList<Map<String, Any?>>>()
    /**
     * Payloads of the notify states that are active now. They persist across ticks until the
     * notify reports inactive, the list is replaced, or forceReset runs.
     */
    private val activeNotifyPayloads = linkedMapOf<String, Map<String, Any?>>()
    /**
     * Non-null only while tick is running the notify checks.
     */
    internal var currentNotifyContext: AnimationNotifyContext? = null
        private set
    /**
     * Holds this tick's dispatch context during the notify checks so that recordNotifyTriggered
     * can read it; it goes back to the fallback afterwards.
     */
    private var currentNotifyDispatchContext: AnimationNotifyDispatchContext =
        AnimationNotifyDispatchContext.LEGACY_FALLBACK
    /**
     * Game tick at which the enter state was last entered; idle entry clears it, and the exit log
     * uses it to compute activeTicks.
     */
    internal var lifecycleEnterGameTick: Long? = null

    /**
     * 根运动修改器列表，在 [updateRootMotionModifiers] 中逐个更新，
     * 并按 [KRootMotionModifier.state] 移除已标记移除或已禁用的修改器。
     */
    val rootMotionModifiers = mutableListOf<KRootMotionModifier>()

    /**
     * 根据 origin timeline 注册从原始文件读取的动画通知
     */
    init {
        // A timeline entry can encode several notifies; every decoded item becomes a notify,
        // registered in the order of the timeline map and its lists.
        for ((_, list) in origin.timeline) {
            for (content in list) {
                val data = TypedAnimationNotifyScriptCodec.decodeAll(content, "fromOrigin")
                for (dataItem in data) {
                    val notify = TypedAnimationNotifyFactory.create(dataItem)
                    registerNotify(notify)
                }
            }
        }
    }

    /**
     * Uppercases the machine's active state name and maps it onto AnimationPlaybackState, so
     * "enter" becomes ENTER; with no active state it reports IDLE. Reading it takes the lifecycle
     * lock.
     */
    val state: AnimationPlaybackState
        get() = synchronized(lifecycleLock) {
            AnimationPlaybackState.valueOf(
                lifecycleStateMachine.activeStates().firstOrNull()?.name?.uppercase() ?: "IDLE"
            )
        }
    val effectiveLoop: AnimationLoop
        get() = loopOverride ?: origin.loop

    /**
     * 是否处于过渡期
     */
    val isInTransition: Boolean
        get() = state in listOf(AnimationPlaybackState.ENTER, AnimationPlaybackState.EXIT)
    
    /**
     * 实际过渡时间，单位 Tick
     */
    val inTransitionTick: Int
        get() = (inTransitionTime * 20 * 3).toInt()

    /**
     * 每 Tick 进度增长值
     */
    val step: Float
        get() = speed / (20 * 3)

    /**
     * 将 [time] 转换为角色所需时间，不同循环类型会产生不同结果
     */
    val typedTime: Float
        get() = when (effectiveLoop) {
            // A looping clip's time keeps growing and is folded into the clip here: length 2 and
            // time 5 give 1. ONCE and HOLD_ON_LAST_FRAME return the raw time.
            AnimationLoop.TRUE -> time % origin.animationLength
            AnimationLoop.ONCE -> time
            AnimationLoop.HOLD_ON_LAST_FRAME -> time
        }

    /**
     * 进入权重生命周期状态机。
     *
     * 在物理任务队列中提交开始事件，使生命周期状态机推进到 ENTER 状态。
     */
    fun enter() {
        // Tracing runs on the calling thread, before the start is queued.
        logIdleEnterIfNeeded()
        // The Start event is submitted to the physics task queue rather than processed here, so
        // state stays unchanged until that task runs; animLevel must be non-null or the call
        // throws.
        holder.animLevel!!.physicsLevel.submitImmediateTask {
            processLifecycleEvent(AnimationStateEvent.Start)
        }
    }

    private fun logIdleEnterIfNeeded() {
        if (!TRACE_IDLE_ENTER) return
        // Only clips whose name contains "idle", in any case, are traced.
        if (!animIndex.name.contains("idle", ignoreCase = true)) return

        val controller = holder.animController
        // Collects at most eight frames from cn.velvatec classes, leaving out this class's own
        // frames, to show which code requested the enter.
        val stack = Throwable().stackTrace
            .asSequence()
            .filter { it.className.startsWith("cn.velvatec") }
            .filterNot { it.className.contains("AnimationPlaybackInstance") }
            .take(8)
            .joinToString("\n  at ") { "${it.className}.${it.methodName}(${it.fileName}:${it.lineNumber})" }

        LOGGER.info(
            "Idle animation enter: anim={}, holder={}, mode={}, thread={}\n  at {}",
            animIndex,
            holder.animatable,
            controller.mode,
            Thread.currentThread().name,
            stack.ifEmpty { "<no dbe frames>" },
        )
    }

    internal fun logLifecycleTime(phase: String, reason: String?) {
        if (!TRACE_LIFECYCLE_TIME) return

        val gameTick = currentLifecycleGameTick()
        // activeTicks is logged only for the exit phase, as the game ticks since the enter state's
        // onEntry; an unknown game time (MIN_VALUE) or a missing enter tick prints a dash.
        val activeTicks = if (phase == "exit" && gameTick != Long.MIN_VALUE && lifecycleEnterGameTick != null) {
            gameTick - lifecycleEnterGameTick!!
        } else {
            null
        }
        LOGGER.info(
            "[AnimLifecycleTime] phase={} anim={} holder={} gameTick={} activeTicks={} localTime={} length={} loop={} speed={} weight={} reason={} thread={}",
            phase,
            animIndex,
            holder.animatable,
            gameTick,
            activeTicks ?: "-",
            formatLifecycleFloat(typedTime),
            formatLifecycleFloat(maxLength),
            effectiveLoop,
            formatLifecycleFloat(speed),
            formatLifecycleFloat(currentWeight),
            reason ?: "-",
            Thread.currentThread().name,
        )
    }

    /**
     * Long.MIN_VALUE is returned when no level is attached.
     */
    internal fun currentLifecycleGameTick(): Long =
        holder.animLevel?.gameTime ?: Long.MIN_VALUE

    /**
     * Finite values get four decimals in the root locale, so the log always uses a dot as the
     * decimal separator.
     */
    private fun formatLifecycleFloat(value: Float): String =
        if (value.isFinite()) "%.4f".format(Locale.ROOT, value) else value.toString()

    /**
     * 开始退出权重生命周期。
     *
     * 播放系统不允许外部直接强写生命周期状态，需要通过本函数触发 EXIT 状态机
     * 事件，使 state 切换到 [AnimationPlaybackState.EXIT] 后由 tick 管线自动清理。
     */
    fun exit() {
        // As with enter, the Stop event runs later on the physics task queue; stop is the variant
        // that processes it at once.
        holder.animLevel!!.physicsLevel.submitImmediateTask {
            processLifecycleEvent(AnimationStateEvent.Stop)
        }
    }

    /**
     * Behaves exactly like enter, including the queued Start.
     */
    fun independentEnter() {
        enter()
    }

    /**
     * 获取当前进度
     */
    fun getProgress(physPartialTicks: Float = 0f): Float =
        ((time + physPartialTicks * step) / (if (paused) time + step else maxLength)).coerceIn(0f, 1f)

    /**
     * 推进时间
     */
    fun step(overallSpeed: Float = 1f, deltaTimeSeconds: Float = 1f / 60f) {
        // Time moves by speed × delta seconds × overallSpeed: speed 1, 1/60 s and overallSpeed 2
        // add about 0.033. Paused or self-driving instances keep their time.
        if (!paused && !selfDriving) {
            time += speed * deltaTimeSeconds * overallSpeed
        }
    }

    /**
     * 每 Tick 更新权重，包含过渡期处理
     */
    fun stepWeight(deltaTicks: Int = 1) {
        // Clamped to at least 1 so that a zero or negative count still advances the fade.
        val ticks = deltaTicks.coerceAtLeast(1)
        when (state) {
            AnimationPlaybackState.ENTER -> {
                // Linear ramp from 0 up to the weight. With inTransitionTick 30 (0.5 s at 60 ticks
                // per second) and 3 ticks per call, the first call gives weight × 0 and the second
                // weight × 0.1. Once the countdown reaches 0, the full weight is applied and the
                // machine moves to WORK.
                val progress = if (inTransitionTick <= 0) 1f else 1f - transitionTick.toFloat() / inTransitionTick
                currentWeight = weight * progress
                markFullWeightIfNeeded(currentWeight)
                transitionTick -= ticks
                if (transitionTick <= 0) {
                    currentWeight = weight
                    markFullWeightIfNeeded(currentWeight)
                    processLifecycleEvent(AnimationStateEvent.TransitionFinish)
                }
            }

            // Exit has no fade of its own here: the first call in EXIT zeroes the weight and
            // returns the machine to IDLE.
            AnimationPlaybackState.EXIT -> {
                currentWeight = 0f
                transitionTick = 0
                processLifecycleEvent(AnimationStateEvent.TransitionFinish)
            }

            AnimationPlaybackState.IDLE -> Unit
            AnimationPlaybackState.WORK -> Unit
        }
    }

    /**
     * 设置 Graph 播放权重，并按当前生命周期状态同步播放时权重。
     */
    internal fun setGraphPlaybackWeight(value: Float) {
        // Non-finite, zero and negative inputs all become 0. That path zeroes the playing weight
        // and withdraws the instance from the camera registry without changing the lifecycle
        // state.
        val safeWeight = if (value.isFinite() && value > 0f) value else 0f
        weight = safeWeight
        if (safeWeight <= 0f) {
            currentWeight = 0f
            CameraPlaybackRegistry.remove(this)
            return
        }

        // The requested weight alone can set hasBeenFullWeight, in any state.
        markFullWeightIfNeeded(safeWeight)
        when (state) {
            // During the enter fade, the ramp in stepWeight owns currentWeight; the new weight is
            // applied at once only after the countdown has run out.
            AnimationPlaybackState.ENTER -> if (transitionTick <= 0) {
                currentWeight = safeWeight
                markFullWeightIfNeeded(currentWeight)
            }

            AnimationPlaybackState.WORK -> {
                currentWeight = safeWeight
                markFullWeightIfNeeded(currentWeight)
            }

            // An idle instance shows no weight, and an exiting one keeps whatever stepWeight
            // leaves.
            AnimationPlaybackState.IDLE -> currentWeight = 0f
            AnimationPlaybackState.EXIT -> Unit
        }
        // Only ENTER and WORK instances are published to the camera registry from this path.
        if (state == AnimationPlaybackState.ENTER || state == AnimationPlaybackState.WORK) {
            CameraPlaybackRegistry.publish(this)
        }
    }

    private fun markFullWeightIfNeeded(value: Float) {
        if (value.isFinite() && value >= FULL_WEIGHT_THRESHOLD) {
            hasBeenFullWeight = true
        }
    }

    /**
     * 注册事件回调
     */
    inline fun <reified T : AnimationPlaybackEvent> onEvent(noinline handler: (AnimationPlaybackInstance, T) -> Unit) {
        // The typed handler is wrapped in a cast to T; because lookup is by exact class, the cast
        // matches what triggerEvent passes.
        val list = eventHandlers.getOrPut(T::class) { mutableListOf() }
        list.add { instance, event -> handler(instance, event as T) }
    }

    /**
     * 触发事件并原样返回，便于链式调用
     */
    inline fun <T : AnimationPlaybackEvent> triggerEvent(event: T): T {
        // Handlers run in registration order on the calling thread; with none registered, the
        // event is returned untouched.
        eventHandlers[event::class]?.forEach { it(this, event) }
        return event
    }

    /**
     * 刷新为第一帧
     */
    fun refresh() {
        // Rewinds through the time setter, so onTimeAssigned fires before onRefresh. The asset
        // window becomes an empty range from 0 to 0, which also sets the sync delta and the rate
        // hint to 0.
        time = 0f
        recordAssetTickRange(0f, 0f)
        clearMarkerTickState()
        onRefresh?.invoke(this)
    }

    /**
     * Replaces both marker fields together, with the record and context the caller supplies.
     */
    internal fun recordMarkerTickState(
        record: cn.velvatec.animation.playback.sync.AnimationSyncMarkerTickRecord,
        context: cn.velvatec.animation.playback.sync.AnimationSyncMarkerTickContext?,
    ) {
        markerTickRecord = record
        markerTickContext = context
    }

    internal fun clearMarkerTickState() {
        markerTickRecord = cn.velvatec.animation.playback.sync.AnimationSyncMarkerTickRecord()
        markerTickContext = null
    }

    /**
     * 每 Tick 调用，处理状态、事件与通知
     */
    fun tick(
        notifyContext: AnimationNotifyContext? = null,
        notifyDispatchContext: AnimationNotifyDispatchContext = AnimationNotifyDispatchContext.LEGACY_FALLBACK,
    ) {
        // The Tick event is dispatched by hand, using the same lookup as triggerEvent. The
        // per-tick notify results are cleared before the checks, so triggers from the previous
        // tick do not show.
        val event = AnimationPlaybackEvent.Tick
        eventHandlers[event::class]?.forEach { it(this, event) }
        triggeredNotifyNames.clear()
        triggeredNotifyPayloads.clear()
        holder.animController.beginNotifyFrame(currentNotifyTick())

        // When the controller says this instance should not produce notifies, the notify checks
        // are skipped, but the root-motion modifiers still update.
        if (!holder.animController.shouldGenerateSyncGroupNotifies(this)) {
            updateRootMotionModifiers()
            return
        }

        currentNotifyContext = notifyContext
        currentNotifyDispatchContext = notifyDispatchContext
        try {
            // Each notify receives the context before its check; the finally block restores the
            // fallback dispatch context even if a check throws.
            notifies.toList().forEach {
                it.context = notifyContext
                it.check(this)
            }
        } finally {
            currentNotifyContext = null
            currentNotifyDispatchContext = AnimationNotifyDispatchContext.LEGACY_FALLBACK
        }

        updateRootMotionModifiers()
    }

    /**
     * 物理 Tick，处理时间推进与进入/退出权重过渡。
     */
    fun physTick(overallSpeed: Float = 1f, deltaTimeSeconds: Float = 1f / 60f) {
        // A non-finite or non-positive delta falls back to 1/60 s. The tick count rounds delta ×
        // 60, with a floor of 1: 0.05 s gives 3 ticks and 0.005 s gives 1.
        val safeDeltaTime = deltaTimeSeconds.takeIf { it.isFinite() && it > 0f } ?: 1f / 60f
        val deltaTicks = (safeDeltaTime * 60f).let { kotlin.math.round(it) }.toInt().coerceAtLeast(1)
        // The pre-step time is taken as typedTime, so for looping clips the window and the move
        // delta use folded times.
        val timeBeforeTick = typedTime
        if (isInTransition) {
            // During a transition, time advances only for a CROSS_FADE enter with a positive fade
            // length; STATIC enters and every exit keep time frozen while stepWeight runs.
            val shouldAdvanceTimeDuringTransition =
                state == AnimationPlaybackState.ENTER &&
                    transitionMode == TransitionMode.CROSS_FADE &&
                    inTransitionTick > 0
            stepWeight(deltaTicks)
            if (shouldAdvanceTimeDuringTransition) {
                stepTime(overallSpeed, safeDeltaTime)
            }
        } else {
            stepTime(overallSpeed, safeDeltaTime)
        }
        // The window is recorded even when time did not move, which gives a zero delta, and the
        // instance is published to the camera registry on every physTick.
        recordAssetTickRange(timeBeforeTick, typedTime, safeDeltaTime)
        CameraPlaybackRegistry.publish(this)
    }

    /**
     * 记录同步播放位移，并据此计算播放速率提示。
     */
    internal fun recordSyncPlaybackDelta(delta: Float, deltaTimeSeconds: Float = 0f) {
        // Rate hint example: a delta of 0.05 over 0.05 s gives 1.0. Without a usable delta time
        // the raw delta is used, and deltas within 1e-6 of zero give 0.
        val safeDelta = delta.takeIf { it.isFinite() } ?: 0f
        syncPlaybackMoveDelta = safeDelta
        syncPlaybackRateHint = if (abs(safeDelta) > 0.000001f && deltaTimeSeconds.isFinite() && deltaTimeSeconds > 0.000001f) {
            safeDelta / deltaTimeSeconds
        } else if (abs(safeDelta) > 0.000001f) {
            safeDelta
        } else {
            0f
        }
    }

    /**
     * 记录本 tick 导出的连续动画窗口。
     */
    internal fun recordAssetTickRange(previousTime: Float, currentTime: Float, deltaTimeSeconds: Float = 0f, moveDeltaOverride: Float? = null) {
        // Non-finite times fall back to the current typedTime, and a finite explicit move delta
        // wins over the inferred one. Recording also refreshes the sync delta and the rate hint.
        val safePrevious = previousTime.takeIf { it.isFinite() } ?: typedTime
        val safeCurrent = currentTime.takeIf { it.isFinite() } ?: typedTime
        val moveDelta = moveDeltaOverride?.takeIf { it.isFinite() } ?: inferAssetTickMoveDelta(safePrevious, safeCurrent)
        assetTickRange = AssetTickRange(
            previousTime = safePrevious,
            currentTime = safeCurrent,
            moveDelta = moveDelta,
        )
        recordSyncPlaybackDelta(moveDelta, deltaTimeSeconds)
    }

    /**
     * 按同步组重定时后的当前时间更新动画窗口，并发布到相机播放注册表。
     */
    internal fun recordSyncGroupRetimedCurrentTime(currentTime: Float) {
        // Keeps the start of the last window and replaces only its end. No delta time is passed,
        // so the rate hint becomes the raw delta.
        val safeCurrent = currentTime.takeIf { it.isFinite() } ?: typedTime
        val previous = assetTickRange?.previousTime?.takeIf { it.isFinite() } ?: typedTime
        val moveDelta = inferAssetTickMoveDelta(previous, safeCurrent)
        assetTickRange = AssetTickRange(
            previousTime = previous,
            currentTime = safeCurrent,
            moveDelta = moveDelta,
        )
        recordSyncPlaybackDelta(moveDelta)
        CameraPlaybackRegistry.publish(this)
    }

    /**
     * 从另一实例复制同步播放位移、速率提示与动画窗口。
     */
    internal fun copySyncPlaybackFrom(source: AnimationPlaybackInstance) {
        // AssetTickRange is a data class with val fields, so this instance sees the source's
        // values until it records its own range.
        syncPlaybackMoveDelta = source.syncPlaybackMoveDelta
        syncPlaybackRateHint = source.syncPlaybackRateHint
        assetTickRange = source.assetTickRange
    }

    /**
     * TRUE calls step on every call and lets time grow; typedTime folds it. ONCE steps up to
     * maxLength. HOLD_ON_LAST_FRAME steps while below maxLength, so it can end up to one step past
     * it, and it never sends Finish.
     */
    private fun stepTime(overallSpeed: Float, deltaTimeSeconds: Float) {
        when (effectiveLoop) {
            AnimationLoop.TRUE -> step(overallSpeed, deltaTimeSeconds)
            // For a ONCE clip in WORK, reaching maxLength clamps time and sends Finish, which
            // moves the machine to EXIT; before that, the tail window may lower the weight. In
            // ENTER no finish check is made.
            AnimationLoop.ONCE -> if (time < maxLength) {
                step(overallSpeed, deltaTimeSeconds)
                if (state == AnimationPlaybackState.WORK) {
                    if (time >= maxLength) {
                        time = maxLength
                        processLifecycleEvent(AnimationStateEvent.Finish)
                    } else {
                        applyNaturalExitWindowWeight()
                    }
                }
            } else {
                // A ONCE clip that is already at its end while in WORK sends Finish on this call.
                if (state == AnimationPlaybackState.WORK) {
                    processLifecycleEvent(AnimationStateEvent.Finish)
                }
            }

            AnimationLoop.HOLD_ON_LAST_FRAME -> if (time < maxLength) {
                step(overallSpeed, deltaTimeSeconds)
            }
        }
    }

    /**
     * Example: length 2 s, outTransitionTime 0.5 s, weight 1. The window starts at 1.5 s, and at
     * 1.75 s the ratio is 0.25 / 0.5, so currentWeight is 0.5. The result is clamped to 0..1, and
     * a non-positive length or exit time leaves the weight alone.
     */
    private fun applyNaturalExitWindowWeight() {
        val length = maxLength
        if (!length.isFinite() || length <= 0f) return
        val exitTime = outTransitionTime
        if (!exitTime.isFinite() || exitTime <= 0f) return

        val exitStart = (length - exitTime).coerceAtLeast(0f)
        val currentTime = typedTime
        if (!currentTime.isFinite() || currentTime <= exitStart) return

        val ratio = ((length - currentTime) / (length - exitStart)).coerceIn(0f, 1f)
        currentWeight = (weight * ratio).coerceIn(0f, 1f)
    }

    /**
     * For looping clips, a jump of more than half the length is read as a wrap: with length 2,
     * moving from 1.9 to 0.1 gives a raw −1.8, corrected to +0.2. Other loop modes and
     * non-positive lengths use the raw difference.
     */
    private fun inferAssetTickMoveDelta(previousTime: Float, currentTime: Float): Float {
        val rawDelta = currentTime - previousTime
        val length = maxLength
        if (!length.isFinite() || length <= 0.000001f) {
            return rawDelta
        }
        if (effectiveLoop != AnimationLoop.TRUE) {
            return rawDelta
        }
        return when {
            rawDelta > length * 0.5f -> rawDelta - length
            rawDelta < -length * 0.5f -> rawDelta + length
            else -> rawDelta
        }
    }

    /**
     * 激活播放
     */
    fun start() {
        // Processes Start on the calling thread at once, unlike enter, which queues it; no Start
        // transition is defined from ENTER or WORK.
        processLifecycleEvent(AnimationStateEvent.Start)
    }

    /**
     * 启动退出过渡
     */
    fun stop() {
        // Direct counterpart of exit; no Stop transition is defined from IDLE.
        processLifecycleEvent(AnimationStateEvent.Stop)
    }

    /**
     * 强制清除权重生命周期：移除相机发布、重置通知并重启状态机，
     * 状态机重启失败时只清零播放字段。
     */
    fun forceReset() {
        // Notifies reset their own playback state before the active payloads are dropped. The
        // playback fields are cleared even when the restart throws IllegalStateException, which is
        // only logged.
        CameraPlaybackRegistry.remove(this)
        notifies.forEach { it.resetPlayback(this) }
        activeNotifyPayloads.clear()
        try {
            synchronized(lifecycleLock) {
                lifecycleStateMachine.restartBlocking()
            }
        } catch (e: IllegalStateException) {
            DbeCore.LOGGER.warn(
                "[AnimationInstanceForceReset] lifecycle state machine restart failed; reset playback fields only. animation={}",
                animIndex.name,
                e,
            )
        }
        currentWeight = 0f
        hasBeenFullWeight = false
        transitionTick = 0
        assetTickRange = null
    }

    /**
     * The sealed class only groups the four event objects; each implements the state machine's
     * Event directly instead of extending it.
     */
    sealed class AnimationStateEvent {
        object Start : Event

        object TransitionFinish : Event

        object Stop : Event

        object Finish : Event
    }

    /**
     * Guards every event sent to the machine and every read through state.
     */
    private val lifecycleLock = Any()

    // 生命周期：idle → enter → work → exit → idle，状态名大写后即为 AnimationPlaybackState
    private val lifecycleStateMachine: StateMachine by lazy {
        // Transitions: idle goes to enter on Start. Enter goes to work on TransitionFinish, or to
        // exit on Stop. Work goes to exit on Stop or Finish. Exit goes to idle on
        // TransitionFinish, or back to enter on Start. The machine is built lazily on first use.
        createStdLibStateMachine {
            val idleState = initialState("idle")
            val enterState = state("enter")
            val workState = state("work")
            val exitState = state("exit")

            idleState.onEntry {
                lifecycleEnterGameTick = null
            }
            idleState.transition<AnimationStateEvent.Start> { targetState = enterState }

            enterState.onEntry {
                // Each entry restarts the fade countdown from the current inTransitionTime, so a
                // change made before start takes effect.
                transitionTick = inTransitionTick
                lifecycleEnterGameTick = currentLifecycleGameTick()
                logLifecycleTime("enter", null)
            }
            enterState.transition<AnimationStateEvent.TransitionFinish> { targetState = workState }
            enterState.transition<AnimationStateEvent.Stop> { targetState = exitState }

            workState.transition<AnimationStateEvent.Stop> { targetState = exitState }
            workState.transition<AnimationStateEvent.Finish> { targetState = exitState }

            exitState.onEntry {
                // The logged reason is the simple name of the event that caused the exit, such as
                // Stop or Finish.
                logLifecycleTime("exit", it.event::class.simpleName)
            }
            exitState.transition<AnimationStateEvent.TransitionFinish> { targetState = idleState }
            exitState.transition<AnimationStateEvent.Start> { targetState = enterState }
        }
    }

    /**
     * Events are processed synchronously on the calling thread while lifecycleLock is held, so the
     * onEntry callbacks run before this returns.
     */
    private fun processLifecycleEvent(event: Event) {
        synchronized(lifecycleLock) {
            lifecycleStateMachine.processEventBlocking(event)
        }
    }

    /**
     * Also records the notify's name in the name registry; the list keeps duplicates if the same
     * notify is added twice.
     */
    fun <N : AnimationNotify> registerNotify(notify: N): N {
        notifies.add(notify)
        AnimationNotifyNameRegistry.record(notify.notifyName)
        return notify
    }

    /**
     * The old notifies reset their playback first and the active payloads are cleared; the
     * per-tick trigger sets are left for the next tick to clear.
     */
    internal fun replaceRegisteredNotifies(replacements: Iterable<AnimationNotify>) {
        notifies.forEach { it.resetPlayback(this) }
        notifies.clear()
        activeNotifyPayloads.clear()
        replacements.forEach(::registerNotify)
    }

    /**
     * True only if the notify fired during the most recent tick.
     */
    fun wasNotifyTriggered(name: String): Boolean =
        name in triggeredNotifyNames

    fun isNotifyStateActive(name: String): Boolean =
        activeNotifyPayloads.containsKey(name)

    /**
     * Returns a copy of every payload the named notify fired this tick, in firing order, or an
     * empty list.
     */
    fun notifyPayloads(name: String): List<Map<String, Any?>> =
        triggeredNotifyPayloads[name]?.toList().orEmpty()

    fun activeNotifyPayload(name: String): Map<String, Any?>? =
        activeNotifyPayloads[name]

    internal fun registeredNotifiesSnapshot(): List<AnimationNotify> =
        notifies.toList()

    /**
     * A branching notify gets a copy of the dispatch context marked as branching. The enriched
     * event payload is stored when a phase event could be built, otherwise the raw payload. The
     * event is queued to the bus only when the context allows it.
     */
    internal fun recordNotifyTriggered(notify: AnimationNotify, payload: Map<String, Any?>) {
        val notifyName = notify.notifyName
        if (notifyName.isBlank()) return
        val gameTime = currentNotifyTick()
        val dispatchContext = if (notify.branching) {
            currentNotifyDispatchContext.copy(branching = true)
        } else {
            currentNotifyDispatchContext
        }
        val event = buildNotifyDispatchEvent(
            notify = notify,
            payload = payload,
            gameTime = gameTime,
            dispatchContext = dispatchContext,
        )
        val eventPayload = event?.payload ?: payload
        triggeredNotifyNames.add(notifyName)
        triggeredNotifyPayloads.getOrPut(notifyName) { mutableListOf() }.add(eventPayload)
        holder.animController.recordNotifyTriggered(notifyName, eventPayload, gameTime)
        if (event != null && dispatchContext.dispatchToEventBus) {
            holder.animController.enqueueAnimationNotify(event, dispatchContext)
        }
    }

    /**
     * Updates the local active map and the controller with the same state and payload.
     */
    internal fun setNotifyStateActive(notify: AnimationNotify, active: Boolean, payload: Map<String, Any?>) {
        val notifyName = notify.notifyName
        if (notifyName.isBlank()) return
        if (active) {
            activeNotifyPayloads[notifyName] = payload
        } else {
            activeNotifyPayloads.remove(notifyName)
        }
        holder.animController.setNotifyStateActive(notifyName, active, payload)
    }

    private fun currentNotifyTick(): Long =
        holder.animLevel?.gameTime ?: Long.MIN_VALUE

    private fun buildNotifyDispatchEvent(
        notify: AnimationNotify,
        payload: Map<String, Any?>,
        gameTime: Long,
        dispatchContext: AnimationNotifyDispatchContext,
    ): AnimationNotifyDispatchEvent? {
        // No event is built when the payload lacks a phase, names an unknown phase (matched
        // ignoring case), or names the TICK phase.
        val phaseId = payload["phase"]?.toString() ?: return null
        val phase = AnimationNotifyPhase.entries.firstOrNull { it.id.equals(phaseId, ignoreCase = true) }
            ?: return null
        if (phase == AnimationNotifyPhase.TICK) return null

        // The incoming payload is copied first, then the notify identity, normalized phase id,
        // game time and dispatch details are written over it, so these keys replace payload
        // entries with the same names.
        val eventPayload = linkedMapOf<String, Any?>()
        eventPayload.putAll(payload)
        eventPayload["notifyName"] = notify.notifyName
        eventPayload["notifyKey"] = notify.notifyKey
        eventPayload["notifyInstanceId"] = notify.notifyInstanceId
        eventPayload["notifyType"] = notify.notifyType
        eventPayload["phase"] = phase.id
        eventPayload["gameTime"] = gameTime
        eventPayload["notifySource"] = dispatchContext.effectiveSource.id
        eventPayload["requestToken"] = dispatchContext.requestToken
        // Non-finite trigger weights become null, and a threshold is kept only if it is finite and
        // not negative.
        eventPayload["triggerWeight"] = dispatchContext.triggerWeight.takeIf { it?.isFinite() == true }
        eventPayload["triggerWeightThreshold"] =
            dispatchContext.triggerWeightThreshold.takeIf { it?.isFinite() == true && (it ?: -1f) >= 0f }
        eventPayload["sampleSource"] = dispatchContext.sampleSource
        eventPayload["branching"] = dispatchContext.branching
        return AnimationNotifyDispatchEvent(
            anim = this,
            notifyName = notify.notifyName,
            notifyKey = notify.notifyKey,
            notifyInstanceId = notify.notifyInstanceId,
            notifyType = notify.notifyType,
            phase = phase,
            gameTime = gameTime,
            payload = eventPayload,
        )
    }

    /**
     * 更新根运动修改器。
     *
     * 对 [rootMotionModifiers] 中的每个修改器调用 [KRootMotionModifier.update]，
     * 并移除状态为 [RootMotionModifierState.MARKED_FOR_REMOVAL] 或
     * [RootMotionModifierState.DISABLED] 的修改器。
     */
    private fun updateRootMotionModifiers() {
        // Every modifier gets the same snapshot of time, weight and rate, plus the per-tick step
        // (speed / 60), together with its own current position. Modifiers that are
        // MARKED_FOR_REMOVAL or DISABLED after their update are removed through the iterator.
        if (rootMotionModifiers.isEmpty()) return

        val currentTime = typedTime
        val deltaTime = step
        val playbackWeight = currentWeight
        val playbackRate = speed

        val iterator = rootMotionModifiers.iterator()
        while (iterator.hasNext()) {
            val modifier = iterator.next()
            val context = RootMotionUpdateContext(
                modifier.currentPosition,
                currentTime,
                playbackWeight,
                playbackRate,
                deltaTime,
            )
            modifier.update(context)

            if (modifier.state == RootMotionModifierState.MARKED_FOR_REMOVAL
                || modifier.state == RootMotionModifierState.DISABLED
            ) {
                iterator.remove()
            }
        }
    }

    /**
     * STATIC freezes time during the enter fade and CROSS_FADE lets it run, as physTick decides.
     */
    enum class TransitionMode {
        STATIC,
        CROSS_FADE,
    }

    enum class SyncMethod {
        DO_NOT_SYNC,

        GRAPH,

        SYNC_GROUP;

        companion object {
            /**
             * Trims the value, turns dashes and spaces into underscores and uppercases it, so "
             * sync-group " becomes SYNC_GROUP. Blank, DEFAULT and unknown values choose SYNC_GROUP
             * only when hasLegacySyncGroup is true.
             */
            fun fromString(value: String, hasLegacySyncGroup: Boolean = false): SyncMethod {
                val normalized = value.trim().replace("-", "_").replace(" ", "_").uppercase()
                return when (normalized) {
                    "DO_NOT_SYNC", "OFF", "NONE", "FALSE", "DONOTSYNC" -> DO_NOT_SYNC
                    "DEFAULT", "" -> if (hasLegacySyncGroup) SYNC_GROUP else DO_NOT_SYNC
                    "SYNCGROUP", "SYNC_GROUP", "GROUP" -> SYNC_GROUP
                    "GRAPH" -> GRAPH
                    else -> if (hasLegacySyncGroup) SYNC_GROUP else DO_NOT_SYNC
                }
            }
        }
    }

    enum class SyncRole {
        CAN_BE_LEADER,

        ALWAYS_FOLLOWER,

        ALWAYS_LEADER,

        TRANSITION_LEADER,

        TRANSITION_FOLLOWER,

        EXCLUSIVE_ALWAYS_LEADER;

        companion object {
            /**
             * Matching ignores case but does not trim. CAN_BE_FOLLOWER maps to ALWAYS_FOLLOWER,
             * and any unknown value falls back to CAN_BE_LEADER.
             */
            fun fromString(value: String): SyncRole = when (value.uppercase()) {
                "LEADER", "ALWAYS_LEADER" -> ALWAYS_LEADER
                "CAN_BE_LEADER" -> CAN_BE_LEADER
                "CAN_BE_FOLLOWER" -> ALWAYS_FOLLOWER
                "TRANSITION_LEADER" -> TRANSITION_LEADER
                "EXCLUSIVE_ALWAYS_LEADER" -> EXCLUSIVE_ALWAYS_LEADER
                "ALWAYS_FOLLOWER", "FOLLOWER" -> ALWAYS_FOLLOWER
                "TRANSITION_FOLLOWER" -> TRANSITION_FOLLOWER
                else -> CAN_BE_LEADER
            }
        }
    }

    /**
     * Holds the clip times at the start and end of a tick, and moveDelta, the wrap-corrected
     * distance between them.
     */
    data class AssetTickRange(
        val previousTime: Float,
        val currentTime: Float,
        val moveDelta: Float,
    ) {
        /**
         * True only when all three values are finite.
         */
        fun isValid(): Boolean =
            previousTime.isFinite() && currentTime.isFinite() && moveDelta.isFinite()
    }

}
