/*
 * Keeps a registry of action playback instances per owner, where each instance wraps an optional
 * ActionPlaybackSession together with its cached frame, root-motion and mapped-input state. An
 * owner first registers a session-less instance with prepareAction. beginActionRequest then builds
 * a fresh session from the stored factory, asks ActionScheduler whether to dispatch, publishes a
 * replacement under a new id and starts it. Each frame, advanceAction moves a session at most once
 * per frame key and queues motion ranges, and resolveActionRootMotion samples those ranges into a
 * root-motion delta. synchronizeActionVisualCursor queues catch-up ranges after the cursor is
 * moved from outside. The global lock guards the maps and each instance's own monitor guards its
 * state, so every per-instance call looks the instance up, locks it, and rechecks isCurrent before
 * touching it.
 */
package cn.velvatec.action.runtime.playback

import cn.velvatec.DbeCore
import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionAssetValidator
import cn.velvatec.action.asset.ActionRootMotionConfig
import cn.velvatec.action.notifications.runtime.ActionMarkerGraphRuntime
import cn.velvatec.action.notifications.runtime.ActionNotifyGraphRuntime
import cn.velvatec.action.notifications.runtime.ActionWindowEffectExecutor
import cn.velvatec.action.runtime.timeline.ActionAnimationSequence
import cn.velvatec.action.runtime.timeline.ActionAnimationSequenceRange
import cn.velvatec.action.runtime.timeline.ActionRootMotionVisualCatchUpBatch
import cn.velvatec.action.runtime.timeline.resolveRootMotionVisualCatchUpStart
import cn.velvatec.action.runtime.timeline.takeRootMotionVisualReplayBatch
import cn.velvatec.action.tag.ActionTagRuntime
import cn.velvatec.action.trigger.input.ActionInputBuffer
import cn.velvatec.action.trigger.input.ActionInputOfferKind
import cn.velvatec.action.trigger.input.ActionInputOfferMatch
import cn.velvatec.action.trigger.input.ActionInputRouteDecision
import cn.velvatec.action.trigger.input.ActionInputWindowParameters
import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.asset.AnimationIndex
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.debug.RootMotionDiagnostics
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.root_motion.sampling.RootMotionSampling
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.tags.runtime.GameplayTagRuntimeRegistry
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.slf4j.Logger
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

/**
 * 管理各 owner 的 Action 播放实例。
 */
object ActionPlaybackManager {
    /**
     * Used for lifecycle warnings and errors; the root-motion cursor traces and input traces below
     * go to DbeCore.LOGGER instead.
     */
    private val logger: Logger = DbeCore.logger("PlaybackInstance")

    /**
     * An instance never swaps its session: session is a val, so a new request publishes a whole
     * new instance under a new id. lineageId is copied forward from the prepared instance, so
     * every replacement made from it shares one lineage. The constructor values are fixed, and the
     * mutable state below is read and written only while synchronized on the instance itself.
     */
    internal class ManagedActionInstance(
        val assetId: String,
        val packId: String,
        val lineageId: PlaybackInstanceId,
        val session: ActionPlaybackSession?,
        val sessionFactory: () -> ActionPlaybackSession,
        val animationSequence: ActionAnimationSequence?,
        val modelIndex: ModelIndex?,
        /** 随 session 原子替换提交的请求边界；失败发布会随失效实例一起丢弃。 */
        val lastConsumedRequestSequenceBySource: Map<String, Long>,
        /**
         * 本次 session 的激活顺序。
         */
        val inputActivationOrder: Long,
        /** session 激活时保存的输入权威；恢复通知时据此重新开放映射输入。 */
        val mappedInputAuthoritative: Boolean
    ) {
        // Per-frame cache used by advanceAction, which returns lastFrameStep unchanged when it is
        // called again with the same key. The other mutators overwrite lastFrameStep only while a
        // key is cached, so a repeat call within the frame sees their result.
        var lastFrameKey: ActionPlaybackFrameKey? = null
        var lastFrameStep: ActionPlaybackStep? = null
        // Rebuilt on every real advance from the ranges the session traversed, and sampled by
        // resolveActionRootMotion; a cached frame leaves it untouched.
        val pendingMotionRanges = mutableListOf<ActionAnimationSequenceRange>()
        // resolveActionRootMotion resamples only when resolvedMotionRevision differs from
        // motionRevision. They start at 0 and Long.MIN_VALUE, so the first resolve always samples.
        // After one advance the pair is 1 and MIN_VALUE, a resolve sets it to 1 and 1, and a
        // second resolve in that frame reuses the result.
        var motionRevision = 0L
        var resolvedMotionRevision = Long.MIN_VALUE
        var resolvedRootMotion: RootMotionData = RootMotionData.ZERO
        // Catch-up ranges queued by synchronizeActionVisualCursor; resolveActionRootMotion replays
        // them batch by batch and drops the gap once nothing remains.
        var pendingRootMotionVisualSyncGap: RootMotionVisualSyncGap? = null
        // One sampling playback instance per animation name, created lazily on the first sample
        // and reused for the life of this managed instance.
        val rootMotionInstances = mutableMapOf<String, AnimationPlaybackInstance>()
        // Remembers which diagnostic keys have already been logged, so a missing animation warns
        // once per instance instead of once per sample.
        val rootMotionDiagnosticKeys = mutableSetOf<String>()

        /**
         * 丢弃缓存的逻辑帧快照；clearMotionRanges 为 true 时同时清空运动状态。
         */
        fun invalidateFrameSnapshot(clearMotionRanges: Boolean = false) {
            // With the key nulled, the next advanceAction advances the session even for a frame
            // key it has already seen.
            lastFrameKey = null
            lastFrameStep = null
            if (clearMotionRanges) {
                clearMotionState()
            }
        }

        // Only motionRevision is bumped and resolvedMotionRevision is left alone, so the next
        // resolve resamples the new ranges. The visual sync gap survives an advance.
        fun beginMotionAdvance() {
            pendingMotionRanges.clear()
            motionRevision += 1L
        }

        /**
         * 清空待处理的运动区间并使已解析的根运动归零。
         *
         * [clearVisualSyncGap] 为 true 时同时丢弃视觉同步留下的补播区间。
         */
        fun clearMotionState(clearVisualSyncGap: Boolean = true) {
            pendingMotionRanges.clear()
            if (clearVisualSyncGap) pendingRootMotionVisualSyncGap = null
            motionRevision += 1L
            // Marking the new revision as already resolved makes resolveActionRootMotion return
            // ZERO without sampling until something bumps motionRevision again.
            resolvedMotionRevision = motionRevision
            resolvedRootMotion = RootMotionData.ZERO
        }

        /** 初始仅当已有 session 且拥有输入权威时接受映射输入。 */
        @Volatile
        var acceptsMappedInput: Boolean = session != null && mappedInputAuthoritative
        // Holds inputs offered by acceptMappedInput until consumeMappedInputRoute drains them
        // against the active windows; stopActionNotifications empties it.
        val inputBuffer = ActionInputBuffer()
    }

    /**
     * beforePosition keeps the position from before the first of a run of consecutive syncs.
     * synchronizedPosition is the latest target, and ranges are still waiting to be replayed.
     */
    internal data class RootMotionVisualSyncGap(
        val beforePosition: Double,
        val synchronizedPosition: Double,
        val ranges: List<ActionAnimationSequenceRange>
    )

    /**
     * Captured during the scan in acceptMappedInput only for sorting; the chosen candidate's
     * instance is checked and matched again under its own lock before it gets the input.
     */
    internal data class MappedInputCandidate(
        val instanceId: PlaybackInstanceId,
        val managed: ManagedActionInstance,
        val match: ActionInputOfferMatch,
        val actionId: String,
        val slotId: String,
        val activationOrder: Long
    )

    /**
     * Guards both weak maps. Where both are taken in this object, the instance monitor is acquired
     * first and lock second, and no instance monitor is entered while lock is held.
     */
    private val lock = Any()
    /**
     * WeakHashMap lets an owner be collected while it still has instances, and the map is not
     * thread-safe, so every read and write below goes through lock.
     */
    private val actionInstancesByOwner = WeakHashMap<Any, MutableMap<PlaybackInstanceId, ManagedActionInstance>>()
    /**
     * Instance ids for which resolveAction has already logged resolve_missing, so the warning
     * fires once per id until that id resolves again or is removed.
     */
    private val missingActionResolutionsByOwner =
        WeakHashMap<Any, MutableSet<PlaybackInstanceId>>()

    // 从 1 开始递增，到达上限后回到 1。
    private val mappedInputSequence = AtomicLong(0L)
    // 每个新的 Action session 递增。
    private val inputActivationSequence = AtomicLong(0L)

    /**
     * 判断 managed 是否仍是 owner 下该 id 对应的当前实例。
     *
     * 调用方必须已经持有该实例自己的锁。
     */
    private fun isCurrent(
        owner: Any,
        instanceId: PlaybackInstanceId,
        managed: ManagedActionInstance
    ): Boolean = synchronized(lock) {
        /**
         * The identity check fails for a removed id, and also when the id now maps to a different
         * object. A caller that looked up an instance before locking it therefore learns whether
         * it still owns the live entry.
         */
        actionInstancesByOwner[owner]?.get(instanceId) === managed
    }

