/*
 * Times player animation graph stages and logs any stage that takes at least 50 ms, but only while
 * performance tracing is on. The measure helpers wrap a block, the recordSlow helpers take a start
 * timestamp, and the recordDuration helpers take a finished duration. All of them end in
 * logSlowPlayerStage, which uses the shared tick map to allow one line per side, entity, stage and
 * detail prefix every 20 game ticks. The event helpers log single moments with no threshold or
 * throttle, and clear drops one player's throttle entries.
 */
package cn.velvatec.animation_graph.player

import cn.velvatec.DbeCore
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.entity.player.Player
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object PlayerAnimationStallDiagnostics {
    /**
     * Maps "side|entity|stage|detailPrefix" to the game tick of the last logged line; entries stay
     * until clear removes them for that entity.
     */
    private val lastDetailLogTicks = ConcurrentHashMap<String, Long>()
    /**
     * 50,000,000 ns is 50 ms.
     */
    private const val PLAYER_ANIM_DETAIL_SLOW_NANOS = 50_000_000L
    private const val PLAYER_ANIM_DETAIL_COOLDOWN_TICKS = 20L

    /**
     * Being inline, detail is only evaluated for stages that ran slow, so building the string
     * costs nothing on fast frames.
     */
    inline fun <T> measureLocalPlayer(
        player: Player?,
        graph: Any?,
        stage: String,
        detail: () -> String = { "" },
        block: () -> T
    ): T {
        // With tracing off the block runs with no clock reads at all.
        if (!DbeRuntimeDiagnostics.performanceTraceEnabled()) {
            return block()
        }
        val startNanos = System.nanoTime()
        // The finally block still records a slow stage when the block throws, and the exception
        // then propagates unchanged.
        try {
            return block()
        } finally {
            val durationNanos = System.nanoTime() - startNanos
            // This literal repeats PLAYER_ANIM_DETAIL_SLOW_NANOS because a public inline function
            // cannot reference a private constant, so the two must be changed together.
            if (durationNanos >= 50_000_000L) {
                recordDurationLocalPlayer(player, graph, stage, durationNanos, detail())
            }
        }
    }

    inline fun <T> measureGraphContext(
        context: GraphContext?,
        graph: Any?,
        stage: String,
        detail: () -> String = { "" },
        block: () -> T
    ): T {
        if (!DbeRuntimeDiagnostics.performanceTraceEnabled()) {
            return block()
        }
        val startNanos = System.nanoTime()
        try {
            return block()
        } finally {
            val durationNanos = System.nanoTime() - startNanos
            if (durationNanos >= 50_000_000L) {
                recordDurationGraphContext(context, graph, stage, durationNanos, detail())
            }
        }
    }

    /**
     * The threshold is checked inside recordDurationGraphContext and the tracing check inside
     * logSlowPlayerStage, so this overload is only a subtraction and a forward.
     */
    fun recordSlowGraphContext(
        context: GraphContext?,
        graph: Any?,
        stage: String,
        startNanos: Long,
        detail: String = ""
    ) {
        recordDurationGraphContext(context, graph, stage, System.nanoTime() - startNanos, detail)
    }

    /**
     * The threshold check comes before detail() so the lambda only runs for slow stages.
     */
    fun recordSlowGraphContext(
        context: GraphContext?,
        graph: Any?,
        stage: String,
        startNanos: Long,
        detail: () -> String
    ) {
        val durationNanos = System.nanoTime() - startNanos
        if (durationNanos < PLAYER_ANIM_DETAIL_SLOW_NANOS) {
            return
        }
        recordDurationGraphContext(context, graph, stage, durationNanos, detail())
    }

    fun recordSlowLocalPlayer(
        player: Player?,
        graph: Any?,
        stage: String,
        startNanos: Long,
        detail: String = ""
    ) {
        recordDurationLocalPlayer(player, graph, stage, System.nanoTime() - startNanos, detail)
    }

    fun recordSlowLocalPlayer(
        player: Player?,
        graph: Any?,
        stage: String,
        startNanos: Long,
        detail: () -> String
    ) {
        val durationNanos = System.nanoTime() - startNanos
        if (durationNanos < PLAYER_ANIM_DETAIL_SLOW_NANOS) {
            return
        }
        recordDurationLocalPlayer(player, graph, stage, durationNanos, detail())
    }

    fun recordDurationGraphContext(
        context: GraphContext?,
        graph: Any?,
        stage: String,
        durationNanos: Long,
        detail: String = ""
    ) {
        if (durationNanos < PLAYER_ANIM_DETAIL_SLOW_NANOS) {
            return
        }
        // Contexts whose animatable is not a Player are silently ignored.
        val player = context?.animatable?.animatable as? Player ?: return
        logSlowPlayerStage(
            side = if (player.level().isClientSide) "CLIENT" else "SERVER",
            entity = "${player.type.descriptionId}#${player.id}",
            graph = graph,
            stage = stage,
            durationNanos = durationNanos,
            frame = context.animController.getIkSamplingDebugFrameIndex(),
            gameTick = player.level().gameTime,
            substepIndex = context.animController.physicsSubstepIndexForDiagnostics,
            substepCount = context.animController.physicsSubstepCountForDiagnostics,
            detail = detail
        )
    }

    fun recordDurationGraphContext(
        context: GraphContext?,
        graph: Any?,
        stage: String,
        durationNanos: Long,
        detail: () -> String
    ) {
        if (durationNanos < PLAYER_ANIM_DETAIL_SLOW_NANOS) {
            return
        }
        recordDurationGraphContext(context, graph, stage, durationNanos, detail())
    }

    /**
     * The local-player path has no controller, so side is fixed to CLIENT, frame to -1 and the
     * substep to 0 of 1, which logs as "1/1".
     */
    fun recordDurationLocalPlayer(
        player: Player?,
        graph: Any?,
        stage: String,
        durationNanos: Long,
        detail: String = ""
    ) {
        if (durationNanos < PLAYER_ANIM_DETAIL_SLOW_NANOS || player == null) {
            return
        }
        logSlowPlayerStage(
            side = "CLIENT",
            entity = "${player.type.descriptionId}#${player.id}",
            graph = graph,
            stage = stage,
            durationNanos = durationNanos,
            frame = -1L,
            gameTick = player.level().gameTime,
            substepIndex = 0,
            substepCount = 1,
            detail = detail
        )
    }

    /**
     * Unlike the other duration overloads, this one checks tracing first, before the threshold and
     * before detail() runs.
     */
    fun recordDurationLocalPlayer(
        player: Player?,
        graph: Any?,
        stage: String,
        durationNanos: Long,
        detail: () -> String
    ) {
        if (!DbeRuntimeDiagnostics.performanceTraceEnabled()) {
            return
        }
        if (durationNanos < PLAYER_ANIM_DETAIL_SLOW_NANOS) {
            return
        }
        recordDurationLocalPlayer(player, graph, stage, durationNanos, detail())
    }

    /**
     * Events bypass both the 50 ms threshold and the throttle, so every call logs one line while
     * tracing is on.
     */
    fun eventGraphContext(
        context: GraphContext?,
        graph: Any?,
        stage: String,
        detail: String = ""
    ) {
        if (!DbeRuntimeDiagnostics.performanceTraceEnabled()) {
            return
        }
        val player = context?.animatable?.animatable as? Player ?: return
        DbeCore.LOGGER.info(
            "[PlayerAnimDetailEvent] side={} entity={}#{} graph={} stage={} frame={} gameTick={} detail={}",
            if (player.level().isClientSide) "CLIENT" else "SERVER",
            player.type.descriptionId,
            player.id,
            graph,
            stage,
            context.animController.getIkSamplingDebugFrameIndex(),
            player.level().gameTime,
            detail
        )
    }

    fun eventGraphContext(
        context: GraphContext?,
        graph: Any?,
        stage: String,
        detail: () -> String
    ) {
        if (!DbeRuntimeDiagnostics.performanceTraceEnabled()) {
            return
        }
        // Tracing is checked again here so the detail lambda is skipped when tracing is off.
        eventGraphContext(context, graph, stage, detail())
    }

    fun eventLocalPlayer(
        player: Player?,
        graph: Any?,
        stage: String,
        detail: String = ""
    ) {
        if (!DbeRuntimeDiagnostics.performanceTraceEnabled()) {
            return
        }
        if (player == null) {
            return
        }
        DbeCore.LOGGER.info(
            "[PlayerAnimDetailEvent] side=CLIENT entity={}#{} graph={} stage={} frame=-1 gameTick={} detail={}",
            player.type.descriptionId,
            player.id,
            graph,
            stage,
            player.level().gameTime,
            detail
        )
    }

    fun eventLocalPlayer(
        player: Player?,
        graph: Any?,
        stage: String,
        detail: () -> String
    ) {
        if (!DbeRuntimeDiagnostics.performanceTraceEnabled()) {
            return
        }
        eventLocalPlayer(player, graph, stage, detail())
    }

    /**
     * Removes every throttle key for this player on both sides and for all stages.
     */
    fun clear(player: Player) {
        val entity = "${player.type.descriptionId}#${player.id}"
        // The surrounding pipes keep an id from matching a longer one:
        // "|entity.minecraft.player#4|" is not contained in
        // "CLIENT|entity.minecraft.player#42|blend|-".
        lastDetailLogTicks.keys.removeIf { it.contains("|$entity|") }
    }

    fun formatDurationMs(durationNanos: Long): String {
        // Negative durations clamp to zero; 1,234,567 ns becomes 1.234567 and formats as "1.235".
        val millis = durationNanos.coerceAtLeast(0L) / 1_000_000.0
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale is.
        return String.format(Locale.ROOT, "%.3f", millis)
    }

    private fun logSlowPlayerStage(
        side: String,
        entity: String,
        graph: Any?,
        stage: String,
        durationNanos: Long,
        frame: Long,
        gameTick: Long,
        substepIndex: Int,
        substepCount: Int,
        detail: String
    ) {
        // The String overloads reach this point without any tracing check, so this check is the
        // one that gates their output.
        if (!DbeRuntimeDiagnostics.performanceTraceEnabled()) {
            return
        }
        // Throttle repeated reports of the same stage and detail prefix per entity
        val key = "$side|$entity|$stage|${detailThrottleKey(detail)}"
        val lastTick = lastDetailLogTicks[key]
        // With a last tick of 100, a repeat at tick 115 differs by 15, which is under 20, so it is
        // dropped; the next one to log is at tick 120 or later.
        if (lastTick != null && gameTick - lastTick < PLAYER_ANIM_DETAIL_COOLDOWN_TICKS) {
            return
        }
        // The tick is stored only when a line is actually written, so suppressed repeats do not
        // extend the cooldown.
        lastDetailLogTicks[key] = gameTick
        DbeCore.LOGGER.info(
            "[PlayerAnimDetailDiag] side={} entity={} stage={} duration={}ms graph={} frame={} gameTick={} substep={}/{} detail={}",
            side,
            entity,
            stage,
            durationNanos / 1_000_000L,
            graph,
            frame,
            gameTick,
            substepIndex + 1,
            substepCount,
            detail
        )
    }

    private fun detailThrottleKey(detail: String): String {
        // Only the text before the first space, capped at 96 characters, takes part in the
        // throttle, so "blend=walk weight=0.5" and "blend=walk weight=0.9" share the key
        // "blend=walk"; a blank detail maps to "-".
        return if (detail.isBlank()) "-" else detail.substringBefore(' ').take(96)
    }
}
