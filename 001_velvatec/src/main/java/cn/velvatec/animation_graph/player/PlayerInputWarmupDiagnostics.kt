/*
 * Traces a player's movement input through four stages: the movement input update, the client tick
 * state, and the graph parameter reads on the client and on the server. Each method returns at
 * once unless debug logging is on for this logger. Otherwise it writes one line tagged
 * "[PlayerInputWarmup]" with its stage name, the player's entity id and tickCount, so lines from
 * different stages can be matched by tick. Nothing is stored between calls, and no call order is
 * required.
 */
package cn.velvatec.animation_graph.player

import net.minecraft.world.entity.player.Player
import org.slf4j.LoggerFactory

/** Debug log of the player input as it is saved and as the graph parameters read it, per side. */
object PlayerInputWarmupDiagnostics {
    private val logger = LoggerFactory.getLogger(PlayerInputWarmupDiagnostics::class.java)

    /**
     * Logs backward as a separate field next to forward, along with the caller's source label and
     * sprint intent.
     */
    fun recordMovementInputUpdate(
        player: Player,
        forwardAfter: Float,
        backwardAfter: Float,
        leftAfter: Float,
        jumpAfter: Boolean,
        sprintIntent: Boolean,
        source: String,
    ) {
        // The check comes before the call, so with debug off the arguments are never boxed into
        // the varargs array.
        if (!logger.isDebugEnabled) return
        logger.debug(
            "[PlayerInputWarmup] stage=movement_input player={} tick={} source={} forward={} backward={} left={} jump={} sprintIntent={}",
            player.id, player.tickCount, source, forwardAfter, backwardAfter, leftAfter, jumpAfter, sprintIntent,
        )
    }

    /** The local player's state at the start of each client tick. */
    fun recordClientTickState(player: Player) {
        // With debug off, onGround, isSprinting and deltaMovement are not read at all.
        if (!logger.isDebugEnabled) return
        logger.debug(
            "[PlayerInputWarmup] stage=client_tick player={} tick={} onGround={} sprinting={} motion={}",
            player.id, player.tickCount, player.onGround(), player.isSprinting, player.deltaMovement,
        )
    }

    /**
     * The source and saved flag show whether the saved input or the live input fed these
     * parameters. Raw forwardImpulse is logged beside the forward axis that came from it.
     */
    fun recordClientParameterRead(
        player: Player,
        source: String,
        saved: Boolean,
        forwardImpulse: Float,
        forwardAxis: Float,
        leftAxis: Float,
        jumpInputActive: Boolean,
        sprintIntent: Boolean,
        speed: Float,
        inputMagnitude: Float,
    ) {
        if (!logger.isDebugEnabled) return
        logger.debug(
            "[PlayerInputWarmup] stage=client_params player={} tick={} source={} saved={} forwardImpulse={} forward={} left={} jump={} sprintIntent={} speed={} inputMagnitude={}",
            player.id, player.tickCount, source, saved, forwardImpulse, forwardAxis, leftAxis, jumpInputActive, sprintIntent, speed, inputMagnitude,
        )
    }

    /**
     * Unlike the client read, this logs sprinting rather than sprintIntent, and it has no saved
     * flag or raw impulse.
     */
    fun recordServerParameterRead(
        player: Player,
        source: String,
        forwardAxis: Float,
        leftAxis: Float,
        jumpInputActive: Boolean,
        sprinting: Boolean,
        speed: Float,
        inputMagnitude: Float,
    ) {
        // Same early exit as the other stages.
        if (!logger.isDebugEnabled) return
        logger.debug(
            "[PlayerInputWarmup] stage=server_params player={} tick={} source={} forward={} left={} jump={} sprinting={} speed={} inputMagnitude={}",
            player.id, player.tickCount, source, forwardAxis, leftAxis, jumpInputActive, sprinting, speed, inputMagnitude,
        )
    }

    /** Nothing is kept per player (records go straight to the log), so there is nothing to drop. */
    fun clear(player: Player) {
    }
}