    /**
     * 校验资产并登记一个尚无 session 的实例；session 在请求时由工厂创建。
     */
    fun prepareAction(
        owner: Any,
        asset: ActionAsset,
        animationLength: Double,
        packId: String = "default",
        animationSequence: ActionAnimationSequence? = null,
        modelIndex: ModelIndex? = null,
        mode: ActionPlaybackMode = ActionPlaybackMode.ONCE,
        initialPlayRate: Double = 1.0,
        startingSectionName: String? = null,
        validator: ActionAssetValidator = ActionAssetValidator(),
        notifyGraphRuntime: ActionNotifyGraphRuntime = ActionNotifyGraphRuntime(),
        markerGraphRuntime: ActionMarkerGraphRuntime = ActionMarkerGraphRuntime(),
        windowEffectExecutor: ActionWindowEffectExecutor = ActionWindowEffectExecutor.NONE
    ): PlaybackInstanceId {
        // abs(x) <= MAX_VALUE is false for NaN and infinities, so together with > 0 it admits only
        // finite positive values; for example 0.0, -1.0 and NaN all throw.
        require(abs(animationLength) <= Double.MAX_VALUE && animationLength > 0.0) { "动画长度必须大于 0。" }
        require(abs(initialPlayRate) <= Double.MAX_VALUE && initialPlayRate > 0.0) { "播放速度必须大于 0。" }
        // The sequence length must agree with animationLength within 1e-6, so 2.0 against
        // 2.0000005 passes but 2.0 against 2.01 throws.
        require(
            animationSequence == null ||
                abs(animationSequence.length - animationLength) <= 1.0E-6
        ) {
            "动画片段时间轴长度与播放长度不一致。"
        }
        // Motion ranges are derived only from the animation sequence, so a root-motion asset
        // without one could never move.
        require(!asset.rootMotion.enabled || animationSequence != null) {
            "启用根运动时必须提供动画片段时间轴。"
        }
        // 有动画片段时间轴时，按片段 id 向校验器提供各段时长。
        val durationOf: ((ActionAnimationSegment) -> Double?)? =
            animationSequence?.let { sequence ->
                { authored -> sequence.segments.firstOrNull { it.id == authored.id }?.duration }
            }
        // durationOf is null without a sequence. Otherwise it finds the segment with the same id
        // as the authored one and yields null when none matches.
        val validation = validator.validate(
            asset = asset,
            animationLength = animationLength,
            animationDurationOf = durationOf
        )
        // All validation errors are reported in one IllegalArgumentException, joined with the
        // full-width semicolon.
        require(validation.valid) { validation.errors.joinToString("；") }
        // Captures all session settings but creates nothing yet. beginActionRequest calls it on
        // every accepted or rejected request, so each request gets a brand-new session and the
        // prepared instance keeps none.
        val sessionFactory = {
            ActionPlaybackSession(
                asset = asset,
                animationLength = animationLength,
                mode = mode,
                initialPlayRate = initialPlayRate,
                initialSectionName = startingSectionName,
                validator = validator,
                notifyGraphRuntime = notifyGraphRuntime,
                markerGraphRuntime = markerGraphRuntime,
                windowEffectExecutor = windowEffectExecutor,
                animationSequence = animationSequence
            )
        }
        // The same random id serves as both the instance key and its lineageId, which every later
        // replacement inherits.
        val instanceId = PlaybackInstanceId(UUID.randomUUID())
        synchronized(lock) {
            val instances = actionInstancesByOwner.getOrPut(owner) { mutableMapOf() }
            // A blank or whitespace packId is stored as "default", the same normalization
            // isActionActive applies to its argument. With no session and mappedInputAuthoritative
            // false, acceptsMappedInput starts false.
            instances[instanceId] = ManagedActionInstance(
                assetId = asset.id,
                packId = packId.trim().ifEmpty { "default" },
                lineageId = instanceId,
                session = null,
                sessionFactory = sessionFactory,
                animationSequence = animationSequence,
                modelIndex = modelIndex,
                lastConsumedRequestSequenceBySource = emptyMap(),
                inputActivationOrder = 0L,
                mappedInputAuthoritative = false
            )
        }
        return instanceId
    }

    /**
     * Returns null both for an unknown id and for a registered instance that has no session yet;
     * only the unknown case is reported as missing.
     */
    fun resolveAction(owner: Any?, instanceId: PlaybackInstanceId?): ActionPlaybackSession? {
        if (owner == null || instanceId == null) return null
        var reportMissing = false
        val session = synchronized(lock) {
            val managed = actionInstancesByOwner[owner]?.get(instanceId)
            val resolved = managed?.session
            if (managed == null) {
                // Set.add returns true only the first time, so repeated lookups of the same
                // vanished id log once, and the log call itself runs after lock is released.
                reportMissing = missingActionResolutionsByOwner
                    .getOrPut(owner) { mutableSetOf() }
                    .add(instanceId)
            } else {
                // Clearing the marker when the id is found again lets a later disappearance be
                // reported anew.
                missingActionResolutionsByOwner[owner]?.remove(instanceId)
            }
            resolved
        }
        if (reportMissing) {
            logger.warn(
                "[PlaybackInstanceLifecycle] event=resolve_missing owner={} instance={}",
                ownerLabel(owner),
                instanceId.uuid
            )
        }
        return session
    }

    /**
     * 在当前实例仍受 owner 持有时构造一致的实例快照。
     */
    fun resolveActionSnapshot(owner: Any?, instanceId: PlaybackInstanceId?): ActionPlaybackInstanceSnapshot? {
        if (owner == null || instanceId == null) return null
        // Looked up under lock, then locked and rechecked with isCurrent, because a replacement or
        // removal can land between the two steps.
        val instance = synchronized(lock) {
            actionInstancesByOwner[owner]?.get(instanceId)
        } ?: return null
        synchronized(instance) {
            if (!isCurrent(owner, instanceId, instance)) return null
            val session = instance.session ?: return null
            // Built from the session's live snapshot, not from the cached lastFrameStep.
            return buildInstanceSnapshot(instanceId, instance, ActionPlaybackStep(session.snapshot()))
        }
    }

    /**
     * Same lookup-then-recheck as resolveActionSnapshot, but also null unless the instance has a
     * session, an animation sequence and a model index.
     */
    fun resolveActionSamplingSnapshot(owner: Any?, instanceId: PlaybackInstanceId?): ActionPlaybackSamplingSnapshot? {
        if (owner == null || instanceId == null) return null
        val instance = synchronized(lock) {
            actionInstancesByOwner[owner]?.get(instanceId)
        } ?: return null
        synchronized(instance) {
            if (!isCurrent(owner, instanceId, instance)) return null
            val session = instance.session ?: return null
            val sequence = instance.animationSequence ?: return null
            val modelIndex = instance.modelIndex ?: return null
            return ActionPlaybackSamplingSnapshot(
                instance = buildInstanceSnapshot(
                    instanceId,
                    instance,
                    ActionPlaybackStep(session.snapshot())
                ),
                asset = session.asset,
                animationSequence = sequence,
                modelIndex = modelIndex
            )
        }
    }

    /**
     * 推进与当前实例同一 lineage 的其它实例，不包括当前实例本身。
     */
    fun advanceActionLineageExcept(
        owner: Any?,
        currentInstanceId: PlaybackInstanceId?,
        frameKey: ActionPlaybackFrameKey,
        authoredSeconds: Double
    ) {
        if (owner == null || currentInstanceId == null) return
        // Ids are gathered under lock and advanced after it is released, each advanceAction taking
        // its own locks; an id removed in between simply yields null there.
        val relatedIds = synchronized(lock) {
            // An unknown owner or current id advances nothing; the lineage is read from the
            // current instance, and the current id itself is filtered out.
            val instances = actionInstancesByOwner[owner] ?: return@synchronized emptyList()
            val current = instances[currentInstanceId] ?: return@synchronized emptyList()
            val lineageId = current.lineageId
            instances.entries.asSequence()
                .filter { (instanceId, managed) ->
                    instanceId != currentInstanceId && managed.lineageId == lineageId
                }
                .map(Map.Entry<PlaybackInstanceId, ManagedActionInstance>::key)
                .toList()
        }
        relatedIds.forEach { instanceId ->
            advanceAction(owner, instanceId, frameKey, authoredSeconds)
        }
    }

    /**
     * 停止被替换实例的通知，然后将其移除。
     */
    fun retireReplacedAction(owner: Any?, instanceId: PlaybackInstanceId?): Boolean {
        // Notifications are stopped and mapped input closed first, then removeAction deactivates
        // tags and interrupts; the return value is whether the id was still registered.
        if (owner == null || instanceId == null) return false
        stopActionNotifications(owner, instanceId)
        return removeAction(owner, instanceId)
    }

