package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.asset.AnimationIndex
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance.TransitionMode
import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchSource
import cn.velvatec.animation.playback.notify.AnimationNotifyPlayerSnapshot
import cn.velvatec.animation_graph.AnimationFlowTrace
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.GraphUpdateMode
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.player.PlayerAnimationStallDiagnostics
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import org.slf4j.LoggerFactory
import kotlin.math.abs
import kotlin.math.max

/**
 * 动画片段节点。
 */
open class ClipNode : NodeInstance() {
    companion object {
        private val logger = LoggerFactory.getLogger(ClipNode::class.java)
    }

    private var animInstance: AnimationPlaybackInstance? = null
    private var animationName: String = ""
    private var sourceModelIndex: ModelIndex? = null
    private var sourceModelOrigin: ModelOrigin? = null
    private var playSpeed: Float = 1f
    private var playbackMode: ClipPlaybackMode = ClipPlaybackMode.LOOP
    private var clipTag: String? = null
    private var transitionMode: TransitionMode = TransitionMode.CROSS_FADE
    private var inTransitionTime: Float = 0.15f
    private var outTransitionTime: Float = 0.15f
    private var lastHandledAnimationRequestToken: String? = null
    private var activeAnimationRequestName: String? = null
    private var diagnosticAnimationRequestName: String? = null
    private var diagnosticNotifySnapshotLogCount: Int = 0
    private var playbackSerial: Long = 0L
    private var lastClipNotifySnapshotTraceSignature: String = ""

    /**
     * Converts a per-update time advance into a playback rate for notifies. A non-finite or
     * near-zero delta counts as stopped. With no usable delta time the raw advance is returned.
     * Example: moveDelta 0.05 over 0.05 s gives rate 1.0.
     */
    private fun resolveFixedSampleNotifyPlayRate(moveDelta: Float, deltaTimeSeconds: Float): Float {
        val safeMoveDelta = moveDelta.takeIf { it.isFinite() } ?: 0f
        if (abs(safeMoveDelta) <= 1.0E-4f) {
            return 0f
        }
        // Delta times at or below 1e-6 are treated as unusable, which keeps the division from
        // producing huge or infinite rates.
        val safeDeltaTime = deltaTimeSeconds.takeIf { it.isFinite() && it > 1.0E-6f }
        if (safeDeltaTime != null) {
            return abs(safeMoveDelta / safeDeltaTime)
        }
        return abs(safeMoveDelta)
    }

    private fun publishServerNotifySnapshot(
        updateContext: UpdateContext,
        graphContext: GraphContext,
        instance: AnimationPlaybackInstance,
        effectivePlayRate: Float,
        active: Boolean
    ) {
        // Snapshots are only published on the server level; with no level attached nothing is
        // published.
        val level = graphContext.animatable.animLevel ?: return
        if (level.isClientSide) {
            return
        }
        val generateNotifies = graphContext.animController.shouldGenerateSyncGroupNotifies(instance)
        // The trigger weight takes the larger of the context weight and the node weight and clamps
        // it to [0, 1]. A non-finite result and an inactive clip both give 0, so notifies never
        // fire at a NaN weight.
        val triggerWeight = if (active) {
            max(updateContext.weight, weight)
                .takeIf { it.isFinite() }
                ?.coerceIn(0f, 1f)
                ?: 0f
        } else {
            0f
        }
        // One notify snapshot is taken and reused for the trace, the debug log and the published
        // player, so all three agree on the same count.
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
        // This per-request debug log is capped at 80 entries for each node instance. The counter
        // is never reset here.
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
        // The source id combines the graph and clip ids, so the same clip id in different graphs
        // stays distinct. The snapshot is only active while the rate is positive, which means a
        // paused clip stays registered without advancing notifies.
        graphContext.animController.publishServerAnimationNotifyPlayer(
            AnimationNotifyPlayerSnapshot(
                sourceId = "${graphInstance.definition.id}:${definition.id}",
                sourceType = AnimationNotifyDispatchSource.QUEUED_CLIP,
                animationIndex = instance.animIndex,
                animationLength = instance.maxLength,
                loop = instance.effectiveLoop,
                requestId = lastHandledAnimationRequestToken,
                playbackTime = instance.time,
                playbackTypedTime = instance.typedTime,
                playRate = effectivePlayRate,
                weight = triggerWeight,
                normalizedTime = 0f,
                leaderSourceId = definition.id,
                sharedDomainId = definition.id,
                active = active && effectivePlayRate > 0f,
                notifies = notifies,
                notifyContext = updateContext.notifyContext,
                gameTime = level.gameTime,
                playbackInstance = instance,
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
        // A first call with an all-default state still logs, because the real signature always
        // contains separators.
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
     * REUSE updates give a rate of 0 because the pose is reused rather than advanced. Without a
     * state machine id the rate is 1.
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
     * Accepts numbers or numeric strings. Negative, NaN and infinite values are rejected as null,
     * so lookup falls through to the next source.
     */
    private fun readPlayRate(value: Any?): Float? {
        return when (value) {
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull()
            else -> null
        }?.takeIf { it.isFinite() && it >= 0f }
    }

    /**
     * The instance is created lazily and cached. Later calls return the cached one even if the
     * name or settings change. An empty animation name, a missing model index, an unloaded clip
     * set or a missing clip each return null without caching, so creation is tried again on the
     * next call.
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
            // An explicit source index takes precedence over the controller's current model, and
            // the resolved index is then pinned for later calls.
            val modelIndex = sourceModelIndex ?: model?.index ?: run {
                logger.error("ClipNode ${definition.id}: 无法懒创建 AnimationPlaybackInstance，缺少 ModelIndex")
                return null
            }
            sourceModelIndex = modelIndex
            // The origin comes from the live model only when the index matches it. Otherwise it is
            // looked up by index.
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

            // Settings are applied before binding and notify registration, so those steps see the
            // final loop and length.
            instance.speed = playSpeed
            instance.loopOverride = loopForPlaybackMode(playbackMode)
            instance.selfDriving = true
            instance.transitionMode = transitionMode
            instance.inTransitionTime = inTransitionTime
            instance.outTransitionTime = outTransitionTime
            // The length comes from the clip asset, not from the instance defaults.
            instance.maxLength = clip.animationLength
            // Each refresh of the instance bumps playbackSerial, which feeds the trace signature
            // so restarts log even when other fields repeat.
            instance.onRefresh = {
                playbackSerial++
            }

            refreshSyncGroupBinding(context, instance)
            val externalNotifies = createExternalNotifies()
            // Replacing drops the notifies from the origin and keeps only external ones. Otherwise
            // the external notifies are added on top of them.
            if (replacesOriginNotifies()) {
                instance.replaceRegisteredNotifies(externalNotifies)
            } else {
                for (notify in externalNotifies) {
                    instance.registerNotify(notify)
                }
            }
            // The instance is cached only after it has been fully configured, so an exception
            // partway leaves no half-built instance behind.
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

}
