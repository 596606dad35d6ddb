/*
 * Places a named NPC three blocks in front of the local player and aims the client's crosshair at
 * the client's copy of it. It opens the workspace with K, then goes through the NPC tab and the
 * equipment tab and presses open. It checks that the resulting equipment screen is bound to the
 * client copy and is the player's open container. The finally block closes the screen and
 * container, clears the aim, discards the NPC and ticks once so the removal reaches the client,
 * then clears the root.
 */
package cn.velvatec.ui.npc

import cn.velvatec.Launched
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.tools.storage.clearStorageRoot
import cn.velvatec.tools.storage.useStorageRoot
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.minecraft.world.phys.EntityHitResult
import net.neoforged.neoforge.server.ServerLifecycleHooks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledIfSystemProperty
import org.junit.jupiter.api.io.TempDir
import org.lwjgl.glfw.GLFW
import java.nio.file.Path

@EnabledIfSystemProperty(named = "dbe.test.dist", matches = "client")
class NpcEquipmentClientTest {
    @Test
    fun theWorkspacesEquipmentButtonOpensTheEquipmentScreenOfTheNpcThePlayerLooksAt(@TempDir dir: Path) {
        Launched.commands
        // A game folder without packs: the workspace's NPC pane then loads the placed NPC under the crosshair.
        useStorageRoot(dir)
        val mc = Minecraft.getInstance()
        val server = ServerLifecycleHooks.getCurrentServer()
        val player = server.playerList.getPlayer(mc.player!!.uuid)!!
        val npc = BlankNpcSpawnService.create(player.level())!!
        npc.customName = Component.literal("remote Smith")
        // A yaw of 180 faces toward negative z, so the NPC, standing at z + 3, faces the player.
        npc.moveTo(player.x, player.y, player.z + 3.0, 180.0f, 0.0f)
        player.level().addFreshEntity(npc)
        fun tick() {
            server.tickServer()
            mc.tick()
        }
        fun click(id: String) = ((mc.screen as ModularUIScreen).modularUI.select("#$id").findFirst().get() as Button).click(UIEvent("click"))
        try {
            // The client tracks the NPC from the server's next tick on; the player looks at its copy.
            tick()
            // Entity ids match on both sides, so the client copy is found by the server entity's
            // id.
            val copy = mc.level!!.getEntity(npc.id) as BlankNpcEntity
            // Setting hitResult directly stands in for aiming, so the workspace picks this NPC.
            mc.hitResult = EntityHitResult(copy)
            KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_K))
            mc.tick()
            click("dbe-workspace-tab-npc")
            tick()
            click("dbe-npc-tab-equipment")
            click("dbe-npc-equipment-open")
            tick()

            // The server opened the menu; the client made its own from the menu type, on its copy of the NPC.
            val screen = mc.screen as NpcEquipmentScreen
            assertEquals("remote Smith", screen.title.string)
            // assertSame checks identity: the menu holds the client's entity object, not the
            // server's.
            assertSame(copy, screen.getMenu().npc)
            assertSame(screen.getMenu(), mc.player!!.containerMenu)
        } finally {
            mc.setScreen(null)
            // Closing the container resets containerMenu before the next test uses the player.
            mc.player!!.closeContainer()
            mc.hitResult = null
            npc.discard()
            // One more round of ticks carries the discard to the client, so the copy does not
            // linger.
            tick()
            clearStorageRoot()
        }
    }
}