    /**
     * 按来源独立记录已消费的请求序号；重复或过期的请求直接返回当前 session。
     *
     * @param beforeStart 替换实例登记后、开始播放前，在持有当前实例锁时调用。
     */
    fun beginActionRequest(
        owner: Any?,
        currentInstanceId: PlaybackInstanceId?,
        requestSequence: Long,
        requestSource: String,
        beforeStart: ((PlaybackInstanceId, ActionPlaybackSession, ActionPlaybackStep?, Boolean) -> Unit)? = null,
        dispatchRequest: ActionDispatchRequest? = null
    ): ActionPlaybackRequestResult? {
        // Missing ids, a non-positive sequence or a blank source end the request before any
        // session is built.
        if (owner == null || currentInstanceId == null) return null
        // The source is trimmed, so " net" and "net" share one consumed-sequence counter.
        val normalizedSource = requestSource.trim()
        if (requestSequence <= 0L || normalizedSource.isEmpty()) return null
        var duplicateResult: ActionPlaybackRequestResult? = null
        // Duplicate check per source: if "net" last consumed 5, requests 5 or 3 return the
        // existing session with created false, and 6 proceeds. A current instance without a
        // session never short-circuits, since there is nothing to return.
        val current = synchronized(lock) {
            val instances = actionInstancesByOwner[owner]
            val candidate = instances?.get(currentInstanceId)
            if (candidate == null) null
            else {
                val currentSession = candidate.session
                val lastConsumedSequence = candidate.lastConsumedRequestSequenceBySource[normalizedSource]
                when {
                    lastConsumedSequence != null && requestSequence <= lastConsumedSequence && currentSession != null -> {
                        duplicateResult = ActionPlaybackRequestResult(
                            instanceId = currentInstanceId,
                            session = currentSession,
                            interruptedStep = null,
                            startedStep = null,
                            created = false
                        )
                        null
                    }
                    else -> candidate
                }
            }
        }
        duplicateResult?.let { return it }
        if (current == null) return null
        // Built outside every lock and before dispatch is decided, so a rejected request discards
        // a fully constructed session.
        val replacementSession = current.sessionFactory()
        // A prepared instance has no session, so its status is null and the request counts as a
        // start.
        val currentStatus = current.session?.snapshot()?.status
        // 当前实例仍在播放或暂停时视为替换，否则视为启动。
        val inferredOperation = when (currentStatus) {
            ActionPlaybackStatus.PLAYING, ActionPlaybackStatus.PAUSED ->
                ActionDispatchOperation.ACTION_REPLACE
            else -> ActionDispatchOperation.ACTION_START
        }
        // A caller-supplied operation is kept only if it is START or REPLACE; anything else falls
        // back to the inferred one.
        val operation = dispatchRequest?.operation
            ?.takeIf {
                it == ActionDispatchOperation.ACTION_START ||
                    it == ActionDispatchOperation.ACTION_REPLACE
            } ?: inferredOperation
        // A caller's request keeps its own non-blank fields, and blank ones are filled from the
        // current asset, the new session and the source. owner, operation, requestSequence and
        // tagRules are always overwritten.
        val normalizedDispatchRequest = dispatchRequest?.copy(
            operation = operation,
            owner = owner,
            sourcePlaybackInstanceId = dispatchRequest.sourcePlaybackInstanceId ?: currentInstanceId,
            actionId = dispatchRequest.actionId.ifBlank { current.assetId },
            slotId = dispatchRequest.slotId.ifBlank { replacementSession.asset.slotId.orEmpty() },
            targetSectionName = dispatchRequest.targetSectionName
                .ifBlank { replacementSession.currentSectionName().orEmpty() },
            requestId = dispatchRequest.requestId.ifBlank { normalizedSource },
            requestSequence = requestSequence,
            tagRules = replacementSession.asset.tagRules
        ) ?: ActionDispatchRequest(
            operation = operation,
            owner = owner,
            sourcePlaybackInstanceId = currentInstanceId,
            actionId = current.assetId,
            slotId = replacementSession.asset.slotId.orEmpty(),
            targetSectionName = replacementSession.currentSectionName().orEmpty(),
            requestId = normalizedSource,
            requestSequence = requestSequence,
            tagRules = replacementSession.asset.tagRules
        )
        // A rejection returns null before anything is recorded, so the consumed sequence is not
        // advanced and the same sequence may be sent again.
        val dispatchDecision = ActionScheduler.evaluate(normalizedDispatchRequest)
        if (!dispatchDecision.accepted) {
            logger.warn(
                "[ActionLifecycleTrace] event=dispatch_rejected owner={} current_instance={} current_action={} current_status={} incoming_action={} operation={} request={} sequence={} reason={}",
                ownerLabel(owner),
                currentInstanceId.uuid,
                current.assetId,
                currentStatus,
                normalizedDispatchRequest.actionId,
                normalizedDispatchRequest.operation,
                normalizedDispatchRequest.requestId,
                normalizedDispatchRequest.requestSequence,
                dispatchDecision.reason
            )
            return null
        }
        // The session keeps the request without its owner, so the weak-keyed registry that holds
        // the session can still let a gone owner go.
        replacementSession.bindDispatchContext(normalizedDispatchRequest.copy(owner = null))
        // The replacement gets its own id, and the current id stays registered beside it until it
        // is retired or removed.
        val replacementId = PlaybackInstanceId(UUID.randomUUID())
        var interruptedStep: ActionPlaybackStep? = null
        var startedStep: ActionPlaybackStep? = null
        var tagTransition: ActionTagRuntime.StartTransition? = null
        // Falls back to the current id when the request names no source instance.
        val replacedSourceInstanceId =
            normalizedDispatchRequest.sourcePlaybackInstanceId ?: currentInstanceId
        // For a REPLACE with source A and cancel targets {B, C}, the set is {A, B, C}, never
        // including the new id. It is handed to the tag runtime and used below to shut mapped
        // input on those instances.
        val logicalRetireInstanceIds = buildSet {
            if (normalizedDispatchRequest.operation == ActionDispatchOperation.ACTION_REPLACE) {
                add(replacedSourceInstanceId)
            }
            addAll(dispatchDecision.cancelTargets)
            remove(replacementId)
        }

        // Locking the current instance serializes competing requests against it. The replacement
        // carries the consumed map plus this source's sequence and a fresh activation order, and
        // opens mapped input only when the request is authoritative.
        val committed = synchronized(current) {
            val replacement = ManagedActionInstance(
                assetId = current.assetId,
                packId = current.packId,
                lineageId = current.lineageId,
                session = replacementSession,
                sessionFactory = current.sessionFactory,
                animationSequence = current.animationSequence,
                modelIndex = current.modelIndex,
                lastConsumedRequestSequenceBySource = current.lastConsumedRequestSequenceBySource +
                    (normalizedSource to requestSequence),
                inputActivationOrder = nextInputActivationOrder(),
                mappedInputAuthoritative = normalizedDispatchRequest.authoritative
            )
            // The replacement is published only if the current instance is still the live entry
            // for its id; otherwise another request or a removal won, and the call returns null.
            // It is published before beforeStart and play run, so those callbacks can already
            // resolve it.
            val accepted = synchronized(lock) {
                val instances = actionInstancesByOwner[owner]
                if (instances?.get(currentInstanceId) !== current) {
                    false
                } else {
                    instances[replacementId] = replacement
                    missingActionResolutionsByOwner[owner]?.remove(currentInstanceId)
                    true
                }
            }
            if (!accepted) return@synchronized false
            // beforeStart runs first, then play under the replacement's lock. The tag transition
            // begun in the lambda given to play is committed only after play returns, and any
            // exception yields a null startedStep.
            startedStep = try {
                beforeStart?.invoke(
                    replacementId,
                    replacementSession,
                    interruptedStep,
                    normalizedDispatchRequest.authoritative
                )
                synchronized(replacement) {
                    replacementSession.play {
                        tagTransition = ActionTagRuntime.beginStartTransition(
                            owner,
                            replacementId,
                            normalizedDispatchRequest,
                            logicalRetireInstanceIds
                        )
                    }.also {
                        tagTransition?.commit()
                    }
                }
            } catch (error: Exception) {
                // Undoes a transition that had already begun; the session is then interrupted so
                // it is not left half started.
                tagTransition?.rollback()
                logger.error(
                    "[PlaybackInstanceLifecycle] event=start_failed owner={} instance={} action={}",
                    ownerLabel(owner),
                    replacementId.uuid,
                    current.assetId,
                    error
                )
                try {
                    synchronized(replacement) { replacementSession.interrupt() }
                } catch (interruptFailure: Exception) {
                    logger.error(
                        "[PlaybackInstanceLifecycle] event=start_failure_interrupt_failed owner={} instance={} action={}",
                        ownerLabel(owner),
                        replacementId.uuid,
                        current.assetId,
                        interruptFailure
                    )
                }
                null
            }
            // Reconciliation happens in a fresh lock section because lock was released while the
            // callbacks and play ran.
            synchronized(lock) {
                val instances = actionInstancesByOwner[owner]
                if (startedStep == null) {
                    // 启动失败：移除未能成功启动的替换实例，原实例保持不变。
                    if (instances?.get(replacementId) === replacement) {
                        instances.remove(replacementId)
                    }
                } else {
                    // 启动成功：被逻辑退役的实例不再接收映射输入；尚无 session 的准备实例直接移除。
                    logicalRetireInstanceIds.forEach { retiredId ->
                        instances?.get(retiredId)?.acceptsMappedInput = false
                    }
                    // A current instance that already had a session is not removed here; only its
                    // mapped input is closed, and only if it is in the retire set.
                    if (current.session == null &&
                        instances?.get(currentInstanceId) === current
                    ) {
                        instances.remove(currentInstanceId)
                    }
                }
            }
            // True means the replacement was published, even if starting failed; the null
            // startedStep in the result carries the failure.
            true
        }
        if (!committed) return null

        // Cancel targets are removed only after a successful start and outside the current
        // instance's lock. The current, replacement and replaced source ids are skipped, so the
        // caller decides how to retire the source.
        startedStep?.let { _ ->
            dispatchDecision.cancelTargets.forEach { cancelledId ->
                if (cancelledId == currentInstanceId ||
                    cancelledId == replacementId ||
                    cancelledId == replacedSourceInstanceId
                ) return@forEach
                // 移除调度决定取消的其它实例。
                if (removeAction(owner, cancelledId) &&
                    DbeRuntimeDiagnostics.actionTraceEnabled() &&
                    logger.isInfoEnabled
                ) {
                    logger.info(
                        "[ActionTagRule] event=cancel action={} instance={} target_instance={}",
                        normalizedDispatchRequest.actionId,
                        replacementId.uuid,
                        cancelledId.uuid
                    )
                }
            }
        }

        // created is true even on a failed start, by which point the replacement has been removed
        // again; callers tell success by startedStep.
        val result = ActionPlaybackRequestResult(
            instanceId = replacementId,
            session = replacementSession,
            interruptedStep = interruptedStep,
            startedStep = startedStep,
            created = true
        )
        if (result.startedStep == null) {
            logger.debug(
                "[PlaybackInstanceLifecycle] event=request_start_failed_rolled_back owner={} previous={} instance={} requestSequence={} requestSource={} action={}",
                ownerLabel(owner),
                currentInstanceId.uuid,
                result.instanceId.uuid,
                requestSequence,
                normalizedSource,
                result.session.asset.id
            )
        }
        return result
    }

