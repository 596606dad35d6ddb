package cn.velvatec.gas

import cn.velvatec.Launched
import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.server.ServerLifecycleHooks
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledIfSystemProperty

/**
 * Runs only when the test run is the client dist, where Minecraft.getInstance() has a local player
 * and an integrated server.
 */
@EnabledIfSystemProperty(named = "dbe.test.dist", matches = "client")
class JumpAbilityClientTest {
    @Test
    fun aJumpOfTheLocalPlayerActivatesTheJumpAbilityGrantedWhenItJoined() {
        // Reading Launched.commands starts the program first, so the server and the local player
        // exist below.
        Launched.commands
        val player = Minecraft.getInstance().player!!
        val serverPlayer = ServerLifecycleHooks.getCurrentServer().playerList.getPlayer(player.uuid)!!
        // The server granted it when the player joined (and judges the client's activation); the client takes the
        // grant at its next tick.
        Minecraft.getInstance().tick()
        val spec = player.abilitySystemComponent.findSpecFromLocation(ResourceLocation.parse("dbe_npc:jump"))!!
        try {
            player.setOnGround(true)
            serverPlayer.setOnGround(true) // as the client's movement reports it
            player.jumpFromGround()
            assertTrue(spec.isActive)
        } finally {
            // Cancelled on the server, which judges the activation, so the ability is not left
            // active even when the assertion fails.
            serverPlayer.abilitySystemComponent.cancelAbility(spec.handle)
        }
    }
}
