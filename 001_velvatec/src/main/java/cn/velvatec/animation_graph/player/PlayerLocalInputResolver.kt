package cn.velvatec.animation_graph.player

import cn.velvatec.entity.player.LocalPlayerInputPatch
import net.minecraft.client.Minecraft
import net.minecraft.client.player.Input
import net.minecraft.client.player.LocalPlayer

/**
 * Picks the local player's movement input for the graph: the input saved at the start of the
 * movement update when there is one, since later handlers scale the live input.
 */
object PlayerLocalInputResolver {
    /** The chosen [input], where it came from, and whether it is the saved one. */
    data class ResolvedInput(val input: Input, val source: String, val saved: Boolean)

    /**
     * A copy of the movement event's input, so scaling the live input afterwards leaves what was
     * saved unchanged.
     */
    fun fromMovementEvent(input: Input): ResolvedInput =
        ResolvedInput(copyOf(input), "client.movement_event", false)

    /**
     * The saved input object is returned as it is, not copied, so later changes to that object
     * show through.
     */
    fun fromLocalPlayer(player: LocalPlayer): ResolvedInput {
        // The saved input is null until the first movement update of this player has run.
        val saved: Input? = (player as? LocalPlayerInputPatch)?.savedInput
        return if (saved != null) {
            ResolvedInput(saved, "client.saved_input", true)
        } else {
            // The live input may already have been scaled by handlers that ran after the movement
            // update began.
            ResolvedInput(player.input, "client.live_input", false)
        }
    }

    /** The player sprints, or holds the sprint key. */
    fun sprintIntent(playerSprinting: Boolean): Boolean =
        playerSprinting || Minecraft.getInstance().options.keySprint.isDown

    /**
     * Fields are copied one by one, so any field of Input not listed here keeps its default in the
     * copy.
     */
    private fun copyOf(input: Input): Input = Input().also {
        it.leftImpulse = input.leftImpulse
        it.forwardImpulse = input.forwardImpulse
        it.up = input.up
        it.down = input.down
        it.left = input.left
        it.right = input.right
        it.jumping = input.jumping
        it.shiftKeyDown = input.shiftKeyDown
    }
}