    /**
     * 按需推进一个实例；同一逻辑帧（frameKey）的重复调用返回缓存结果，不重复推进。
     */
    fun advanceAction(
        owner: Any?,
        instanceId: PlaybackInstanceId?,
        frameKey: ActionPlaybackFrameKey,
        authoredSeconds: Double
    ): ActionPlaybackFrameSnapshot? {
        // Checked before the null checks, so a negative, NaN or infinite time throws even when
        // owner or id is null.
        require(abs(authoredSeconds) <= Double.MAX_VALUE && authoredSeconds >= 0.0) { "动画时间无效。" }
        if (owner == null || instanceId == null) return null
        val managed = synchronized(lock) {
            actionInstancesByOwner[owner]?.get(instanceId)
        } ?: return null
        val frame = synchronized(managed) {
            if (!isCurrent(owner, instanceId, managed)) return null
            val cached = managed.lastFrameStep
            // A repeated frame key returns the cached step with advanced false. The session and
            // pending ranges are untouched, so resolveActionRootMotion keeps reusing its result
            // for this frame.
            if (managed.lastFrameKey == frameKey && cached != null) {
                if (rootMotionTraceEnabled()) {
                    val rootMotionEnabled = managed.session?.asset?.rootMotion?.enabled == true
                    if (rootMotionEnabled) {
                        val sample = managed.animationSequence?.sampleAt(cached.snapshot.position)
                        DbeCore.LOGGER.info(
                            "[ActionRootMotionCursor] event=advance_cached side={} entity={} action={} instance={} physicsTick={} graphFrame={} actionTime={} cycle={} segment={} localTime={} motionRevision={} rangeCount={}",
                            ownerSide(owner),
                            ownerEntityId(owner),
                            managed.assetId,
                            instanceId.uuid,
                            frameKey.physicsTick,
                            frameKey.graphLifecycleFrame,
                            cached.snapshot.position,
                            cached.snapshot.cycle,
                            sample?.segment?.animationName ?: "none",
                            sample?.localTime ?: -1.0,
                            managed.motionRevision,
                            managed.pendingMotionRanges.size
                        )
                    }
                }
                ActionPlaybackFrameSnapshot(
                    frameKey = frameKey,
                    instance = buildInstanceSnapshot(instanceId, managed, cached),
                    advanced = false
                )
            } else {
                // A prepared instance with no session cannot advance and yields null without
                // touching the cache.
                val session = managed.session ?: return null
                // Advancing first and then resetting motion state means the ranges queued below
                // describe exactly this step. Each traversed range lies within one cycle, which is
                // why from and to share range.cycle.
                val step = session.advanceAuthoredTime(authoredSeconds)
                managed.beginMotionAdvance()
                // Without root motion or a sequence the ranges stay empty after the reset, so the
                // next resolve samples nothing and returns ZERO.
                if (session.asset.rootMotion.enabled) {
                    val sequence = managed.animationSequence
                    if (sequence != null) {
                        step.traversedRanges.forEach { range ->
                            managed.pendingMotionRanges += sequence.motionRangesBetween(
                                fromPosition = range.from,
                                fromCycle = range.cycle,
                                toPosition = range.to,
                                toCycle = range.cycle
                            )
                        }
                        if (rootMotionTraceEnabled()) {
                            val sample = sequence.sampleAt(step.snapshot.position)
                            val traversed = step.traversedRanges.joinToString(";") {
                                "${it.from}->${it.to}@${it.cycle}"
                            }
                            val motionRanges = managed.pendingMotionRanges.joinToString(";") {
                                "${it.segment.animationName}:${it.fromLocalTime}->${it.toLocalTime}@${it.cycle}"
                            }
                            DbeCore.LOGGER.info(
                                "[ActionRootMotionCursor] event=advance side={} entity={} action={} instance={} physicsTick={} graphFrame={} authoredSeconds={} actionTime={} cycle={} segment={} segmentStart={} localTime={} traversed={} motionRevision={} rangeCount={} ranges={}",
                                ownerSide(owner),
                                ownerEntityId(owner),
                                managed.assetId,
                                instanceId.uuid,
                                frameKey.physicsTick,
                                frameKey.graphLifecycleFrame,
                                authoredSeconds,
                                step.snapshot.position,
                                step.snapshot.cycle,
                                sample.segment.animationName,
                                sample.segment.startTime,
                                sample.localTime,
                                traversed.ifBlank { "none" },
                                managed.motionRevision,
                                managed.pendingMotionRanges.size,
                                motionRanges.ifBlank { "none" }
                            )
                        }
                    }
                }
                // Stored only on a real advance; together with the key check above this makes a
                // second call with the same key a pure read.
                managed.lastFrameKey = frameKey
                managed.lastFrameStep = step
                ActionPlaybackFrameSnapshot(
                    frameKey = frameKey,
                    instance = buildInstanceSnapshot(instanceId, managed, step),
                    advanced = true
                )
            }
        }
        // 进入终止状态时释放该实例的动作标签。
        val terminal = frame?.instance?.step?.snapshot?.status
        // Evaluated outside the instance lock and on cached frames too, so tags are deactivated
        // again on every call while the step stays terminal.
        if (terminal == ActionPlaybackStatus.COMPLETED ||
            terminal == ActionPlaybackStatus.INTERRUPTED
        ) ActionTagRuntime.deactivate(owner, instanceId)
        return frame
    }

    /**
     * 仅当该逻辑帧仍是本实例的最新快照、且缓存步骤仍为 expectedStep 时，才替换缓存的步骤。
     */
    fun updateActionFrameSnapshot(
        owner: Any?,
        instanceId: PlaybackInstanceId?,
        frameKey: ActionPlaybackFrameKey,
        expectedStep: ActionPlaybackStep,
        step: ActionPlaybackStep
    ): Boolean {
        // Compare-and-set on the cached step by identity. A caller that got step S for key K and
        // derived S2 replaces it only if the cache still holds K and S; any stop, resume, rate
        // change, jump or sync in between makes it fail.
        if (owner == null || instanceId == null) return false
        val managed = synchronized(lock) {
            actionInstancesByOwner[owner]?.get(instanceId)
        } ?: return false
        synchronized(managed) {
            if (!isCurrent(owner, instanceId, managed)) return false
            return when {
                managed.lastFrameKey != frameKey -> false
                managed.lastFrameStep !== expectedStep -> false
                else -> {
                    managed.lastFrameStep = step
                    true
                }
            }
        }
    }

    /**
     * 中断实例的播放但不移除实例；中断成功时释放其动作标签。
     */
    fun interruptAction(owner: Any?, instanceId: PlaybackInstanceId?): ActionPlaybackStep? {
        // An instance without a session, or one that is no longer current, yields null and keeps
        // its tags.
        if (owner == null || instanceId == null) return null
        val managed = synchronized(lock) {
            actionInstancesByOwner[owner]?.get(instanceId)
        } ?: return null
        val step = synchronized(managed) {
            if (!isCurrent(owner, instanceId, managed)) return null
            val session = managed.session
            val interrupted = session?.interrupt()?.also {
                // 中断后清空全部运动状态，包括视觉同步补播区间。
                managed.clearMotionState()
                // The cache is refreshed only when a frame has been cached, so a same-frame
                // advanceAction reports the interrupted state instead of the old step.
                if (managed.lastFrameKey != null) managed.lastFrameStep = it
            }
            interrupted
        }
        if (step != null) ActionTagRuntime.deactivate(owner, instanceId)
        return step
    }

