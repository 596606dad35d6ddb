/*
 * Draws what belongs to the current selection, which is a state, a transition or nothing. Each
 * label sits at the same row index as its text field, so it lands just above that field. The
 * details are then stacked below the last row, with each drawing step returning the y where the
 * next one starts. Buttons are rebuilt on every render and handed to addButton with the bounds
 * they were drawn at, so clicks are tested against what is on screen this frame.
 */
package cn.velvatec.tools.blueprint.client.state_tree.panel

import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeBlueprintBinding
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeEditorButton
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorCommandHandler
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorLabels
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics

/**
 * Draws the inspector in the sidebar: the labels over the text fields (which the screen draws),
 * then the selection's details and its command buttons.
 */
class StateTreeEditorInspectorUi(
    private val sidebarUi: StateTreeEditorSidebarUi,
    private val font: () -> Font,
    private val addButton: (StateTreeEditorButton) -> Unit,
    private val border: (GuiGraphics, Int, Int, Int, Int, Int) -> Unit,
    private val fitText: (String, Int) -> String,
    private val bindingDisplayName: (StateTreeBlueprintBinding) -> String,
    private val nodeTypeLabel: (StateTreeEditorNode) -> String,
    private val nodeSupportsBlueprint: (StateTreeEditorNode) -> Boolean,
    private val transitionLabel: (StateTreeEditorTransition) -> String,
    private val isInitial: (StateTreeEditorNode) -> Boolean,
) {
    /** Draws the inspector and returns the scrolled y where its content ends. */
    fun render(
        guiGraphics: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        document: StateTreeAuthoringDocument,
        node: StateTreeEditorNode?,
        transition: StateTreeEditorTransition?,
        layout: StateTreeEditorInspectorPositioner.Layout,
    ): Int {
        // These keys are in the same order as the fields the field controller creates (title and
        // id, or event, or tree id and variables), because the row index is what pairs each label
        // with its field.
        val labels = when {
            node != null -> listOf("field.title", "field.id")
            transition != null -> listOf("field.event")
            else -> listOf("field.tree_id", "field.variables")
        }
        // With the positioner's rows (11 + 18 + 6 = 35 pixels high), the label of row 1 is drawn
        // 35 pixels below the top, and its field starts 11 pixels lower.
        labels.forEachIndexed { row, key -> drawLine(guiGraphics, layout.left, sidebarUi.scrolledY(layout.labelY(row)), text(key), LABEL_COLOR) }
        // bottom(n) equals labelY(n), so for two rows the details begin 70 pixels below the top,
        // leaving the 6 pixel row gap under the last field.
        var y = sidebarUi.scrolledY(layout.bottom(labels.size))
        when {
            node != null -> {
                y = drawLine(guiGraphics, layout.left, y, text("inspector.kind", nodeTypeLabel(node)), TEXT_COLOR)
                // An initial state gets this highlighted line in place of the command that makes
                // it initial (see below).
                if (isInitial(node)) y = drawLine(guiGraphics, layout.left, y, text("inspector.initial"), ACCENT_COLOR)
                if (nodeSupportsBlueprint(node)) {
                    // The binding line shows "-" when the node has no blueprint, but the command
                    // to set one is still offered.
                    y = drawLine(guiGraphics, layout.left, y, text("inspector.blueprint", node.blueprint?.let(bindingDisplayName) ?: "-"), TEXT_COLOR)
                    y = button(guiGraphics, mouseX, mouseY, layout.left, y, StateTreeEditorCommandHandler.BLUEPRINT)
                }
                if (!isInitial(node)) y = button(guiGraphics, mouseX, mouseY, layout.left, y, StateTreeEditorCommandHandler.INITIAL)
                y = button(guiGraphics, mouseX, mouseY, layout.left, y, StateTreeEditorCommandHandler.DELETE)
            }
            transition != null -> {
                // Each endpoint is shown by its title, by its id when the title is blank, or by
                // the raw stored id when the document has no such node.
                val source = document.node(transition.sourceId)?.let { it.title.ifBlank { it.id } } ?: transition.sourceId
                val target = document.node(transition.targetId)?.let { it.title.ifBlank { it.id } } ?: transition.targetId
                y = drawLine(guiGraphics, layout.left, y, "$source -> $target", TEXT_COLOR)
                y = drawLine(guiGraphics, layout.left, y, transitionLabel(transition), TEXT_COLOR)
                y = drawLine(guiGraphics, layout.left, y, text("inspector.blueprint", transition.blueprint?.let(bindingDisplayName) ?: "-"), TEXT_COLOR)
                y = button(guiGraphics, mouseX, mouseY, layout.left, y, StateTreeEditorCommandHandler.BLUEPRINT)
                y = button(guiGraphics, mouseX, mouseY, layout.left, y, StateTreeEditorCommandHandler.DELETE)
            }
            else -> {
                // With nothing selected, only the node and transition counts follow the tree id
                // and variables fields.
                y = drawLine(guiGraphics, layout.left, y, text("inspector.counts", document.nodes.size, document.transitions.size), TEXT_COLOR)
            }
        }
        return y
    }

    private fun text(key: String, vararg args: Any): String = StateTreeEditorLabels.text(key, *args)

    private fun drawLine(guiGraphics: GuiGraphics, x: Int, y: Int, line: String, color: Int): Int {
        // Trimming to detailsWidth minus twice x keeps the same margin on the right as on the
        // left.
        guiGraphics.drawString(font(), fitText(line, sidebarUi.detailsWidth() - x * 2), x, y, color)
        // Each line advances y by 12 pixels, whatever the font height.
        return y + LINE_HEIGHT
    }

    private fun button(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, x: Int, y: Int, id: String): Int {
        val label = text("button.$id")
        // Buttons span the details width minus a margin of x on each side.
        val w = sidebarUi.detailsWidth() - x * 2
        val button = StateTreeEditorButton(id, x, y, w, BUTTON_HEIGHT, label)
        val hovered = button.contains(mouseX.toDouble(), mouseY.toDouble())
        // Hover is judged from the mouse position at draw time, so the highlight follows the
        // cursor frame by frame.
        guiGraphics.fill(x, y, x + w, y + BUTTON_HEIGHT, if (hovered) 0xFF3A3F47.toInt() else 0xFF2C3036.toInt())
        border(guiGraphics, x, y, w, BUTTON_HEIGHT, 0xFF4A4F57.toInt())
        // (16 - 8) / 2 = 4 centres 8 pixel text in the 16 pixel button, with 4 pixels of left
        // padding.
        guiGraphics.drawString(font(), fitText(label, w - 8), x + 4, y + (BUTTON_HEIGHT - 8) / 2, TEXT_COLOR)
        addButton(button)
        // The extra 4 pixels leave a gap before the next line or button.
        return y + BUTTON_HEIGHT + 4
    }

    private companion object {
        const val LINE_HEIGHT = 12
        const val BUTTON_HEIGHT = 16
        const val LABEL_COLOR = 0xFFA0A4AA.toInt()
        const val TEXT_COLOR = 0xFFE6E6E6.toInt()
        const val ACCENT_COLOR = 0xFFFFC857.toInt()
    }
}
