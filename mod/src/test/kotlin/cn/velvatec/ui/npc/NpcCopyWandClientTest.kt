/*
 * Spawns a blank NPC named "remote Guard" that uses the default humanoid model. It uses the copy
 * wand on that NPC, then saves twice through the wand's screen. The first save under a new id
 * succeeds. A second save under another id is refused, with the status naming the existing NPC.
 * The finally block closes the screen, discards the NPC and clears the root.
 */
package cn.velvatec.ui.npc

import cn.velvatec.Launched
import cn.velvatec.item.npc.NpcItems
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.npc.entity.data.getNpcModelConfig
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.tools.storage.clearStorageRoot
import cn.velvatec.tools.storage.useStorageRoot
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.ItemStack
import net.neoforged.neoforge.server.ServerLifecycleHooks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledIfSystemProperty
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

@EnabledIfSystemProperty(named = "dbe.test.dist", matches = "client")
class NpcCopyWandClientTest {
    @Test
    fun theCopyWandScreenShowsTheServersAnswersToItsSaves(@TempDir dir: Path) {
        Launched.commands
        useStorageRoot(dir, "default")
        val mc = Minecraft.getInstance()
        val server = ServerLifecycleHooks.getCurrentServer()
        val player = server.playerList.getPlayer(mc.player!!.uuid)!!
        val npc = BlankNpcSpawnService.create(player.level())!!
        npc.customName = Component.literal("remote Guard")
        // modelIndex holds a string, so the index is converted with toString.
        npc.getNpcModelConfig().modelIndex = ModelDefaultHumanoid.index.toString()
        player.level().addFreshEntity(npc)
        try {
            val wand = NpcItems.NPC_COPY_WAND.get()
            // The wand runs against the server-side player; the screen appears only after the next
            // client tick.
            wand.interactLivingEntity(ItemStack(wand), player, npc, InteractionHand.MAIN_HAND)
            mc.tick()
            val screen = mc.screen as NpcCopyWandScreen
            fun element(id: String) = screen.modularUI.select("#$id").findFirst().get()
            // Types an id and saves; the answer shows after the server's tick and the client's.
            fun save(id: String): String {
                (element("copy-template-id") as TextField).setText(id)
                (element("copy-save") as Button).click(UIEvent("click"))
                // One server tick handles the save, and one client tick applies the answer, before
                // the status label is read.
                server.tickServer()
                mc.tick()
                return (element("copy-status") as Label).text.string
            }
            // The status names both the NPC and the id it was saved under.
            assertEquals("已保存 NPC 模板：remote Guard -> remote_guard", save("remote_guard"))
            // The same NPC saved under a different id is refused; the message points at the NPC
            // name rather than the id.
            assertEquals("NPC 名称已存在：remote Guard", save("remote_other"))
        } finally {
            mc.setScreen(null)
            npc.discard()
            clearStorageRoot()
        }
    }
}