    /**
     * 读取最近一次逻辑推进留下的运动区间；读取本身不会推进游标。
     */
    internal fun readActionMotionRanges(
        owner: Any?,
        instanceId: PlaybackInstanceId?
    ): List<ActionAnimationSequenceRange> {
        // Returns a copy, so the caller can neither see later advances nor mutate the queued
        // ranges; the ranges stay until the next advance or clear.
        if (owner == null || instanceId == null) return emptyList()
        val managed = synchronized(lock) {
            actionInstancesByOwner[owner]?.get(instanceId)
        } ?: return emptyList()
        synchronized(managed) {
            if (!isCurrent(owner, instanceId, managed)) return emptyList()
            return managed.pendingMotionRanges.toList()
        }
    }

    /**
     * 运动修订号不变时复用已缓存的根运动采样结果。
     */
    fun resolveActionRootMotion(
        owner: Any?,
        instanceId: PlaybackInstanceId?,
        holder: AnimationAnimatable<*>
    ): ActionRootMotionFrameSnapshot? {
        if (owner == null || instanceId == null) return null
        val managed = synchronized(lock) {
            actionInstancesByOwner[owner]?.get(instanceId)
        } ?: return null
        synchronized(managed) {
            if (!isCurrent(owner, instanceId, managed)) return null
            // 存在视觉同步补播区间时，从中取出本次可补播的部分。
            val visualSyncGap = managed.pendingRootMotionVisualSyncGap
            // The replay batch is taken on every call but applied only when recomputing, so a call
            // with an unchanged revision leaves the gap untouched.
            val visualSyncBatch = visualSyncGap?.let {
                takeRootMotionVisualReplayBatch(it.ranges, managed.pendingMotionRanges)
            } ?: ActionRootMotionVisualCatchUpBatch(
                consumed = emptyList(),
                remaining = emptyList()
            )
            // True after an advance, a sync that queued catch-up ranges, or the first resolve;
            // false after clearMotionState or a repeated resolve.
            val recomputed = managed.resolvedMotionRevision != managed.motionRevision
            if (recomputed) {
                // 有补播区间时只采样补播部分，否则采样当前推进的区间。
                val sampledRanges = if (visualSyncGap != null) {
                    visualSyncBatch.consumed
                } else {
                    managed.pendingMotionRanges
                }
                // While a gap exists, only its consumed batch is sampled in that call and the
                // ordinary pending ranges are passed to the batch helper rather than sampled
                // directly.
                managed.resolvedRootMotion = sampleActionRootMotionRanges(
                    managed = managed,
                    holder = holder,
                    ranges = sampledRanges
                )
                // Marking the revision as resolved makes a second resolve in the same frame return
                // the cached delta instead of sampling again.
                managed.resolvedMotionRevision = managed.motionRevision
                // 尚未补播的区间保留到下一次解析。
                managed.pendingRootMotionVisualSyncGap = visualSyncGap
                    ?.takeIf { visualSyncBatch.remaining.isNotEmpty() }
                    ?.copy(ranges = visualSyncBatch.remaining)
            }
            // Returns a copy with its own quaternion, so a caller that mutates the rotation cannot
            // corrupt the cached result.
            val result = ActionRootMotionFrameSnapshot(
                rootMotion = copyRootMotion(managed.resolvedRootMotion),
                rangeCount = managed.pendingMotionRanges.size,
                revision = managed.motionRevision
            )
            // Logs catch-up only when a replay batch was actually sampled in this call.
            if (rootMotionTraceEnabled() && recomputed &&
                visualSyncGap != null && visualSyncBatch.consumed.isNotEmpty()
            ) {
                val delta = result.rootMotion.translation
                val currentRanges = managed.pendingMotionRanges.joinToString(";") {
                    "${it.segment.animationName}:${it.fromLocalTime}->${it.toLocalTime}@${it.cycle}"
                }
                val replayRanges = visualSyncBatch.consumed.joinToString(";") {
                    "${it.segment.animationName}:${it.fromLocalTime}->${it.toLocalTime}@${it.cycle}"
                }
                DbeCore.LOGGER.info(
                    "[ActionRootMotionCatchUp] side={} entity={} action={} instance={} beforeTime={} synchronizedTime={} replayRanges={} remainingRangeCount={} queuedCurrentRanges={} appliedDelta=({}, {}, {})",
                    ownerSide(owner),
                    ownerEntityId(owner),
                    managed.assetId,
                    instanceId.uuid,
                    visualSyncGap.beforePosition,
                    visualSyncGap.synchronizedPosition,
                    replayRanges,
                    visualSyncBatch.remaining.size,
                    currentRanges.ifBlank { "none" },
                    delta.x,
                    delta.y,
                    delta.z
                )
            }
            if (rootMotionTraceEnabled()) {
                val rootMotionEnabled = managed.session?.asset?.rootMotion?.enabled == true
                if (rootMotionEnabled) {
                    val playback = managed.session?.snapshot()
                    val sample = playback?.let {
                        managed.animationSequence?.sampleAt(it.position)
                    }
                    val delta = result.rootMotion.translation
                    DbeCore.LOGGER.info(
                        "[ActionRootMotionCursor] event=resolve side={} entity={} action={} instance={} recomputed={} actionTime={} cycle={} segment={} localTime={} motionRevision={} resolvedRevision={} rangeCount={} delta=({}, {}, {})",
                        ownerSide(owner),
                        ownerEntityId(owner),
                        managed.assetId,
                        instanceId.uuid,
                        recomputed,
                        playback?.position ?: -1.0,
                        playback?.cycle ?: -1L,
                        sample?.segment?.animationName ?: "none",
                        sample?.localTime ?: -1.0,
                        managed.motionRevision,
                        managed.resolvedMotionRevision,
                        result.rangeCount,
                        delta.x,
                        delta.y,
                        delta.z
                    )
                }
            }
            return result
        }
    }

    private fun sampleActionRootMotionRanges(
        managed: ManagedActionInstance,
        holder: AnimationAnimatable<*>,
        ranges: List<ActionAnimationSequenceRange>
    ): RootMotionData {
        // Returns ZERO when there is no session, no model index, root motion is disabled or there
        // is nothing to sample, without creating any sampling instances.
        val session = managed.session ?: return RootMotionData.ZERO
        val settings = session.asset.rootMotion
        val modelIndex = managed.modelIndex ?: return RootMotionData.ZERO
        if (!settings.enabled || ranges.isEmpty()) return RootMotionData.ZERO
        val origin = ModelOrigin.getOrEmpty(modelIndex)
        // samplingModel is null when the model origin lacks the configured root bone; it is passed
        // on as null rather than aborting sampling.
        val samplingModel = origin.takeIf { it.getBone(settings.rootBoneName) != null }
        return accumulateActionRootMotion(ranges) { range, time ->
            sampleRangeKeyData(
                modelIndex = modelIndex,
                managed = managed,
                settings = settings,
                samplingModel = samplingModel,
                holder = holder,
                range = range,
                time = time
            )
        }
    }

    private fun sampleRangeKeyData(
        modelIndex: ModelIndex,
        managed: ManagedActionInstance,
        settings: ActionRootMotionConfig,
        samplingModel: ModelOrigin?,
        holder: AnimationAnimatable<*>,
        range: ActionAnimationSequenceRange,
        time: Float
    ): AnimationPlaybackKeyData? {
        val animationName = range.segment.animationName
        val animation = AnimationClipSet.getOrEmpty(modelIndex).getAnimation(animationName)
        // A missing animation makes this sample null, and accumulateActionRootMotion then skips
        // the whole range.
        if (animation == null) {
            // 每个实例对同一缺失动画只记录一次。
            if (managed.rootMotionDiagnosticKeys.add("missing_animation:$animationName")) {
                logger.warn(
                    "[ActionRootMotion] sample_failed action={} segment={} reason=missing_animation",
                    managed.assetId,
                    animationName
                )
            }
            return null
        }
        // Created once per animation name with the clip's length, a ONCE loop and selfDriving
        // false, then reused for every later range and time in this managed instance.
        val instance = managed.rootMotionInstances.getOrPut(animationName) {
            AnimationPlaybackInstance(holder, AnimationIndex(modelIndex, animationName)).apply {
                maxLength = animation.animationLength
                loopOverride = AnimationLoop.ONCE
                selfDriving = false
            }
        }
        return RootMotionSampling.sampleRootMotionTransform(
            instance = instance,
            boneName = settings.rootBoneName,
            time = time,
            model = samplingModel
        )
    }

