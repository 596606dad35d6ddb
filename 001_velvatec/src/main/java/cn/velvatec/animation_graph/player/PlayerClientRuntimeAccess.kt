/*
 * Reads client-side state for the player animation graph: the open screen's class name and a copy
 * of the local player's movement input. readInput returns null for any player other than a
 * LocalPlayer. Otherwise it copies the resolver's input fields, source and saved values into a
 * snapshot. Sprint intent is passed straight to the resolver.
 */
package cn.velvatec.animation_graph.player

import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.entity.player.Player

object PlayerClientRuntimeAccess {
    fun currentScreenName(): String = runCatching {
        // Gives "none" when no screen is open and "unknown" if the lookup throws.
        Minecraft.getInstance().screen?.javaClass?.simpleName ?: "none"
    }.getOrElse { "unknown" }

    fun readInput(player: Player): ClientPlayerInputSnapshot? {
        val localPlayer = player as? LocalPlayer ?: return null
        val resolvedInput = PlayerLocalInputResolver.fromLocalPlayer(localPlayer)
        val input = resolvedInput.input
        return ClientPlayerInputSnapshot(
            forwardImpulse = input.forwardImpulse,
            leftImpulse = input.leftImpulse,
            up = input.up,
            down = input.down,
            left = input.left,
            right = input.right,
            jumping = input.jumping,
            shiftKeyDown = input.shiftKeyDown,
            source = resolvedInput.source,
            saved = resolvedInput.saved,
        )
    }

    fun sprintIntent(playerSprinting: Boolean): Boolean = PlayerLocalInputResolver.sprintIntent(playerSprinting)
}
