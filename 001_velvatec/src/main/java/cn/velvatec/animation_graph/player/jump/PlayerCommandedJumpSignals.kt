package cn.velvatec.animation_graph.player.jump

import net.minecraft.world.entity.player.Player
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Jumps a state tree commanded for a player: the graph reads jump input as held for the given
 * number of parameter reads after the command.
 */
object PlayerCommandedJumpSignals {
    private val remainingTicks = ConcurrentHashMap<UUID, Int>()

    fun mark(player: Player, holdTicks: Int) {
        // A hold of zero or less still holds the jump for one read.
        remainingTicks[player.uuid] = holdTicks.coerceAtLeast(1)
    }

    /** True while the commanded jump is held; each call uses up one tick of it. */
    fun consume(player: Player): Boolean {
        var held = false
        // Returning null removes the entry. After mark with 2, calls return true, true, then
        // false.
        remainingTicks.computeIfPresent(player.uuid) { _, ticks ->
            held = true
            (ticks - 1).takeIf { it > 0 }
        }
        return held
    }

    fun clear(player: Player) {
        remainingTicks.remove(player.uuid)
    }
}