    /**
     * 逐区间累加起止采样之间的位移与旋转差；没有任何区间采样成功时返回零运动。
     */
    internal fun accumulateActionRootMotion(
        ranges: List<ActionAnimationSequenceRange>,
        sample: (ActionAnimationSequenceRange, Float) -> AnimationPlaybackKeyData?
    ): RootMotionData {
        var translation: Vec3 = Vec3.ZERO
        val rotation = Quaternionf()
        var sampled = false
        ranges.forEach { range ->
            val start = sample(range, range.fromLocalTime.toFloat()) ?: return@forEach
            val end = sample(range, range.toLocalTime.toFloat()) ?: return@forEach
            translation = translation.add(end.position.subtract(start.position))
            rotation.mul(deltaRotation(start.rotation, end.rotation))
            sampled = true
        }
        // Tracking sampled separately from the sums distinguishes "nothing sampled" (ZERO) from
        // ranges that sampled but moved nothing.
        return if (sampled) {
            RootMotionData(translation, rotation, 1.0f, 1.0f)
        } else {
            RootMotionData.ZERO
        }
    }

    /**
     * Builds quaternions from the Euler vectors with rotateZYX, whose angles JOML takes in
     * radians, and returns current times the inverse of previous. A rotation about one axis from
     * 0.1 to 0.3 gives a delta of 0.2 about that axis.
     */
    private fun deltaRotation(previous: Vec3, current: Vec3): Quaternionf {
        val previousQuaternion = Quaternionf()
            .rotateZYX(previous.z.toFloat(), previous.y.toFloat(), previous.x.toFloat())
        val currentQuaternion = Quaternionf()
            .rotateZYX(current.z.toFloat(), current.y.toFloat(), current.x.toFloat())
        return Quaternionf(previousQuaternion).invert().premul(currentQuaternion)
    }

    /**
     * The data-class copy alone would share the same Quaternionf object, so the rotation is copied
     * explicitly.
     */
    private fun copyRootMotion(rootMotion: RootMotionData): RootMotionData =
        rootMotion.copy(rotation = Quaternionf(rootMotion.rotation))

    /**
     * 停止实例的通知并关闭映射输入，但不移除实例。
     */
    fun stopActionNotifications(owner: Any?, instanceId: PlaybackInstanceId?): ActionPlaybackStep? {
        // Closing mapped input and clearing the buffer discards any inputs already offered;
        // resuming reopens input but cannot bring them back.
        if (owner == null || instanceId == null) return null
        val managed = synchronized(lock) {
            actionInstancesByOwner[owner]?.get(instanceId)
        } ?: return null
        synchronized(managed) {
            if (!isCurrent(owner, instanceId, managed)) return null
            val session = managed.session ?: return null
            managed.acceptsMappedInput = false
            managed.inputBuffer.clear()
            val step = session.stopNotifications()
            // The cache is refreshed only while a frame is cached, matching the other mutators.
            if (managed.lastFrameKey != null) managed.lastFrameStep = step
            return step
        }
    }

    /** 恢复实例的通知，并按激活时保存的输入权威重新开放映射输入。 */
    fun resumeActionNotifications(owner: Any?, instanceId: PlaybackInstanceId?): ActionPlaybackStep? {
        if (owner == null || instanceId == null) return null
        val managed = synchronized(lock) {
            actionInstancesByOwner[owner]?.get(instanceId)
        } ?: return null
        synchronized(managed) {
            if (!isCurrent(owner, instanceId, managed)) return null
            val session = managed.session ?: return null
            // Restores the flag from the authority saved at activation, so a non-authoritative
            // instance stays closed after a resume.
            managed.acceptsMappedInput = managed.mappedInputAuthoritative
            val step = session.resumeNotifications()
            if (managed.lastFrameKey != null) managed.lastFrameStep = step
            return step
        }
    }

    fun setActionPlayRate(
        owner: Any?,
        instanceId: PlaybackInstanceId?,
        playRate: Double
    ): ActionPlaybackStep? {
        // Checking playRate is left to the session; a missing session or stale instance yields
        // null and leaves the cache alone.
        if (owner == null || instanceId == null) return null
        val managed = synchronized(lock) {
            actionInstancesByOwner[owner]?.get(instanceId)
        } ?: return null
        synchronized(managed) {
            if (!isCurrent(owner, instanceId, managed)) return null
            val step = managed.session?.setPlayRate(playRate) ?: return null
            if (managed.lastFrameKey != null) managed.lastFrameStep = step
            return step
        }
    }

    /** 把实例的播放游标同步到给定位置，并为跳过的区间记录根运动补播。 */
    fun synchronizeActionVisualCursor(
        owner: Any?,
        instanceId: PlaybackInstanceId?,
        position: Double,
        cycle: Long,
        synchronizedStatus: ActionPlaybackStatus,
        synchronizedPlayRate: Double,
        loopCycle: Long = cycle,
        allowTerminalReset: Boolean = false,
        sectionJumpTargetTime: Double? = null
    ): ActionPlaybackSnapshot? {
        if (owner == null || instanceId == null) return null
        val managed = synchronized(lock) {
            actionInstancesByOwner[owner]?.get(instanceId)
        } ?: return null
        synchronized(managed) {
            if (!isCurrent(owner, instanceId, managed)) return null
            val session = managed.session ?: return null
            // The pre-sync snapshot is needed both to detect a moved cursor and as the start of
            // the catch-up ranges.
            val before = session.snapshot()
            val snapshot = session.synchronizeVisualCursor(
                synchronizedPosition = position,
                synchronizedCycle = cycle,
                synchronizedStatus = synchronizedStatus,
                synchronizedPlayRate = synchronizedPlayRate,
                loopCycle = loopCycle,
                allowTerminalReset = allowTerminalReset
            )
            // 游标被移动时丢弃已排队的运动区间，但保留视觉同步补播区间。
            val cursorChanged = snapshot.cycle != before.cycle ||
                abs(snapshot.position - before.position) > 1.0E-6
            // A move of more than 1e-6 counts as changed, so 1.0 to 1.0000005 keeps the queued
            // ranges, while 1.0 to 1.1 or a cycle change drops them.
            if (cursorChanged) managed.clearMotionState(false)
            if (session.asset.rootMotion.enabled) {
                val sequence = managed.animationSequence
                // A null start means the helper found nothing to catch up, and no gap is recorded.
                val catchUpStart = resolveRootMotionVisualCatchUpStart(
                    beforePosition = before.position,
                    beforeCycle = before.cycle,
                    afterPosition = snapshot.position,
                    afterCycle = snapshot.cycle,
                    externalJumpTargetTime = sectionJumpTargetTime
                )
                val catchUpRanges = if (sequence == null || catchUpStart == null) {
                    emptyList()
                } else {
                    sequence.motionRangesBetween(
                        fromPosition = catchUpStart.position,
                        fromCycle = catchUpStart.cycle,
                        toPosition = snapshot.position,
                        toCycle = snapshot.cycle
                    )
                }
                // After syncs from 1.0 to 1.5 and then 1.5 to 2.0, beforePosition stays 1.0,
                // synchronizedPosition becomes 2.0 and both batches of ranges are queued in order.
                if (catchUpRanges.isNotEmpty()) {
                    val previous = managed.pendingRootMotionVisualSyncGap
                    // 连续同步时起点保持为第一次同步之前的位置，补播区间依次追加。
                    managed.pendingRootMotionVisualSyncGap = RootMotionVisualSyncGap(
                        beforePosition = previous?.beforePosition ?: before.position,
                        synchronizedPosition = snapshot.position,
                        ranges = previous?.ranges.orEmpty() + catchUpRanges
                    )
                    // clearMotionState may just have marked the revision resolved, so this bump is
                    // what makes the next resolve replay the gap.
                    managed.motionRevision += 1L
                }
            }
            if (rootMotionTraceEnabled() && session.asset.rootMotion.enabled) {
                val sample = managed.animationSequence?.sampleAt(snapshot.position)
                DbeCore.LOGGER.info(
                    "[ActionRootMotionCursor] event=visual_sync side={} entity={} action={} instance={} beforeTime={} beforeCycle={} targetTime={} targetCycle={} afterTime={} afterCycle={} segment={} localTime={} motionRevision={} motionStateAction={}",
                    ownerSide(owner),
                    ownerEntityId(owner),
                    managed.assetId,
                    instanceId.uuid,
                    before.position,
                    before.cycle,
                    position,
                    cycle,
                    snapshot.position,
                    snapshot.cycle,
                    sample?.segment?.animationName ?: "none",
                    sample?.localTime ?: -1.0,
                    managed.motionRevision,
                    if (cursorChanged) "clear" else "preserve"
                )
            }
            // The frame key is kept, so a same-frame advanceAction returns the synchronized
            // position instead of advancing again.
            if (managed.lastFrameKey != null) {
                managed.lastFrameStep = ActionPlaybackStep(snapshot)
            }
            return snapshot
        }
    }

