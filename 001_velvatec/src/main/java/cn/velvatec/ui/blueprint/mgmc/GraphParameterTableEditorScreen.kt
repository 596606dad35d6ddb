/*
 * Edits a graph node's parameter list as a table of name, type and value rows, then writes the
 * result back into the node. The rows are read once from the node's input and then live in a
 * mutable list. Text fields write straight into their row objects. Adding, deleting, moving or
 * retyping a row changes that list, clears the error and rebuilds every row widget. Save builds
 * the payload from the rows: on error it shows the message and keeps the screen open, otherwise it
 * records history, stores the value, marks the node and state dirty, and returns to the parent.
 */
package cn.velvatec.ui.blueprint.mgmc

import cn.velvatec.tools.blueprint.client.mgmc.GraphParameterTablePayloads
import com.google.gson.JsonArray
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
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class GraphParameterTableEditorScreen private constructor(
    private val parent: Screen,
    private val state: BlueprintState,
    private val node: GuiNode,
    private val ui: UI,
) : ModularUIScreen(ModularUI.of(ui), TITLE) {
    /**
     * Builds a fresh view and its UI once, then hands that same UI to the superclass and to the
     * private property, so the cast of the root element below sees this view.
     */
    constructor(parent: Screen, state: BlueprintState, node: GuiNode) :
        this(parent, state, node, GraphParameterTableEditorView().createUi())

    /**
     * The cast relies on the UI having been created from a GraphParameterTableEditorView, which
     * only the public constructor guarantees.
     */
    private val view = ui.rootElement as GraphParameterTableEditorView
    /**
     * Only this list is edited until save, so cancelling or closing leaves the node's stored value
     * untouched.
     */
    private val rows = GraphParameterTablePayloads.rowsFrom(node.inputValues?.get(PORT_ID))

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so view and rows are
     * already set before binding and the first rebuild.
     */
    init {
        bindView()
        rebuildRows()
    }

    /**
     * Returns to the parent without saving, just as cancel does.
     */
    override fun onClose() {
        minecraft?.setScreen(parent)
    }

    override fun isPauseScreen(): Boolean = true

    private fun bindView() {
        view.title.setText(TITLE)
        view.nameHeader.setText(Component.translatable("screen.dbe_npc.graph_parameter_table.field.name"))
        view.typeHeader.setText(Component.translatable("screen.dbe_npc.graph_parameter_table.field.type"))
        view.valueHeader.setText(Component.translatable("screen.dbe_npc.graph_parameter_table.field.value"))
        view.actionsHeader.setText(Component.translatable("screen.dbe_npc.graph_parameter_table.field.actions"))
        view.add.setText(Component.translatable("screen.dbe_npc.graph_parameters.add"))
        view.save.setText(Component.translatable("screen.dbe_npc.common.save"))
        view.cancel.setText(Component.translatable("screen.dbe_npc.common.cancel"))
        view.add.setOnClick {
            // A new row is appended with an empty name, type float and value 0.
            rows.add(GraphParameterTablePayloads.Row("", "float", "0"))
            clearError()
            rebuildRows()
        }
        view.save.setOnClick { save() }
        view.cancel.setOnClick { minecraft?.setScreen(parent) }
    }

    private fun rebuildRows() {
        // Every structural change rebuilds all rows, so the index captured by each button's lambda
        // always matches the row's current position.
        view.rowList.clearAllChildren()
        view.count.setText(Component.literal(rows.size.toString()))
        if (rows.isEmpty()) {
            view.rowList.addChild(Label().apply {
                addClass("mgmc-parameter-empty")
                setText(Component.translatable("screen.dbe_npc.graph_parameter_table.empty"))
            })
            return
        }
        rows.forEachIndexed { index, row ->
            val rowElement = UIElement().apply {
                addClass("mgmc-parameter-row")
                layout { style -> style.widthPercent(100f).flexDirection(FlexDirection.ROW) }
            }
            val name = TextField().apply {
                setId("mgmc-graph-parameter-name-$index")
                addClass("mgmc-parameter-name")
                // Names are capped at 160 characters and values at 256.
                setTextValidator { it.length <= 160 }
                setText(row.name, false)
                // Typing does not trigger a rebuild. The text is stored in the row object, so it
                // survives later rebuilds and reaches save.
                setTextResponder { row.name = it }
            }
            rowElement.addChild(name)
            rowElement.addChild(Button().apply {
                setId("mgmc-graph-parameter-type-$index")
                addClass("mgmc-parameter-type-button")
                setText(Component.literal(row.type))
                setOnClick {
                    // The new type label only appears after the rebuild.
                    row.type = GraphParameterTablePayloads.nextType(row.type)
                    clearError()
                    rebuildRows()
                }
            })
            val value = TextField().apply {
                setId("mgmc-graph-parameter-value-$index")
                addClass("mgmc-parameter-value")
                setTextValidator { it.length <= 256 }
                setText(row.value, false)
                setTextResponder { row.value = it }
            }
            rowElement.addChild(value)
            val actions = UIElement().apply {
                addClass("mgmc-parameter-actions")
                layout { style -> style.flexDirection(FlexDirection.ROW) }
            }
            val moveUp = rowAction("mgmc-graph-parameter-up-$index", "↑") { move(index, -1) }
            // With three rows, up is inactive on index 0 and down is inactive on index 2.
            moveUp.setActive(index > 0)
            actions.addChild(moveUp)
            val moveDown = rowAction("mgmc-graph-parameter-down-$index", "↓") { move(index, 1) }
            moveDown.setActive(index < rows.lastIndex)
            actions.addChild(moveDown)
            actions.addChild(rowAction(
                id = "mgmc-graph-parameter-delete-$index",
                label = "screen.dbe_npc.common.delete_short",
                translatedLabel = true,
            ) {
                // The guard keeps a removal tied to a stale index from throwing.
                if (index in rows.indices) rows.removeAt(index)
                clearError()
                rebuildRows()
            }.apply { addClass("mgmc-parameter-delete") })
            rowElement.addChild(actions)
            view.rowList.addChild(rowElement)
        }
    }

    /**
     * Literal labels serve the arrow buttons, and translated keys serve delete.
     */
    private fun rowAction(
        id: String,
        label: String,
        translatedLabel: Boolean = false,
        action: () -> Unit,
    ): Button = Button().apply {
        setId(id)
        addClass("mgmc-parameter-row-action")
        setText(if (translatedLabel) Component.translatable(label) else Component.literal(label))
        setOnClick { action() }
    }

    private fun move(index: Int, offset: Int) {
        if (index !in rows.indices) return
        // For [a, b, c], move(0, 1) removes a and inserts it at 1, giving [b, a, c]. move(2, 1)
        // coerces target 3 back to 2 and returns unchanged.
        val target = (index + offset).coerceIn(0, rows.lastIndex)
        if (target == index) return
        rows.add(target, rows.removeAt(index))
        clearError()
        rebuildRows()
    }

    private fun save() {
        // An error leaves both the node and the rows untouched, so the user can correct the rows
        // and save again.
        val result = GraphParameterTablePayloads.build(rows)
        result.error?.let {
            view.error.setText(Component.literal(it))
            return
        }
        // History is pushed before the node's input is changed.
        state.pushHistory()
        // A missing payload value is stored as an empty JsonArray.
        node.inputValues.add(PORT_ID, result.value ?: JsonArray())
        node.markSizeDirty()
        state.markDirty()
        minecraft?.setScreen(parent)
    }

    private fun clearError() {
        view.error.setText(Component.empty())
    }

    companion object {
        private val TITLE = Component.translatable("screen.dbe_npc.graph_parameters.title")

        const val NODE_TYPE = "dbe_npc:ability_set_graph_parameters_batch"
        private const val LEGACY_NODE_TYPE = "spark_core:ability_set_graph_parameters_batch"
        const val PORT_ID = "params"

        /**
         * Accepts the current and the legacy node type, but only for the params port. A null node
         * or port yields false.
         */
        @JvmStatic
        fun shouldHandle(node: GuiNode?, port: GuiNode.NodePort?): Boolean =
            node?.typeId in setOf(NODE_TYPE, LEGACY_NODE_TYPE) && port?.id == PORT_ID
    }
}
