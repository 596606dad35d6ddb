/*
 * Sends graph parameters from the server in two steps. Prepare snapshots the parameters with a
 * lifecycle token that captures the graph, its definition, the entity, the level, the game tick
 * and a sequence number. Commit asks a gate whether that token still matches the current state,
 * then lets the tracker choose which parameters to send, and sends them to all tracking clients.
 * Each outcome bumps a diagnostics counter.
 */
package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation_graph.sync.AnimationGraphSyncPayload

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineDispatcher

import net.minecraft.world.entity.Entity

/**
 * 服务端 graph 控制器：graph 参数只在变化时广播。
 */
class ServerGraphAnimationController(
    animController: AnimationPlaybackController,
    dispatcher: CoroutineDispatcher? = null
) : GraphAnimationController(animController, true, dispatcher) {
    /**
     * Chooses the outgoing parameters per graph id from what it is given, with full-sync mode
     * passed in from the latch.
     */
    private val broadcastTracker = NetworkedGraphBroadcastTracker()
    private val fullSyncRequested = NetworkFullSyncRequestLatch()
    /**
     * Gives each prepared ticket its own increasing number within this controller.
     */
    private val prepareSequence = AtomicLong()
    private val prepareCommitGate = NetworkPrepareCommitGate()

    /**
     * Only sets the latch; the next commit that passes the gate and has parameters reads it.
     */
    fun requestFullSync() {
        fullSyncRequested.request()
    }

    /** 快照 graph 参数；无 graph 或 animatable 不是实体时返回 null。 */
    internal fun prepareAnimationStateBroadcast(): NetworkPrepareTicket? {
        val graph = graphInstance ?: return null
        // Non-entity animatables cannot be tracked or sent, so no ticket is made.
        val entity = animatable.animatable as? Entity ?: return null
        return NetworkPrepareTicket(
            graphId = graph.definition.id,
            lifecycle = NetworkPrepareLifecycleToken(
                graphIdentity = graph,
                graphDefinitionIdentity = graph.definition,
                graphId = graph.definition.id,
                entityIdentity = entity,
                levelIdentity = entity.level(),
                preparedGameTick = entity.level().gameTime,
                sequence = prepareSequence.incrementAndGet()
            ),
            networkedParameters = immutableOrderedNetworkParameters(getNetworkedParameters())
        ).also { AnimationBatchingDiagnostics.recordParameterSyncPrepared() }
    }

    /** 提交：ticket 仍有效时由 tracker 决定是否发送。 */
    internal fun commitAnimationStateBroadcast(ticket: NetworkPrepareTicket) {
        // A missing entity or graph passes nulls to the gate instead of returning early, so the
        // gate decides and the discard is counted.
        val entity = animatable.animatable as? Entity
        val currentGraph = graphInstance
        if (
            !prepareCommitGate.accept(
                token = ticket.lifecycle,
                currentGraphIdentity = currentGraph,
                currentGraphDefinitionIdentity = currentGraph?.definition,
                currentGraphId = currentGraph?.definition?.id,
                currentEntityIdentity = entity,
                currentLevelIdentity = entity?.level(),
                currentGameTick = entity?.level()?.gameTime
            )
        ) {
            AnimationBatchingDiagnostics.recordParameterSyncDiscarded()
            return
        }
        // This check comes before the latch is read, so a stale or empty commit leaves a requested
        // full sync pending.
        if (ticket.networkedParameters.isEmpty()) {
            AnimationBatchingDiagnostics.recordParameterSyncEmpty()
            return
        }
        val fullSync = fullSyncRequested.consume()
        if (fullSync) AnimationBatchingDiagnostics.recordParameterSyncFull()
        val outgoing = broadcastTracker.select(ticket.graphId, ticket.networkedParameters, fullSync)
        // An empty selection means the tracker found nothing to send.
        if (outgoing.isEmpty()) {
            AnimationBatchingDiagnostics.recordParameterSyncNoDelta()
            return
        }
        AnimationGraphSyncPayload.sendToAllTracking(animatable, ticket.graphId, outgoing)
        AnimationBatchingDiagnostics.recordParameterSyncCommitted()
    }

    // ──── 网络广播（仅 Server 模式） ────

    /** 同一调用内完成 prepare + commit。 */
    fun broadcastAnimationState() {
        // A null ticket ends the call with nothing prepared or sent.
        commitAnimationStateBroadcast(prepareAnimationStateBroadcast() ?: return)
    }
}
