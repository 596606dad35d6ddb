/*
 * Shows a modal tag chooser over a parent screen and holds the working selection until the user
 * applies or cancels. The view is built for the superclass first and then bound in init. Each
 * category change or row toggle rebuilds the rows from the registry and refreshes the count. Apply
 * passes a copy of the selection to applyAction and returns to the parent.
 */
package cn.velvatec.ui.tags

import cn.velvatec.tags.asset.GameplayTagDefinition
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tags.registry.RegisteredGameplayTag
import cn.velvatec.tags.rule.GameplayTagCategory
import cn.velvatec.ui.EditorChildScreen
import cn.velvatec.ui.skill_editor.skillText

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

internal class TagPickerScreen(
    private val parent: Screen,
    private val pickerTitle: String,
    selected: Set<String>,
    private val single: Boolean,
    private val applyAction: (Set<String>) -> Unit,
    private val pack: String?,
    private val view: TagPickerView = TagPickerView(),
) : ModularUIScreen(ModularUI.of(view.createUi()), Component.literal(pickerTitle)), EditorChildScreen {

    override fun `dbe$getEditorParent`(): Screen = parent

    /**
     * Copying into a LinkedHashSet means toggles never change the caller's set, and placeholder
     * rows keep the selection's order.
     */
    private val selection = LinkedHashSet(selected)
    /**
     * null means no category filter; the value is set through the view's category callback.
     */
    private var category: GameplayTagCategory? = null

    init {
        view.bind(
            title = Component.literal(pickerTitle),
            selectedCount = { selection.size },
            onCategory = { category = it; rebuildRows() },
            onApply = { applyAction(selection.toSet()); minecraft?.setScreen(parent) },
            onCancel = { minecraft?.setScreen(parent) },
        )
        rebuildRows()
    }

    override fun isPauseScreen(): Boolean = true

    override fun onClose() { minecraft?.setScreen(parent) }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // The parent is drawn first with the pointer at (-1, -1), off screen. The dim fill and the
        // popup are then moved 400 units forward in z so they cover it.
        parent.render(graphics, -1, -1, partialTick)
        graphics.flush()
        graphics.pose().pushPose()
        graphics.pose().translate(0f, 0f, 400f)
        graphics.fill(0, 0, width, height, 0x55000000)
        super.render(graphics, mouseX, mouseY, partialTick)
        graphics.flush()
        graphics.pose().popPose()
    }

    private fun rebuildRows() {
        val registered = if (pack == null) GameplayTagRegistry.all() else GameplayTagRegistry.inPack(pack)
        val definitions = registered.map(RegisteredGameplayTag::definition).let { tags ->
            val missing = selection.filter { name -> tags.none { it.name == name } }
                .map { name -> GameplayTagDefinition(name, skillText("text.missing_reference", "%s（引用缺失）", name).string) }
            tags + missing
        }.filter { category == null || it.category == category }
        // In single mode the clicked tag replaces the whole selection, and clicking the selected
        // tag keeps it. Otherwise add returns false for a tag already present, which removes it;
        // for example, {a, b} becomes {a} after clicking b.
        view.replaceRows(definitions, selection, "") {
            if (single) {
                selection.clear()
                selection += it
            } else if (!selection.add(it)) {
                selection.remove(it)
            }
            rebuildRows()
        }
        view.updateSelectedCount(selection.size)
    }
}
