package cn.velvatec.animation_graph.player

import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.IEventBus
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent
import net.neoforged.neoforge.client.settings.KeyConflictContext
import org.lwjgl.glfw.GLFW

/** The key that switches the local player's jump animation between 0 and 1 ([JumpAnimationMode]); unbound by default. */
@OnlyIn(Dist.CLIENT)
object JumpAnimationModeKeyHandler {
    val toggleKey = KeyMapping("key.dbe_npc.jump_animation_mode", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_UNKNOWN, "key.categories.dbe_npc")

    fun register(bus: IEventBus) {
        bus.addListener { event: RegisterKeyMappingsEvent -> event.register(toggleKey) }
    }

    @SubscribeEvent
    fun tick(event: ClientTickEvent.Post) {
        // Every queued press is drained; each one flips the mode while a player exists.
        while (toggleKey.consumeClick()) {
            // A press made while no player exists is still consumed and dropped, so it cannot flip
            // the mode once a player appears.
            if (Minecraft.getInstance().player != null) {
                // The mode is always 0 or 1, so 1 minus it swaps the choice; two queued presses
                // cancel out.
                JumpAnimationMode.setLocalMode(1.0f - JumpAnimationMode.localMode())
            }
        }
    }
}
