/*
 * Drives the integrated server and the client in one process. It hands the local player's
 * server-side entity the player editor wand and uses it, then waits for the editor screen. Next it
 * creates a graph through the animation graph tab and its confirm dialog, and waits until the
 * server lists that graph. Finally it presses open and checks that the blueprint editor shows the
 * same blueprint name. The finally block deletes the graph only if one was created, so a failing
 * run leaves nothing behind.
 */
package cn.velvatec.ui.npc

import cn.velvatec.Launched
import cn.velvatec.item.player.PlayerItems
import cn.velvatec.npc.network.editor.animation_graph.C2SDeleteNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRequestNpcAnimationGraphListPayload
import cn.velvatec.tools.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import cn.velvatec.tools.storage.clearStorageRoot
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.useStorageRoot
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import ltd.opens.mg.mc.client.gui.screens.BlueprintScreen
import net.minecraft.client.Minecraft
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.ItemStack
import net.neoforged.neoforge.server.ServerLifecycleHooks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledIfSystemProperty
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** The player editor's animation graph page opens a graph in the MGMC blueprint editor. */
@EnabledIfSystemProperty(named = "dbe.test.dist", matches = "client")
class AnimationGraphEditorClientTest {
    /**
     * A getter, so each use reads the current client instance.
     */
    private val mc get() = Minecraft.getInstance()

    private fun ModularUIScreen.click(selector: String) =
        (modularUI.select(selector).findFirst().get() as Button).click(UIEvent("click"))

    private fun ModularUIScreen.text(id: String) = modularUI.selectId(id, TextField::class.java).findFirst().get().text

    /** Ticks the game (server, then client) until [done] holds or 10 s pass. */
    private fun tickUntil(done: () -> Boolean): Boolean {
        // 10_000_000_000 nanoseconds is 10 seconds; nanoTime is used because it is monotonic.
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!done() && System.nanoTime() < deadline) {
            ServerLifecycleHooks.getCurrentServer().tickServer()
            mc.tick()
        }
        // done() is checked once more, so a condition that became true on the last round still
        // counts.
        return done()
    }

    @Test
    fun theOpenButtonOpensTheCreatedGraphInTheBlueprintEditor(@TempDir dir: Path) {
        Launched.commands
        useStorageRoot(dir)
        LocalPackAccess.ensure()
        // Client and server share the process, so the server-side player is found by the client
        // player's UUID.
        val player = ServerLifecycleHooks.getCurrentServer().playerList.getPlayer(mc.player!!.uuid)!!
        // The id stays empty until creation succeeds, and cleanup skips deletion while it is
        // blank.
        var graphId = ""
        var blueprintName = ""
        try {
            // The local player uses the player editor wand: the server opens the player's editor on the client.
            val wand = PlayerItems.PLAYER_EDITOR.get()
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack(wand))
            wand.use(player.level(), player, InteractionHand.MAIN_HAND)
            assertTrue(tickUntil { mc.screen is NpcBasicEditorScreen }, "the player editor did not open")
            val editor = mc.screen as NpcBasicEditorScreen
            editor.click("#npc-editor-tab-animation_graph")
            editor.click("#animation-graph-create")
            editor.click(".__confirm-button__")
            // The create dialog fills both fields; they are needed later for the blueprint check
            // and for deletion.
            graphId = editor.text("animation-graph-id")
            blueprintName = editor.text("animation-graph-blueprint")
            // Creation is handled on the server, so the loop waits until the authoring service
            // lists the new id.
            assertTrue(tickUntil { NpcAnimationGraphAuthoringService.listGraphs(player, C2SRequestNpcAnimationGraphListPayload(player.id)).entries.any { it.graphId == graphId } })
            editor.click("#animation-graph-open")
            assertTrue(tickUntil { mc.screen is BlueprintScreen }, "the blueprint editor did not open over ${mc.screen}")
            assertEquals(blueprintName, (mc.screen as BlueprintScreen).blueprintName)
        } finally {
            mc.setScreen(null)
            if (graphId.isNotBlank()) {
                // Deletion needs both the blueprint name and the graph id that were read back from
                // the editor.
                NpcAnimationGraphAuthoringService.delete(player, C2SDeleteNpcAnimationGraphPayload(player.id, blueprintName, graphId))
            }
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY)
            clearStorageRoot()
        }
    }
}
