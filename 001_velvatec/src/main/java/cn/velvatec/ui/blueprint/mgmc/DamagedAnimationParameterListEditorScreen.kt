/*
 * Provides a pausing editor for the parameter_names input of the damaged animation player node,
 * where the user keeps a list of names. The property initializers read the rows once from the
 * node's current input value into a mutable list. Each row is shown as one text field and one
 * remove button, and the whole list is rebuilt after every add or remove. Edits change only that
 * in-memory list until save. Save pushes undo history, writes the list back through the payload
 * builder and marks the node and blueprint dirty. Cancel and close return to the parent screen
 * without writing.
 */
package cn.velvatec.ui.blueprint.mgmc

import cn.velvatec.tools.blueprint.client.mgmc.DamagedAnimationParameterListPayloads
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import dev.vfyjxf.taffy.style.FlexDirection
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class DamagedAnimationParameterListEditorScreen private constructor(
    private val parent: Screen,
    private val state: BlueprintState,
    private val node: GuiNode,
    ui: UI,
) : ModularUIScreen(ModularUI.of(ui), TITLE) {
    /**
     * The cast holds because the only public constructor always builds the UI from a
     * DamagedAnimationParameterListEditorView, and the primary constructor is private.
     */
    private val view = ui.rootElement as DamagedAnimationParameterListEditorView
    /**
     * This is the working copy of the names: text responders and remove buttons write into it, and
     * save serializes it.
     */
    private val rows = DamagedAnimationParameterListPayloads
        .valuesFrom(node.inputValues?.get(PORT_ID))

    constructor(parent: Screen, state: BlueprintState, node: GuiNode) : this(
        parent,
        state,
        node,
        DamagedAnimationParameterListEditorView().createUi(),
    )

    /**
     * Kotlin runs initializers in order, so view and rows already exist here; handlers are bound
     * before the first build of the rows.
     */
    init {
        bindView()
        rebuildRows()
    }

    override fun isPauseScreen(): Boolean = true

    /**
     * Closing discards unsaved edits, just as Cancel does.
     */
    override fun onClose() {
        minecraft?.setScreen(parent)
    }

    private fun bindView() {
        view.title.text = TITLE
        view.nameHeader.text = Component.translatable(
            "screen.dbe_npc.damaged_animation_parameters.field.name",
        )
        view.actionsHeader.text = Component.translatable(
            "screen.dbe_npc.damaged_animation_parameters.field.actions",
        )
        view.add.text = Component.translatable("screen.dbe_npc.damaged_animation_parameters.add")
        view.save.text = Component.translatable("screen.dbe_npc.common.save")
        view.cancel.text = Component.translatable("screen.dbe_npc.common.cancel")
        // A new row starts as an empty name.
        view.add.setOnClick {
            rows.add("")
            rebuildRows()
        }
        view.save.setOnClick { save() }
        view.cancel.setOnClick { minecraft?.setScreen(parent) }
    }

    /**
     * Every row is recreated, so element ids and the indices captured in the lambdas always match
     * the current list positions.
     */
    private fun rebuildRows() {
        view.rowList.clearAllChildren()
        view.count.text = Component.literal(rows.size.toString())
        // An empty list shows a placeholder label instead of rows, while the count still reads 0.
        if (rows.isEmpty()) {
            view.rowList.addChild(
                Label().apply {
                    addClass("mgmc-parameter-empty")
                    text = Component.translatable(
                        "screen.dbe_npc.damaged_animation_parameters.empty",
                    )
                },
            )
            return
        }
        rows.forEachIndexed { index, value ->
            val row = UIElement().apply {
                addClass("mgmc-parameter-row")
                layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
            }
            row.addChild(
                TextField().apply {
                    id = "mgmc-damaged-parameter-name-$index"
                    addClass("mgmc-damaged-name")
                    // Rejects any edit that would make a name longer than 160 characters.
                    setTextValidator { text -> text.length <= 160 }
                    setText(value, false)
                    // The index is captured when the row is built, so the bounds check skips a
                    // write once that slot no longer exists.
                    setTextResponder { updated -> if (index in rows.indices) rows[index] = updated }
                },
            )
            row.addChild(
                Button().apply {
                    id = "mgmc-damaged-parameter-remove-$index"
                    addClass("mgmc-parameter-row-action")
                    addClass("mgmc-damaged-remove")
                    text = Component.literal("−")
                    setOnClick {
                        // Removal shifts later names down one slot, so removing index 1 of [a, b,
                        // c] leaves [a, c]. The rebuild then renumbers the ids and indices.
                        if (index in rows.indices) rows.removeAt(index)
                        rebuildRows()
                    }
                },
            )
            view.rowList.addChild(row)
        }
    }

    private fun save() {
        // History is pushed before the write, so an undo restores the previous list.
        state.pushHistory()
        node.inputValues.add(PORT_ID, DamagedAnimationParameterListPayloads.build(rows))
        // The node's shown value changed, so its size is marked for recomputation.
        node.markSizeDirty()
        state.markDirty()
        minecraft?.setScreen(parent)
    }

    companion object {
        private val TITLE = Component.translatable("screen.dbe_npc.damaged_animation_parameters.title")
        /**
         * shouldHandle needs both this node type and PORT_ID to match.
         */
        const val NODE_TYPE = "sparkcore:damaged_animation_player"
        const val PORT_ID = "parameter_names"

        @JvmStatic
        fun shouldHandle(node: GuiNode?, port: GuiNode.NodePort?): Boolean =
            node?.typeId == NODE_TYPE && port?.id == PORT_ID
    }
}
