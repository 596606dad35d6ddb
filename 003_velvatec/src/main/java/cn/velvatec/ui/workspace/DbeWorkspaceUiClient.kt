/*
 * Registers a key mapping, K by default and active only in game, and checks it after every client
 * tick; each press opens DbeWorkspaceTypedShellScreen.
 */
package cn.velvatec.ui.workspace

import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent
import net.neoforged.neoforge.client.settings.KeyConflictContext
import net.neoforged.neoforge.common.NeoForge
import org.lwjgl.glfw.GLFW

/** DBE 工作台 UI 客户端：打开工作台的按键与它的客户端 tick。 */
@OnlyIn(Dist.CLIENT)
object DbeWorkspaceUiClient {
    val openKey = KeyMapping("key.dbe_npc.workspace", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, "key.categories.dbe_npc")

    /**
     * The key is registered through RegisterKeyMappingsEvent on the given mod bus, while the tick
     * listener goes on the NeoForge game bus.
     */
    fun register(bus: IEventBus) {
        bus.addListener { event: RegisterKeyMappingsEvent -> event.register(openKey) }
        NeoForge.EVENT_BUS.addListener(::tick)
    }

    private fun tick(event: ClientTickEvent.Post) {
        val mc = Minecraft.getInstance()
        // Every queued press is drained; the workspace opens only when no other screen is showing
        // and a player exists.
        while (openKey.consumeClick()) if (mc.screen == null && mc.player != null) mc.setScreen(DbeWorkspaceTypedShellScreen(null))
    }
}
