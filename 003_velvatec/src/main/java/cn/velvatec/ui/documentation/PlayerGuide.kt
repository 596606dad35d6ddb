package cn.velvatec.ui.documentation

import cn.velvatec.ui.EditorChildScreen
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import java.util.WeakHashMap

/**
 * 独立导航悬浮说明器。
 */
object PlayerGuide {
    /** Per-screen, per-chapter reading state, so reopening a guide restores where the player left off. */
    private data class ReadingPosition(var page: Int = 0, var directory: Float = 0f, var tutorials: Float = 0f, var selected: String? = null, var expanded: Set<String> = emptySet(), var saved: Boolean = false, val details: MutableSet<String> = linkedSetOf(), val articleOffsets: MutableMap<Int, Float> = linkedMapOf())
    data class PageTopicInfo(val topic: String, val itemTopics: Set<String>, val continues: Boolean, val steps: List<String>)
    private val readingPositions = WeakHashMap<Screen, MutableMap<String, ReadingPosition>>()

    private fun resource(path: String): ResourceLocation = ResourceLocation.fromNamespaceAndPath("dbe_npc", path)

    /** Reads a dbe_npc resource as UTF-8 text. */
    private fun read(path: String): String =
        Minecraft.getInstance().resourceManager.getResourceOrThrow(resource(path)).open().bufferedReader().use { it.readText() }

    fun button(id: String, chapter: () -> String, heading: String = ""): Button =
        Button().apply {
            setId(id)
            setText(Component.translatableWithFallback("screen.dbe_npc.guide.open", "说明"))
            layout { w -> w.width(32f).height(18f).flexShrink(0f) }
            // The chapter is computed on each click rather than when the button is built, so it
            // follows the current state.
            setOnClick { open(chapter(), heading) }
        }

    @JvmStatic @JvmOverloads
    fun open(chapter: String, heading: String = "") {
        // Without a current screen there is nothing to return to, so the guide is not opened.
        val parent = Minecraft.getInstance().screen ?: return
        // State is keyed by the parent screen and by "chapter/heading", so each chapter and
        // heading pair keeps its own page and scroll positions; the weak keys let closed screens
        // drop their state.
        val position = readingPositions.getOrPut(parent) { linkedMapOf() }.getOrPut("$chapter/$heading") { ReadingPosition() }
        if (parent is ModularUIScreen) {
            // Only one guide dialog per modular screen: a second open request while one is shown
            // does nothing.
            if (dialog(parent) != null) return
            val focused = parent.modularUI.focusedElement
            GuideDialog(chapter, heading, position).apply {
                // Focus goes back to the element focused before opening only if it still belongs
                // to the same ModularUI, since the screen's UI may have been replaced while the
                // guide was open.
                setOnClose { focused?.takeIf { it.modularUI === parent.modularUI }?.focus() }
                show(parent.modularUI)
            }
        } else {
            // Screens that are not modular get a full-screen wrapper that returns to the parent on
            // close.
            Minecraft.getInstance().setScreen(GuideScreen(parent, chapter, heading, position))
        }
    }
    @JvmStatic fun functionChapter(chapter: String): String = PlayerGuideDocument.functionChapter(chapter)
    /**
     * Only direct children of the root element are searched, which is where show places the
     * dialog.
     */
    private fun dialog(screen: ModularUIScreen): GuideDialog? = screen.modularUI.ui.rootElement.children.filterIsInstance<GuideDialog>().firstOrNull()
    fun isOpen(screen: ModularUIScreen): Boolean = dialog(screen) != null

    /** Test-only state reader; not part of gameplay or translated user-facing content. */
    internal fun readingPageForFixture(screen: ModularUIScreen): Pair<Int, Int> = dialog(screen)?.readingPage() ?: (0 to 0)

    /** Test-only topic reader for reading-progress fixtures. */
    internal fun readingTopicForFixture(screen: ModularUIScreen): PageTopicInfo = requireNotNull(dialog(screen)).readingTopic()

    /** Routes a key to the open guide dialog; false when no guide is open. */
    fun handleKey(screen: ModularUIScreen, key: Int): Boolean {
        val guide = dialog(screen) ?: return false
        guide.readingKey(key)
        return true
    }

    private class GuideScreen(private val parent: Screen, chapter: String, heading: String, position: ReadingPosition) : ModularUIScreen(
        ModularUI.of(UI.of(UIElement().apply { layout { l -> l.widthPercent(100f).heightPercent(100f) } }, arrayOf(ResourceLocation.fromNamespaceAndPath("ldlib2", "lss/modern.lss")))),
        Component.literal("编辑器说明")
    ), EditorChildScreen {
        override fun `dbe$getEditorParent`(): Screen = parent
        private val guide = GuideDialog(chapter, heading, position).also {
            it.setOnClose { Minecraft.getInstance().setScreen(parent) }
            it.show(modularUI)
        }
        override fun isPauseScreen(): Boolean = false
        // Every key goes to the guide; the parent screen's key handling is never reached while
        // this wrapper is shown.
        override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean = handleKey(this, keyCode)
        // Escape and other close requests go through the guide's back step instead of closing the
        // screen directly.
        override fun onClose() = guide.back()
    }

}
