/*
 * Shows a searchable list of every registered gameplay tag and keeps a working selection, which
 * reaches the apply callback only on confirm. The view is bound once in init. Each search change
 * or row click rebuilds the rows from the registry and pushes the selection count back to the
 * view. Apply, cancel and close all return to the parent screen.
 */
package cn.velvatec.ui.tags

import cn.velvatec.tags.registry.GameplayTagRegistry

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

internal class TagPickerScreen(
    private val parent: Screen,
    private val pickerTitle: String,
    selected: Set<String>,
    private val single: Boolean,
    private val applyAction: (Set<String>) -> Unit,
    private val view: TagPickerView = TagPickerView(),
) : ModularUIScreen(ModularUI.of(view.createUi()), Component.literal(pickerTitle)) {
    /**
     * This copy means toggles never change the caller's set, and insertion order is kept.
     */
    private val selection = selected.toCollection(linkedSetOf())
    private var query = ""

    init {
        view.bind(
            titleText = Component.literal(pickerTitle),
            selectedCount = { selection.size },
            onSearchChange = {
                query = it
                rebuildRows()
            },
            onApply = {
                applyAction(selection.toSet())
                minecraft?.setScreen(parent)
            },
            onCancel = { minecraft?.setScreen(parent) },
        )
        rebuildRows()
    }

    override fun onClose() { minecraft?.setScreen(parent) }
    override fun isPauseScreen(): Boolean = true

    private fun rebuildRows() {
        // A blank query lists every tag; otherwise a tag matches if the trimmed text appears,
        // ignoring case, in its name, display name or description.
        val needle = query.trim()
        val rows = GameplayTagRegistry.all()
            .map { it.definition }
            .filter { definition -> needle.isBlank()
                || definition.name.contains(needle, ignoreCase = true)
                || definition.displayName.contains(needle, ignoreCase = true)
                || definition.description.contains(needle, ignoreCase = true) }
        // In single mode a click replaces the selection, so {a} becomes {b} and clicking a again
        // leaves {a}. Otherwise add returns false for a tag already present, and that tag is
        // removed instead.
        view.replaceRows(rows, selection) { name ->
            if (single) {
                selection.clear()
                selection += name
            } else if (!selection.add(name)) {
                selection -= name
            }
            rebuildRows()
        }
        view.updateSelectedCount(selection.size)
    }
}
