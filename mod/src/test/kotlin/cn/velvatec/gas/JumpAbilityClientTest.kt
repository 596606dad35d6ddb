package cn.velvatec.gas

import cn.velvatec.Launched
import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.ability.AbilityTypeManager
import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.server.ServerLifecycleHooks
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledIfSystemProperty

@EnabledIfSystemProperty(named = "dbe.test.dist", matches = "client")
class JumpAbilityClientTest {
    @Test
    fun aJumpOfTheLocalPlayerActivatesItsJumpAbility() {
        Launched.commands
        val player = Minecraft.getInstance().player!!
        val asc = player.abilitySystemComponent
        val serverPlayer = ServerLifecycleHooks.getCurrentServer().playerList.getPlayer(player.uuid)!!
        val serverAsc = serverPlayer.abilitySystemComponent
        val type = AbilityTypeManager.getAbilityType(ResourceLocation.parse("dbe_npc:jump"))!!
        // The server grants it (and judges the client's activation); its grant reaches the client.
        val granted = AbilitySpec(type).also { serverAsc.giveAbility(it) }
        Minecraft.getInstance().tick() // the client takes the grant at its next tick
        val spec = asc.findSpecFromHandle(granted.handle)!!
        try {
            player.setOnGround(true)
            serverPlayer.setOnGround(true) // as the client's movement reports it
            player.jumpFromGround()
            assertTrue(spec.isActive)
        } finally {
            serverAsc.clearAbility(granted.handle)
        }
    }
}
