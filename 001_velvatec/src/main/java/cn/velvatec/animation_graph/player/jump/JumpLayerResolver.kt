package cn.velvatec.animation_graph.player.jump

import cn.velvatec.animation_graph.input.AnimationGraphInputParameters
import cn.velvatec.animation_graph.integration.GraphAnimationController
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Entity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Turns each tick's jump facts into the jump layer the graph reads: a jump starts when the body
 * leaves the ground while jump input (or a gameplay jump) is active, lasts while airborne and ends
 * with a landing tick. Leaving the ground on stairs or steps never counts as a jump.
 */
object JumpLayerResolver {
    /** Vertical speed (blocks per tick) below which an airborne body counts as falling. */
    private const val FALLING_SPEED = -0.1f

    /** How far below the feet [estimateGroundDistance] looks, in blocks. */
    private const val GROUND_PROBE_BLOCKS = 8

    private class Track {
        /**
         * It starts on the ground, so an entity first seen in the air counts as leaving the ground
         * on its first tick.
         */
        var wasOnGround = true
        var jumpInAir = false
    }

    private val tracks = ConcurrentHashMap<JumpLayerKey, Track>()

    fun resolve(input: JumpLayerInput): JumpLayerState {
        val track = tracks.getOrPut(input.key) { Track() }
        val jumpActive = input.jumpInputActive || input.gasJumping
        val leftGround = track.wasOnGround && !input.onGround
        // A jump starts only on the tick the body leaves the ground; holding jump while already
        // airborne never starts one.
        val justStarted = leftGround && jumpActive && !input.stairOrStepContext
        if (justStarted) {
            track.jumpInAir = true
        }
        var justLanded = false
        if (input.onGround) {
            // A landing is also reported after a plain fall without a jump, unless the landing
            // tick itself is in a stair or step context.
            justLanded = track.jumpInAir || (!track.wasOnGround && !input.stairOrStepContext)
            track.jumpInAir = false
        }
        track.wasOnGround = input.onGround
        // Falling needs vertical speed below -0.1; for example, -0.08 does not count.
        val falling = !input.onGround && !input.stairOrStepContext && input.verticalMovement < FALLING_SPEED
        return JumpLayerState(
            jumpInputActive = input.jumpInputActive,
            stairOrStepContext = input.stairOrStepContext,
            airborneJump = track.jumpInAir,
            justStarted = justStarted,
            falling = falling,
            justLanded = justLanded
        )
    }

    fun publish(controller: GraphAnimationController, state: JumpLayerState) {
        controller.setGraphParameter(AnimationGraphInputParameters.IS_JUMPING, flag(state.isJumping()))
        controller.setGraphParameter(AnimationGraphInputParameters.JUMP_STARTED, flag(state.justStarted))
        controller.setGraphParameter(AnimationGraphInputParameters.JUMP_FALLING, flag(state.falling))
        controller.setGraphParameter(AnimationGraphInputParameters.JUMP_LANDED, flag(state.justLanded))
    }

    /** True while the graph is walking a stair path or holding a stair pose. */
    fun isStairOrStepContext(controller: GraphAnimationController): Boolean {
        return STAIR_CONTEXT_PARAMETERS.any { isSet(controller.getGraphParameter(it)) }
    }

    /** Distance from the feet down to the first non-air block, 0 on the ground, null when none is near. */
    fun estimateGroundDistance(entity: Entity): Float? {
        if (entity.onGround()) return 0f
        val level = entity.level()
        val feet = entity.blockPosition()
        for (depth in 0..GROUND_PROBE_BLOCKS) {
            val pos = BlockPos(feet.x, feet.y - depth, feet.z)
            if (!level.getBlockState(pos).isAir) {
                // Feet at y 64.3 above a block at y 62 give 64.3 − 63 = 1.3. Depth 0 checks the
                // feet's own block, and the floor at 0 covers feet sunk into it.
                return (entity.y - (pos.y + 1)).toFloat().coerceAtLeast(0f)
            }
        }
        return null
    }

    fun clearEntity(entityId: UUID) {
        // Both the client and the server track of the entity are removed.
        tracks.keys.removeIf { it.entityId == entityId }
    }

    private val STAIR_CONTEXT_PARAMETERS = listOf(
        "spark.stair_path.active",
        "spark.stair_path.takeover.active",
        "spark.stair_path.hold.active"
    )

    private fun flag(value: Boolean): Float = if (value) 1.0f else 0.0f

    /**
     * Numbers count as set above 0.5, and strings only as "true" (in any case) or "1".
     */
    private fun isSet(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toDouble() > 0.5
        is String -> value.equals("true", ignoreCase = true) || value == "1"
        else -> false
    }
}
