/*
 * Client-side check that runs only when the system property dbe.test.dist is "client". It opens
 * the workspace with the K key and switches to the animation editor tab. It then presses the guide
 * button and checks that the guide opens at the skills chapter. The @AfterEach hook closes the
 * screen, clears the root and reloads packs, so the temporary pack does not outlive the test.
 */
package cn.velvatec.ui.documentation

import cn.velvatec.Launched
import cn.velvatec.tools.storage.clearStorageRoot
import cn.velvatec.tools.storage.useStorageRoot
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledIfSystemProperty
import org.junit.jupiter.api.io.TempDir
import org.lwjgl.glfw.GLFW
import java.nio.file.Path

@EnabledIfSystemProperty(named = "dbe.test.dist", matches = "client")
class PlayerGuideClientTest {
    @TempDir
    lateinit var dir: Path

    @AfterEach
    fun closeAndDropThePack() {
        Minecraft.getInstance().setScreen(null)
        clearStorageRoot()
        Launched.type("/spark package reload")
    }

    /**
     * get() throws when no element matches, which fails the test with the missing id.
     */
    private fun ModularUIScreen.element(id: String) = modularUI.select("#$id").findFirst().get()

    @Test
    fun theSkillEditorsGuideButtonOpensTheQuickStartGuideAtItsChapter() {
        useStorageRoot(dir, "guide_pack")
        // Packs are reloaded after the root changes, so the game sees guide_pack.
        Launched.type("/spark package reload")
        val mc = Minecraft.getInstance()
        // The click queues a press of the key bound to K; the next tick handles it and opens the
        // workspace screen.
        KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_K))
        mc.tick()
        (mc.screen as ModularUIScreen).let { (it.element("dbe-workspace-tab-animation_editor") as Button).click(UIEvent("click")) }
        val editor = mc.screen as ModularUIScreen
        (editor.element("animation-editor-guide") as Button).click(UIEvent("click"))

        assertTrue(PlayerGuide.isOpen(editor))
        // The location label joins chapter and section with " / "; both strings are compared
        // verbatim.
        assertEquals("技能管理 / 总览", (editor.element("player-guide-location") as TextElement).text.string)
        assertEquals("技能管理", (editor.element("player-guide-editorial-title") as TextElement).text.string)
    }
}