    /**
     * 在实例锁内同步 Window 关闭。
     */
    fun synchronizeActionWindowClose(
        owner: Any?,
        instanceId: PlaybackInstanceId?,
        windowId: UUID,
        animationTime: Double,
        cycle: Long
    ): ActionPlaybackStep? {
        if (owner == null || instanceId == null) return null
        val managed = synchronized(lock) {
            actionInstancesByOwner[owner]?.get(instanceId)
        } ?: return null
        synchronized(managed) {
            if (!isCurrent(owner, instanceId, managed)) return null
            // The cached frame step is not refreshed here, unlike the other session mutators.
            return managed.session?.synchronizeWindowClose(windowId, animationTime, cycle)
        }
    }

    /** lastFrameKey 保持不变，只替换缓存的步骤。 */
    fun jumpActionWithinAction(
        owner: Any?,
        instanceId: PlaybackInstanceId?,
        targetTime: Double
    ): ActionPlaybackStep? {
        if (owner == null || instanceId == null) return null
        val managed = synchronized(lock) {
            actionInstancesByOwner[owner]?.get(instanceId)
        } ?: return null
        synchronized(managed) {
            if (!isCurrent(owner, instanceId, managed)) return null
            val session = managed.session ?: return null
            // A jump the session refuses returns null before any state changes, so queued motion
            // and the cache survive it.
            if (!session.authorizeJump(targetTime)) return null
            val before = session.snapshot()
            // 跳转前清空全部运动状态。
            managed.clearMotionState()
            val step = session.jumpWithinAction(targetTime)
            if (rootMotionTraceEnabled() && session.asset.rootMotion.enabled) {
                val sample = managed.animationSequence?.sampleAt(step.snapshot.position)
                DbeCore.LOGGER.info(
                    "[ActionRootMotionCursor] event=internal_jump side={} entity={} action={} instance={} beforeTime={} beforeCycle={} targetTime={} afterTime={} afterCycle={} segment={} localTime={} motionRevision={} action=clear_motion_state",
                    ownerSide(owner),
                    ownerEntityId(owner),
                    managed.assetId,
                    instanceId.uuid,
                    before.position,
                    before.cycle,
                    targetTime,
                    step.snapshot.position,
                    step.snapshot.cycle,
                    sample?.segment?.animationName ?: "none",
                    sample?.localTime ?: -1.0,
                    managed.motionRevision
                )
            }
            if (managed.lastFrameKey != null) managed.lastFrameStep = step
            return step
        }
    }

    /**
     * Also true for a prepared instance without a session, unlike actionInstanceIds and
     * activeActionCount.
     */
    fun containsAction(owner: Any?, instanceId: PlaybackInstanceId?): Boolean {
        if (owner == null || instanceId == null) return false
        return synchronized(lock) {
            actionInstancesByOwner[owner]?.containsKey(instanceId) == true
        }
    }

    /**
     * 从 owner 移除实例，释放其动作标签并中断其 session。
     */
    fun removeAction(owner: Any?, instanceId: PlaybackInstanceId?): Boolean {
        if (owner == null || instanceId == null) return false
        // The owner's entry is dropped when its last instance goes, and the missing marker is
        // cleared so a later lookup of this id warns again.
        val (removedInstance, remaining) = synchronized(lock) {
            val instances = actionInstancesByOwner[owner]
            val removed = instances?.remove(instanceId)
            if (instances != null && instances.isEmpty()) {
                actionInstancesByOwner.remove(owner)
            }
            missingActionResolutionsByOwner[owner]?.remove(instanceId)
            removed to (actionInstancesByOwner[owner]?.size ?: 0)
        }
        val removed = removedInstance ?: return false
        // Tags are released before the session is interrupted, and both happen after lock is
        // released.
        ActionTagRuntime.deactivate(owner, instanceId)
        val session = removed.session
        try {
            synchronized(removed) {
                // Clearing the cache and motion state under the instance lock makes a thread still
                // holding this object see no stale frame. An interrupt failure is only logged, and
                // the call still reports true.
                removed.invalidateFrameSnapshot(clearMotionRanges = true)
                session?.interrupt()
            }
        } catch (error: Exception) {
            val id = session?.asset?.id ?: removed.assetId
            logger.error(
                "[PlaybackInstanceLifecycle] event=remove_interrupt_failed owner={} instance={} action={}",
                ownerLabel(owner),
                instanceId.uuid,
                id,
                error
            )
        }
        return true
    }

    /**
     * 返回 owner 下已有 session 的实例 id。
     */
    fun actionInstanceIds(owner: Any): Set<PlaybackInstanceId> = synchronized(lock) {
        // Prepared instances without a session are left out, whatever the status of the others.
        actionInstancesByOwner[owner]
            ?.filterValues { it.session != null }
            ?.keys
            ?.toSet()
            ?: emptySet()
    }

    internal fun activeActionCount(owner: Any): Int = synchronized(lock) {
        // Counts every instance that has a session, including completed or interrupted ones.
        actionInstancesByOwner[owner]?.count { it.value.session != null } ?: 0
    }

    /**
     * Every cursor and catch-up trace below logs when either diagnostics switch is on.
     */
    private fun rootMotionTraceEnabled(): Boolean {
        return RootMotionDiagnostics.issueTraceEnabled() || RootMotionDiagnostics.verboseEnabled()
    }

    private fun ownerSide(owner: Any?): String {
        // Non-entity owners are labeled unknown, and ownerEntityId gives -1 for them.
        val entity = owner as? Entity ?: return "unknown"
        return if (entity.level().isClientSide) "client" else "server"
    }

    private fun ownerEntityId(owner: Any?): Int =
        (owner as? Entity)?.id ?: -1

    /**
     * 判断 owner 是否有指定包与动作 id 的实例正在播放或暂停。
     */
    fun isActionActive(owner: Any?, packId: String, actionId: String): Boolean {
        // A blank actionId is never active, and packId gets the same "default" normalization used
        // by prepareAction.
        if (owner == null || actionId.isBlank()) return false
        val normalizedPackId = packId.trim().ifEmpty { "default" }
        // The values are copied under lock and each instance is then inspected under its own
        // monitor, without an isCurrent check.
        return synchronized(lock) {
            actionInstancesByOwner[owner]?.values?.toList().orEmpty()
        }.any { managed ->
            synchronized(managed) {
                val session = managed.session ?: return@synchronized false
                val status = session.snapshot().status
                managed.packId == normalizedPackId &&
                    session.asset.id == actionId &&
                    (status == ActionPlaybackStatus.PLAYING ||
                        status == ActionPlaybackStatus.PAUSED)
            }
        }
    }

    /**
     * 判断 owner 是否有匹配该请求 id 的实例正在播放或暂停。
     */
    fun isRequestActive(owner: Any?, requestId: String): Boolean {
        // Matching is done by the session's matchesDispatchRequest, and only a PLAYING or PAUSED
        // session counts.
        if (owner == null || requestId.isBlank()) return false
        return synchronized(lock) {
            actionInstancesByOwner[owner]?.values?.toList().orEmpty()
        }.any { managed ->
            synchronized(managed) {
                val session = managed.session ?: return@synchronized false
                val status = session.snapshot().status
                session.matchesDispatchRequest(requestId) &&
                    (status == ActionPlaybackStatus.PLAYING ||
                        status == ActionPlaybackStatus.PAUSED)
            }
        }
    }

