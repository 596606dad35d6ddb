/*
 * Tests the animation editor on a running client, with screens, key input and ticks. One test
 * opens the workspace with the K key, moves to the animation editor tab and switches skill tabs.
 * Others check a new notify's default payload, the command bar's name text, saving and restoring
 * the viewport camera, and the notify reference count shown in the inspector. Storage and the open
 * screen are reset after each test, and packages are reloaded.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.Launched
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.tools.storage.clearStorageRoot
import cn.velvatec.tools.storage.useStorageRoot
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledIfSystemProperty
import org.junit.jupiter.api.io.TempDir
import org.lwjgl.glfw.GLFW
import java.nio.file.Path

/**
 * The tests run only when the system property dbe.test.dist is "client".
 */
@EnabledIfSystemProperty(named = "dbe.test.dist", matches = "client")
class AnimationEditorWorkspaceClientTest {
    @TempDir
    lateinit var dir: Path

    @AfterEach
    fun closeAndDropThePack() {
        // The open screen is closed first, then the storage root is dropped and packages are
        // reloaded, so the next test does not see this pack.
        Minecraft.getInstance().setScreen(null)
        clearStorageRoot()
        Launched.type("/spark package reload")
    }

    /**
     * Looks up the first element with this id; get() throws if there is none.
     */
    private fun ModularUIScreen.button(id: String) = modularUI.select("#$id").findFirst().get() as Button

    @Test
    fun theWorkspaceTabOpensTheSkillEditorOnTheLoadedPackAndItTicks() {
        useStorageRoot(dir, "ws_pack")
        // The reload has to report 1 before the editor opens on this pack.
        assertEquals(1, Launched.type("/spark package reload").first)
        val mc = Minecraft.getInstance()
        // Pressing K is queued and handled on the next client tick, which opens the workspace
        // screen.
        KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_K))
        mc.tick()
        (mc.screen as ModularUIScreen).button("dbe-workspace-tab-animation_editor").click(UIEvent("click"))
        val editor = mc.screen as AnimationEditorShellScreen
        mc.tick()
        // The skills tab is selected when the editor opens.
        assertTrue(editor.button("skill-tab-skills").hasClass("selected"))
        editor.button("skill-tab-actions").click(UIEvent("click"))
        mc.tick()
        assertTrue(editor.button("skill-tab-actions").hasClass("selected"))
    }

    @Test
    fun aPlainNotifyAddedToTheTimelineKeepsItsDefaultTextAsItsPayload() {
        Launched.commands
        val node = AnimationEditorDocument.open(ModelDefaultHumanoid.index).addNode(AnimationEditorNodeType.NOTIFY, 0f, 0)
        // A plain notify's payload is a comment line that names the node.
        assertEquals("// notify:${node.name}", node.payloadClass)
        assertFalse(node.isTypedNotify)
    }

    @Test
    fun theCommandBarShowsTheAnimationNameInItsNameArea() {
        Launched.commands
        val drawn = ArrayList<String>()
        // A fake host that treats every character as 6 pixels wide, cuts text to fit, and records
        // what is drawn instead of drawing it.
        val host = object : AnimationEditorCommandBarRenderer.Host {
            override fun uiTextWidth(text: String): Int = text.length * 6

            override fun drawUiString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, shadow: Boolean) {
                drawn += text
            }

            override fun fitText(value: String, maxWidth: Int): String = value.take(maxWidth / 6)
        }
        AnimationEditorCommandBarRenderer(host).render(GuiGraphics(null), Rect(0, 0, 900, 30), AnimationEditorCommandBarState("walk", false))
        assertTrue("walk" in drawn)
    }

    @Test
    fun jumpingToTheSavedDefaultCameraBringsBackTheOrbitItWasSavedWith() {
        Launched.commands
        val document = AnimationEditorDocument.open(ModelDefaultHumanoid.index)
        val viewport = AnimationEditorViewportComponent(AnimationEditorTypedViewportHost(document))
        // With the turntable on, ticks can turn the orbit, so the tick between save and jump makes
        // the jump do real work.
        document.togglePreviewTurnTable()
        viewport.tick()
        val saved = viewport.cameraRotationForFixture()
        viewport.saveDefaultCamera()
        viewport.tick()
        viewport.jumpDefaultCamera()
        assertEquals(saved, viewport.cameraRotationForFixture())
    }

    @Test
    fun selectingAnotherNotifyNameOfTheSameTypeShowsItsOwnReferenceCount() {
        Launched.commands
        val owner = AnimationEditorScreen(null, ModelDefaultHumanoid.index)
        // Two notifies share the name "twice" and one is named "once", so the counts should be 2
        // and 1.
        owner.document.addNode(AnimationEditorNodeType.NOTIFY, 0f, 0).name = "twice"
        owner.document.addNode(AnimationEditorNodeType.NOTIFY, 0.1f, 0).name = "twice"
        owner.document.addNode(AnimationEditorNodeType.NOTIFY, 0.2f, 0).name = "once"
        val shell = owner.createTypedTimelineShell()
        Minecraft.getInstance().setScreen(shell)
        // The panels are reached through the editor's fields: the stand-in layout leaves them out of the screen's tree.
        val editor = AnimationEditorShellScreen::class.java.getDeclaredField("editor").apply { isAccessible = true }.get(shell)
        val views = AnimationEditor::class.java.getDeclaredField("view").apply { isAccessible = true }.get(editor) as AnimationEditorViews
        // The details tab has to be open for the refs label to be in the inspector.
        views.inspectorDetailsTab.click(UIEvent("click"))
        // The shell is ticked before the label is read, so the text shows the current selection.
        fun refs(): String {
            shell.tick()
            return (views.inspectorContent.select("#animation-editor-inspector-managed-notify-refs").findFirst().get() as Label).text.string
        }
        assertTrue(owner.document.selectNotifyName(AnimationEditorNodeType.NOTIFY, "twice"))
        assertTrue(refs().endsWith(": 2"))
        assertTrue(owner.document.selectNotifyName(AnimationEditorNodeType.NOTIFY, "once"))
        // The failure message calls refs() again, which ticks once more and shows the label's
        // text.
        assertTrue(refs().endsWith(": 1"), refs())
    }
}
