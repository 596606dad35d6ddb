package cn.velvatec.gas

import cn.velvatec.Launched
import cn.velvatec.gas.ability.AbilityHandle
import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.ability.AbilityTypeManager
import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation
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
        val spec = AbilitySpec(AbilityTypeManager.getAbilityType(ResourceLocation.parse("dbe_npc:jump"))!!)
        // As the server's grant reaches the client.
        spec.initialize(asc, AbilityHandle(9001))
        asc.onRepGiveAbility(spec)
        try {
            player.setOnGround(true)
            player.jumpFromGround()
            assertTrue(spec.isActive)
        } finally {
            asc.onRepClearAbility(spec.handle)
        }
    }
}