    fun acceptMappedInput(
        owner: Any?,
        inputTag: String,
        gameTick: Long
    ): ActionMappedInputAcceptance? {
        if (owner == null || inputTag.isBlank()) return null
        // A sequence number is drawn for every non-blank input, even one that ends up rejected. It
        // runs 1, 2, 3 and wraps from Long.MAX_VALUE back to 1, so it is never 0.
        val sequence = mappedInputSequence.updateAndGet { current ->
            if (current == Long.MAX_VALUE) 1L else current + 1L
        }
        // Pairs are copied under lock so the scan below can lock each instance without holding
        // lock.
        val instances = synchronized(lock) {
            actionInstancesByOwner[owner]?.toList().orEmpty()
        }
        val traceInput = DbeRuntimeDiagnostics.actionTraceEnabled() && DbeCore.LOGGER.isDebugEnabled
        if (traceInput) {
            DbeCore.LOGGER.debug(
                "[ActionInputTrace] stage=instance_scan owner={} input={} server_sequence={} game_tick={} instance_count={}",
                ownerLabel(owner),
                inputTag,
                sequence,
                gameTick,
                instances.size
            )
        }
        // Skips instances that are no longer current, closed to mapped input, without a session,
        // or neither playing nor paused; the rest become candidates only if an active window
        // matches the tag.
        val candidates = instances.mapNotNull { (instanceId, managed) ->
            synchronized(managed) {
                if (!isCurrent(owner, instanceId, managed)) {
                    if (traceInput) {
                        DbeCore.LOGGER.debug(
                            "[ActionInputTrace] stage=instance_check owner={} instance={} action={} decision=skip reason=not_current",
                            ownerLabel(owner),
                            instanceId.uuid,
                            managed.assetId
                        )
                    }
                    return@synchronized null
                }
                if (!managed.acceptsMappedInput) {
                    if (traceInput) {
                        DbeCore.LOGGER.debug(
                            "[ActionInputTrace] stage=instance_check owner={} instance={} action={} decision=skip reason={}",
                            ownerLabel(owner),
                            instanceId.uuid,
                            managed.assetId,
                            if (managed.mappedInputAuthoritative) "input_disabled" else "mirrored_visual"
                        )
                    }
                    return@synchronized null
                }
                val session = managed.session
                if (session == null) {
                    if (traceInput) {
                        DbeCore.LOGGER.debug(
                            "[ActionInputTrace] stage=instance_check owner={} instance={} action={} decision=skip reason=no_session",
                            ownerLabel(owner),
                            instanceId.uuid,
                            managed.assetId
                        )
                    }
                    return@synchronized null
                }
                val snapshot = session.snapshot()
                if (snapshot.status != ActionPlaybackStatus.PLAYING &&
                    snapshot.status != ActionPlaybackStatus.PAUSED
                ) {
                    if (traceInput) {
                        DbeCore.LOGGER.debug(
                            "[ActionInputTrace] stage=instance_check owner={} instance={} action={} decision=skip reason=status status={} action_time={}",
                            ownerLabel(owner),
                            instanceId.uuid,
                            session.asset.id,
                            snapshot.status,
                            snapshot.position
                        )
                    }
                    return@synchronized null
                }
                // Only windows whose ids appear in the snapshot's active set are offered the
                // input.
                val activeWindows = session.asset.windows
                    .filter { it.id in snapshot.activeWindowIds }
                val match = ActionInputBuffer.match(activeWindows, inputTag)
                if (traceInput) {
                    DbeCore.LOGGER.debug(
                        "[ActionInputTrace] stage=instance_check owner={} instance={} action={} slot={} status={} action_time={} active_windows={} decision={} cache_seconds={} priority={} activation_order={}",
                        ownerLabel(owner),
                        instanceId.uuid,
                        session.asset.id,
                        session.asset.slotId.orEmpty(),
                        snapshot.status,
                        snapshot.position,
                        activeWindows.joinToString(";") { "${it.typeId}:${it.id}:${it.startTime}-${it.endTime}" },
                        if (match == null) "no_match" else "candidate",
                        match?.cacheSeconds ?: 0.0,
                        match?.priority ?: 0,
                        managed.inputActivationOrder
                    )
                }
                match?.let {
                    MappedInputCandidate(
                        instanceId = instanceId,
                        managed = managed,
                        match = it,
                        actionId = session.asset.id,
                        slotId = session.asset.slotId.orEmpty(),
                        activationOrder = managed.inputActivationOrder
                    )
                }
            }
        }
        if (traceInput) {
            DbeCore.LOGGER.debug(
                "[ActionInputTrace] stage=instance_select owner={} input={} server_sequence={} candidate_count={}",
                ownerLabel(owner),
                inputTag,
                sequence,
                candidates.size
            )
        }
        // Higher priority wins, then longer cache time, then START offers, then the more recently
        // activated session, then action id and instance uuid. Two priority-3 matches with cache
        // 0.2 and 0.5 pick the 0.5 one, and equal matches fall to the newer activation.
        val orderedCandidates = candidates.sortedWith(
            compareByDescending<MappedInputCandidate> { it.match.priority }
                .thenByDescending { it.match.cacheSeconds }
                .thenByDescending { it.match.kind == ActionInputOfferKind.START }
                .thenByDescending { it.activationOrder }
                .thenBy { it.actionId }
                .thenBy { it.instanceId.uuid }
        )
        orderedCandidates.forEach { candidate ->
            val acceptance = synchronized(candidate.managed) {
                if (!isCurrent(owner, candidate.instanceId, candidate.managed)) return@synchronized null
                if (!candidate.managed.acceptsMappedInput) return@synchronized null
                val session = candidate.managed.session ?: return@synchronized null
                val snapshot = session.snapshot()
                if (snapshot.status != ActionPlaybackStatus.PLAYING &&
                    snapshot.status != ActionPlaybackStatus.PAUSED
                ) return@synchronized null
                val activeWindows = session.asset.windows.filter { it.id in snapshot.activeWindowIds }
                val match = ActionInputBuffer.match(activeWindows, inputTag) ?: return@synchronized null
                // Only the first candidate still matching receives the input, so one input reaches
                // at most one instance.
                candidate.managed.inputBuffer.offer(match, sequence, gameTick)
                ActionMappedInputAcceptance(
                    instanceId = candidate.instanceId,
                    actionId = session.asset.id,
                    slotId = session.asset.slotId.orEmpty(),
                    priority = match.priority,
                    sequence = sequence
                )
            }
            // Returns at the first acceptance; null below means every candidate had become
            // ineligible or none matched.
            if (acceptance != null) return acceptance
        }
        if (traceInput) {
            DbeCore.LOGGER.debug(
                "[ActionInputTrace] stage=instance_select owner={} input={} server_sequence={} decision=rejected reason=no_current_candidate",
                ownerLabel(owner),
                inputTag,
                sequence
            )
        }
        return null
    }

    fun hasPendingMappedInput(owner: Any?, instanceId: PlaybackInstanceId?): Boolean {
        if (owner == null || instanceId == null) return false
        val managed = synchronized(lock) {
            actionInstancesByOwner[owner]?.get(instanceId)
        } ?: return false
        synchronized(managed) {
            // A closed instance reports nothing pending even if its buffer still holds entries.
            return isCurrent(owner, instanceId, managed) &&
                managed.acceptsMappedInput &&
                managed.inputBuffer.size() > 0
        }
    }

    internal fun consumeMappedInputRoute(
        owner: Any?,
        instanceId: PlaybackInstanceId?,
        gameTick: Long
    ): ActionInputRouteDecision? {
        // Uses the same gating as acceptMappedInput: current, open to mapped input, with a
        // session, and playing or paused.
        if (owner == null || instanceId == null) return null
        val managed = synchronized(lock) {
            actionInstancesByOwner[owner]?.get(instanceId)
        } ?: return null
        synchronized(managed) {
            if (!isCurrent(owner, instanceId, managed)) return null
            if (!managed.acceptsMappedInput) return null
            val session = managed.session ?: return null
            val snapshot = session.snapshot()
            if (snapshot.status != ActionPlaybackStatus.PLAYING &&
                snapshot.status != ActionPlaybackStatus.PAUSED
            ) return null
            val activeWindows = session.asset.windows.filter { it.id in snapshot.activeWindowIds }
            // The route-window count is used only for the trace; the routing decision itself
            // belongs to the buffer.
            val routeWindowCount = activeWindows.count { ActionInputWindowParameters.route(it) != null }
            if ((routeWindowCount > 0 || managed.inputBuffer.size() > 0) &&
                DbeRuntimeDiagnostics.actionTraceEnabled() &&
                DbeCore.LOGGER.isDebugEnabled
            ) {
                DbeCore.LOGGER.debug(
                    "[ActionInputTrace] stage=route_tick owner={} instance={} action={} action_time={} game_tick={} route_windows={} buffer_size={}",
                    ownerLabel(owner),
                    instanceId.uuid,
                    session.asset.id,
                    snapshot.position,
                    gameTick,
                    routeWindowCount,
                    managed.inputBuffer.size()
                )
            }
            return managed.inputBuffer.consumeRoute(activeWindows, gameTick)
        }
    }

    /**
     * 清除全部运行实例与播放状态。仅供测试使用。
     */
    internal fun clearForTests() {
        // Empties both maps and resets both counters, so sequences and activation orders restart
        // at 1.
        synchronized(lock) {
            actionInstancesByOwner.clear()
            missingActionResolutionsByOwner.clear()
        }
        mappedInputSequence.set(0L)
        inputActivationSequence.set(0L)
        // 标签运行时的状态也一并清除。
        ActionTagRuntime.clearForTests()
        GameplayTagRuntimeRegistry.clearForTests()
    }

    private fun buildInstanceSnapshot(
        instanceId: PlaybackInstanceId,
        managed: ManagedActionInstance,
        step: ActionPlaybackStep,
    ): ActionPlaybackInstanceSnapshot {
        // Every caller checks for a session first, so this only throws if that order changes.
        val session = requireNotNull(managed.session)
        val playback = step.snapshot
        // A completed step at position 1.2 of length 2.0 samples the blend at 2.0, while a playing
        // step at 1.2 samples at 1.2.
        return ActionPlaybackInstanceSnapshot(
            instanceId = instanceId,
            assetId = managed.assetId,
            step = step,
            // 已结束或被中断时按完整动画长度采样混合权重。
            blendWeight = session.asset.blend.sample(
                time = if (playback.status != ActionPlaybackStatus.COMPLETED &&
                    playback.status != ActionPlaybackStatus.INTERRUPTED
                ) playback.position else playback.animationLength,
                animationLength = playback.animationLength,
            ),
        )
    }

    /**
     * The identity hash gives a stable label without calling the owner's own toString.
     */
    private fun ownerLabel(owner: Any): String =
        "${owner.javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(owner))}"

    /**
     * Later activations get larger numbers, which acceptMappedInput uses to prefer the newer
     * session on ties; after Long.MAX_VALUE the counter wraps to 1.
     */
    private fun nextInputActivationOrder(): Long =
        inputActivationSequence.updateAndGet { current ->
            if (current == Long.MAX_VALUE) 1L else current + 1L
        }
}
