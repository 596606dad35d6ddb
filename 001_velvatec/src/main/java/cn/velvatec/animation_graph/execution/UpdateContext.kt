package cn.velvatec.animation_graph.execution

import cn.velvatec.animation_graph.integration.AnimationNotifyContext

/**
 * Everything a node's update step sees besides its own inputs: the frame time, the graph context of
 * the pass, where to send commands, where to keep state between passes, and the weight the node
 * contributes with.
 */
data class UpdateContext(
    /** Frame time in seconds. */
    val deltaTime: Float,
    /** Time in seconds the animations advance by; differs from [deltaTime] under time scaling. */
    val animationDeltaTime: Float = deltaTime,
    val isTeleporting: Boolean = false,
    val graphContext: GraphContext,
    /** Game tick of the pass; Long.MIN_VALUE when no level is known. */
    val physicsTick: Long = Long.MIN_VALUE,
    val updateMode: GraphUpdateMode = GraphUpdateMode.ADVANCE,
    val worldQueryService: GraphWorldQueryService? = null,
    val commandSink: GraphCommandSink = NoopGraphCommandSink,
    val memoryStore: NodeMemoryStore = NodeMemoryStore(),
    /** Weight this node contributes to the final pose with (0..1). */
    val weight: Float = 1.0f,
    /** The node is being released: this pass fades it out. */
    val playbackRelease: Boolean = false,
    /** The node's playback starts over in this pass. */
    val playbackRestart: Boolean = false,
    /** This pass preloads a graph before it is shown, within [warmupDeadlineNanos]. */
    val warmupPreload: Boolean = false,
    /** Update even at zero weight. */
    val forceUpdate: Boolean = false,
    val notifyContext: AnimationNotifyContext? = null,
    /** System.nanoTime() by which a warmup pass must yield; 0 when there is none. */
    val warmupDeadlineNanos: Long = 0L,
    /** Frame number of the graph's lifecycle; negative when none is known. */
    val graphLifecycleFrame: Long = -1L,
    /** Who asked for the restart in [playbackRestart], and with which sequence; null when unknown. */
    val playbackRequestIdentity: PlaybackRequestIdentity? = null
) {
    /** Nanoseconds left before [warmupDeadlineNanos]; Long.MAX_VALUE without a deadline. */
    fun remainingWarmupBudgetNanos(): Long =
        if (warmupDeadlineNanos <= 0L) Long.MAX_VALUE else warmupDeadlineNanos - System.nanoTime()
}
