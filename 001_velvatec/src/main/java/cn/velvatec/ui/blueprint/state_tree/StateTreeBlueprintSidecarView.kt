/*
 * Draws a side panel over the left edge of a state tree blueprint editor, showing either sub-graph
 * details (ID, name, apply button) or a collapsible editor for tree and local variables. All data
 * comes from owner.snapshot(): each tick, sync reads a fresh snapshot, hides the panel in NONE
 * mode, updates geometry, and then either rebuilds every child or pushes snapshot values into the
 * existing text fields by key. Edits flow back through the owner's setters from text responders.
 * Pending variable edits are committed on Enter, focus loss, header toggle, add/remove clicks and
 * resize start. The focused field key stops sync from overwriting text the user is typing, and
 * each mode's panel width is kept locally and changed by dragging a rail on the right edge.
 */
package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.state_tree.runtime.StateTreeVariableDefaults
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorLabels

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField

import dev.vfyjxf.taffy.style.FlexDirection
import dev.vfyjxf.taffy.style.TaffyPosition

import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

/**
 * Holds no editor data of its own beyond layout state; every read goes through owner.snapshot()
 * and every change through an owner call.
 */
internal class StateTreeBlueprintSidecarView(
    private val owner: StateTreeBlueprintSidecarOwner,
) : View() {
    private val panel = sidecarNamed(UIElement(), "state-tree-blueprint-sidecar", "state-tree-blueprint-sidecar")
    private val header = sidecarNamed(Button(), "state-tree-blueprint-sidecar-header", "state-tree-blueprint-sidecar-header")
    private val body = sidecarNamed(UIElement(), "state-tree-blueprint-sidecar-body", "state-tree-blueprint-sidecar-body")
    private val bodyScroller = sidecarNamed(
        ScrollerView(),
        "state-tree-blueprint-sidecar-scroller",
        "state-tree-blueprint-sidecar-scroller",
    )
    private val status = sidecarNamed(Label(), "state-tree-blueprint-sidecar-status", "state-tree-blueprint-sidecar-status")
    private val resizeRail = sidecarNamed(UIElement(), "state-tree-blueprint-sidecar-resize", "state-tree-blueprint-sidecar-resize")
    /**
     * Logical key to field, e.g. "subgraph:id" or "variable:stable:0:name"; filled by textField
     * during rebuild and emptied at the start of each rebuild, so it only holds fields currently
     * shown.
     */
    private val fields = linkedMapOf<String, TextField>()
    /**
     * Set on mouse-down in a field and cleared on focus loss, Enter, rebuild or clearFieldFocus;
     * while set, updateFieldValue leaves that field's text alone.
     */
    private var focusedFieldKey: String? = null
    /**
     * Starts empty so the first comparison in sync differs from any real signature.
     */
    private var structureSignature: String = ""
    private var currentMode: StateTreeBlueprintSidecarMode = StateTreeBlueprintSidecarMode.NONE
    /**
     * Widths are tracked per mode, so switching between sub-graph and variables keeps each panel's
     * own width.
     */
    private var subGraphWidth: Float = SUBGRAPH_DEFAULT_WIDTH
    private var variableWidth: Float = VARIABLE_DEFAULT_WIDTH
    private var resizeDragging: Boolean = false
    /**
     * The drag width is computed from these start values plus the total pointer offset, not by
     * adding up per-event deltas.
     */
    private var resizeStartX: Float = 0f
    private var resizeStartWidth: Float = VARIABLE_DEFAULT_WIDTH

    init {
        sidecarNamed(this, "state-tree-blueprint-sidecar-root", "state-tree-blueprint-sidecar-root")
        layout { style ->
            style.widthPercent(100f)
            style.heightPercent(100f)
        }

        // Anchored below the TOP_BAR strip; the bottom(0) anchor here is replaced by an explicit
        // height plus bottomAuto once updatePanelGeometry runs.
        panel.layout { style ->
            style.positionType(TaffyPosition.ABSOLUTE)
            style.left(0f)
            style.top(TOP_BAR)
            style.width(subGraphWidth)
            style.bottom(0f)
            style.flexDirection(FlexDirection.COLUMN)
        }
        header.layout { style ->
            style.widthPercent(100f)
            style.height(HEADER_HEIGHT)
            style.minHeight(HEADER_HEIGHT)
        }
        // Only the variables header toggles. Pending edits are committed before expansion flips,
        // and the forced sync swaps the header text and body in the same step. In SUBGRAPH mode a
        // click does nothing.
        header.setOnClick {
            val sidecar = owner.snapshot()
            if (sidecar.mode == StateTreeBlueprintSidecarMode.VARIABLES) {
                owner.commitVariables()
                owner.setVariablesExpanded(!sidecar.variablesExpanded)
                sync(force = true)
            }
        }
        body.layout { style ->
            style.widthPercent(100f)
            style.flexDirection(FlexDirection.COLUMN)
        }
        bodyScroller.layout { style ->
            style.widthPercent(100f)
            style.flex(1f)
        }
        bodyScroller.scrollerStyle { style ->
            style.mode(ScrollerMode.VERTICAL)
            style.verticalScrollDisplay(ScrollDisplay.AUTO)
            style.horizontalScrollDisplay(ScrollDisplay.NEVER)
        }
        bodyScroller.verticalScroller.scrollerStyle { style ->
            style.scrollDelta(24f)
        }
        // The body lives inside the scroller so long variable lists scroll vertically; rebuild
        // clears the body, not the scroller.
        bodyScroller.addScrollViewChild(body)
        status.layout { style ->
            style.widthPercent(100f)
            style.height(18f)
            style.minHeight(18f)
        }
        resizeRail.layout { style ->
            style.positionType(TaffyPosition.ABSOLUTE)
            // right(-8) with width 8 places the rail's hit area just outside the panel's right
            // edge, which is why shouldHandlePointer adds RESIZE_HIT_WIDTH to the panel width.
            style.right(-RESIZE_HIT_WIDTH)
            style.top(0f)
            style.bottom(0f)
            style.width(RESIZE_HIT_WIDTH)
        }
        resizeRail.addEventListener("mouseDown", { event ->
            val sidecar = owner.snapshot()
            // A collapsed variables panel has the fixed COLLAPSED_WIDTH and cannot be resized;
            // only the left button (0) starts a drag.
            val canResize = when (currentMode) {
                StateTreeBlueprintSidecarMode.SUBGRAPH -> true
                StateTreeBlueprintSidecarMode.VARIABLES -> sidecar.variablesExpanded
                StateTreeBlueprintSidecarMode.NONE -> false
            }
            if (canResize && event.button == 0) {
                if (currentMode == StateTreeBlueprintSidecarMode.VARIABLES) {
                    owner.commitVariables()
                }
                resizeDragging = true
                resizeStartX = event.x
                resizeStartWidth = when (currentMode) {
                    StateTreeBlueprintSidecarMode.SUBGRAPH -> subGraphWidth
                    StateTreeBlueprintSidecarMode.VARIABLES -> variableWidth
                    StateTreeBlueprintSidecarMode.NONE -> VARIABLE_DEFAULT_WIDTH
                }
                // Makes the rail a drag source, so pointer movement arrives as dragSourceUpdate
                // events handled below.
                resizeRail.startDrag(null, null)
                event.stopPropagation()
            }
        })
        resizeRail.addEventListener("dragSourceUpdate", { event ->
            if (resizeDragging) {
                // Example: contentWidth 600 gives 380, inside [120, 420]; 300 gives 80, raised to
                // 120; 1000 gives 780, capped at 420. Because maxWidth is never below
                // SIDECAR_MIN_WIDTH, the coerceIn range below is never empty. Starting at 220 and
                // moving +200 gives 420, which is clamped to 380 when contentWidth is 600.
                val maxWidth = (contentWidth - MIN_CANVAS_WIDTH)
                    .coerceAtLeast(SIDECAR_MIN_WIDTH)
                    .coerceAtMost(SIDECAR_MAX_WIDTH)
                val nextWidth = (resizeStartWidth + (event.x - resizeStartX).toFloat())
                    .coerceIn(SIDECAR_MIN_WIDTH, maxWidth)
                when (currentMode) {
                    StateTreeBlueprintSidecarMode.SUBGRAPH -> subGraphWidth = nextWidth
                    StateTreeBlueprintSidecarMode.VARIABLES -> variableWidth = nextWidth
                    StateTreeBlueprintSidecarMode.NONE -> Unit
                }
                // Applies the new width at once rather than waiting for the next tick.
                updatePanelGeometry(owner.snapshot())
                event.stopPropagation()
            }
        })
        resizeRail.addEventListener("mouseUp", { event ->
            if (event.button == 0 && resizeDragging) {
                resizeDragging = false
                event.stopPropagation()
            }
        })
        // Clears the flag even when the matching mouseUp never reaches the rail.
        resizeRail.addEventListener("dragEnd", {
            resizeDragging = false
        })

        panel.addChild(header)
        panel.addChild(bodyScroller)
        panel.addChild(status)
        panel.addChild(resizeRail)
        addChild(panel)

        // The unforced tick path only refreshes field text unless the structure signature changed.
        addEventListener("tick", {
            sync(force = false)
        })
        // Builds the contents before the first tick so the panel is never shown empty.
        sync(force = true)
    }

    fun createUi(): UI =
        UI.of(this, MODERN_LSS, STATE_TREE_LSS)

    /**
     * Forces a full rebuild regardless of the signature, discarding any field focus.
     */
    fun refresh() {
        structureSignature = ""
        sync(force = true)
    }

    /**
     * Hit test in the same coordinates as the panel layout. Example: with collapsed variables,
     * only x ≤ 88 and 26 ≤ y ≤ 48 count; expanded at width 220, any y ≥ 26 with x ≤ 228 counts.
     * The mode comes from the last sync, but expansion is read from a fresh snapshot.
     */
    fun shouldHandlePointer(mouseX: Double, mouseY: Double): Boolean {
        if (currentMode == StateTreeBlueprintSidecarMode.NONE || mouseX < 0.0 || mouseY < TOP_BAR) {
            return false
        }
        val sidecar = owner.snapshot()
        return when (currentMode) {
            StateTreeBlueprintSidecarMode.SUBGRAPH -> mouseX <= subGraphWidth + RESIZE_HIT_WIDTH
            StateTreeBlueprintSidecarMode.VARIABLES -> if (sidecar.variablesExpanded) {
                mouseX <= variableWidth + RESIZE_HIT_WIDTH
            } else {
                mouseY <= (TOP_BAR + HEADER_HEIGHT).toDouble() && mouseX <= COLLAPSED_WIDTH.toDouble()
            }
            StateTreeBlueprintSidecarMode.NONE -> false
        }
    }

    fun hasFocusedField(): Boolean =
        focusedFieldKey != null

    /**
     * Pixels of canvas covered by the panel, truncated to Int; unlike shouldHandlePointer it
     * leaves out the rail width.
     */
    fun visibleCanvasLeftInset(): Int =
        when (currentMode) {
            StateTreeBlueprintSidecarMode.SUBGRAPH -> subGraphWidth.toInt()
            StateTreeBlueprintSidecarMode.VARIABLES -> if (owner.snapshot().variablesExpanded) {
                variableWidth.toInt()
            } else {
                COLLAPSED_WIDTH.toInt()
            }
            StateTreeBlueprintSidecarMode.NONE -> 0
        }

    /**
     * Only the variables mode has a commit step here; sub-graph edits take effect through
     * applySubGraph.
     */
    fun clearFieldFocus(commit: Boolean = true) {
        if (commit && currentMode == StateTreeBlueprintSidecarMode.VARIABLES) {
            owner.commitVariables()
        }
        focusedFieldKey = null
    }

    private fun sync(force: Boolean) {
        val sidecar = owner.snapshot()
        currentMode = sidecar.mode
        // Returns before any rebuild, so old fields and the old signature remain until the next
        // non-NONE sync; because the mode is part of the signature, that sync rebuilds.
        if (sidecar.mode == StateTreeBlueprintSidecarMode.NONE) {
            panel.setDisplay(false)
            return
        }
        panel.setDisplay(true)
        updatePanelGeometry(sidecar)
        // Runs after updatePanelGeometry, so this visibility rule is the one left in effect for
        // the status line in every mode.
        status.setDisplay(sidecar.dirty && sidecar.variablesExpanded)
        status.text = Component.literal(StateTreeEditorLabels.text("subgraph.unsaved"))

        // Only a change in layout-relevant state forces a full rebuild; otherwise field values are refreshed in place.
        val nextSignature = buildString {
            // Example signature: "VARIABLES|<identity>|true|2|1". Adding a local variable changes
            // the last count and triggers a rebuild; editing a name or expression leaves it
            // unchanged, so only field text is refreshed.
            append(sidecar.mode).append('|')
            append(sidecar.identity).append('|')
            append(sidecar.variablesExpanded).append('|')
            append(sidecar.stableVariables.size).append('|')
            append(sidecar.stateVariables.size)
        }
        if (force || nextSignature != structureSignature) {
            structureSignature = nextSignature
            rebuild(sidecar)
        } else {
            syncFieldValues(sidecar)
        }
    }

    /**
     * Gives the panel an explicit height with bottomAuto, so it no longer stretches to the bottom
     * anchor set in init. A collapsed variables panel shrinks to the header alone and hides the
     * scroller, status line and rail.
     */
    private fun updatePanelGeometry(sidecar: StateTreeBlueprintSidecarSnapshot) {
        when (sidecar.mode) {
            StateTreeBlueprintSidecarMode.SUBGRAPH -> {
                panel.layout { style ->
                    style.width(subGraphWidth)
                    style.height(sidecarHeight())
                    style.bottomAuto()
                }
                bodyScroller.setDisplay(true)
                status.setDisplay(sidecar.dirty)
                resizeRail.setDisplay(true)
            }
            StateTreeBlueprintSidecarMode.VARIABLES -> {
                val width = if (sidecar.variablesExpanded) variableWidth else COLLAPSED_WIDTH
                panel.layout { style ->
                    style.width(width)
                    if (sidecar.variablesExpanded) {
                        style.height(sidecarHeight())
                        style.bottomAuto()
                    } else {
                        style.height(HEADER_HEIGHT)
                        style.bottomAuto()
                    }
                }
                bodyScroller.setDisplay(sidecar.variablesExpanded)
                status.setDisplay(sidecar.variablesExpanded && sidecar.dirty)
                resizeRail.setDisplay(sidecar.variablesExpanded)
            }
            StateTreeBlueprintSidecarMode.NONE -> Unit
        }
    }

    /**
     * Example: a GUI-scaled height of 240 gives 214; a height of 40 gives 14, raised to
     * HEADER_HEIGHT (22).
     */
    private fun sidecarHeight(): Float {
        val screenHeight = Minecraft.getInstance().window.guiScaledHeight
        return (screenHeight - TOP_BAR).coerceAtLeast(HEADER_HEIGHT)
    }

    /**
     * The old fields are discarded, so a focus key pointing at one of them would be stale.
     */
    private fun rebuild(sidecar: StateTreeBlueprintSidecarSnapshot) {
        fields.clear()
        body.clearAllChildren()
        focusedFieldKey = null
        when (sidecar.mode) {
            StateTreeBlueprintSidecarMode.SUBGRAPH -> rebuildSubGraph(sidecar)
            StateTreeBlueprintSidecarMode.VARIABLES -> rebuildVariables(sidecar)
            StateTreeBlueprintSidecarMode.NONE -> Unit
        }
    }

    private fun rebuildSubGraph(sidecar: StateTreeBlueprintSidecarSnapshot) {
        header.text = Component.literal(StateTreeEditorLabels.text("subgraph.details"))
        body.addChild(fieldLabel("state-tree-subgraph-id-label", "ID"))
        body.addChild(textField("subgraph:id", sidecar.subGraphId) { value ->
            owner.setSubGraphId(value)
        })
        body.addChild(fieldLabel("state-tree-subgraph-name-label", StateTreeEditorLabels.text("subgraph.name")))
        body.addChild(textField("subgraph:name", sidecar.displayName) { value ->
            owner.setDisplayName(value)
        })
        // Focus is dropped without a commit (in this mode clearFieldFocus would not commit
        // anyway), applySubGraph does the work, and the forced sync shows the resulting state.
        val applyButton = sidecarNamed(Button(), "state-tree-subgraph-apply", "state-tree-blueprint-sidecar-primary")
        applyButton.text = Component.literal(StateTreeEditorLabels.text("subgraph.apply"))
        applyButton.layout { style ->
            style.widthPercent(100f)
            style.height(20f)
        }
        applyButton.setOnClick {
            clearFieldFocus(commit = false)
            owner.applySubGraph()
            sync(force = true)
        }
        body.addChild(applyButton)
    }

    private fun rebuildVariables(sidecar: StateTreeBlueprintSidecarSnapshot) {
        header.text = Component.literal(
            if (sidecar.variablesExpanded) {
                StateTreeEditorLabels.text("subgraph.variables_expanded")
            } else {
                StateTreeEditorLabels.text("subgraph.variables_collapsed")
            }
        )
        // When collapsed, only the header text changes and the body stays empty.
        if (!sidecar.variablesExpanded) {
            return
        }
        body.addChild(variableSection(sidecar, stable = true))
        body.addChild(variableSection(sidecar, stable = false))
    }

    /**
     * Builds one list section: a heading with title and "+" button, then one row per variable. The
     * element id differs for stable and local sections, while both share one style class.
     */
    private fun variableSection(sidecar: StateTreeBlueprintSidecarSnapshot, stable: Boolean): UIElement {
        val rows = if (stable) sidecar.stableVariables else sidecar.stateVariables
        val section = sidecarNamed(
            UIElement(),
            if (stable) "state-tree-stable-variables" else "state-tree-local-variables",
            "state-tree-blueprint-variable-section",
        )
        section.layout { style ->
            style.widthPercent(100f)
            style.flexDirection(FlexDirection.COLUMN)
        }

        val heading = sidecarNamed(UIElement(), null, "state-tree-blueprint-variable-heading")
        heading.layout { style ->
            style.widthPercent(100f)
            style.height(20f)
            style.flexDirection(FlexDirection.ROW)
        }
        val title = sidecarNamed(Label(), null, "state-tree-blueprint-variable-title")
        title.text = Component.literal(
            if (stable) {
                StateTreeEditorLabels.text("subgraph.tree_variables")
            } else {
                StateTreeEditorLabels.text("subgraph.local_variables")
            }
        )
        title.layout { style ->
            style.flex(1f)
            style.height(20f)
        }
        heading.addChild(title)
        val addButton = sidecarNamed(Button(), null, "state-tree-blueprint-variable-add")
        addButton.text = Component.literal("+")
        addButton.layout { style ->
            style.width(20f)
            style.height(18f)
        }
        // Pending edits are committed before the list changes length; the forced sync then
        // rebuilds with the new row.
        addButton.setOnClick {
            clearFieldFocus(commit = true)
            owner.addVariable(stable)
            sync(force = true)
        }
        heading.addChild(addButton)
        section.addChild(heading)

        rows.forEachIndexed { index, row ->
            section.addChild(variableRow(stable, index, row))
        }
        return section
    }

    /**
     * Name and expression fields split the row evenly, and minWidth(0) lets them shrink below
     * their text width. Keys and ids are index-based, so a removal shifts later rows, and the
     * forced sync afterwards rebuilds them with matching keys.
     */
    private fun variableRow(
        stable: Boolean,
        index: Int,
        row: StateTreeBlueprintVariableRow,
    ): UIElement {
        val rowRoot = sidecarNamed(
            UIElement(),
            "state-tree-variable-${if (stable) "stable" else "local"}-$index",
            "state-tree-blueprint-variable-row",
        )
        rowRoot.layout { style ->
            style.widthPercent(100f)
            style.flexDirection(FlexDirection.COLUMN)
        }
        val fieldsRow = sidecarNamed(UIElement(), null, "state-tree-blueprint-variable-fields")
        fieldsRow.layout { style ->
            style.widthPercent(100f)
            style.height(20f)
            style.flexDirection(FlexDirection.ROW)
        }
        fieldsRow.addChild(textField(variableKey(stable, index, isName = true), row.name) { value ->
            owner.setVariable(stable, index, true, value)
        }.also { field ->
            field.layout { style ->
                style.flex(1f)
                style.height(20f)
                style.minWidth(0f)
            }
        })
        fieldsRow.addChild(textField(variableKey(stable, index, isName = false), row.expr) { value ->
            owner.setVariable(stable, index, false, value)
        }.also { field ->
            field.layout { style ->
                style.flex(1f)
                style.height(20f)
                style.minWidth(0f)
            }
        })
        val removeButton = sidecarNamed(Button(), null, "state-tree-blueprint-variable-remove")
        removeButton.text = Component.literal("\u2212")
        removeButton.layout { style ->
            style.width(20f)
            style.height(18f)
        }
        // Removes by index, then rebuilds so every remaining field's key matches its new position.
        removeButton.setOnClick {
            clearFieldFocus(commit = true)
            owner.removeVariable(stable, index)
            sync(force = true)
        }
        fieldsRow.addChild(removeButton)
        rowRoot.addChild(fieldsRow)

        val typeLabel = sidecarNamed(Label(), null, "state-tree-blueprint-variable-type")
        // The type hint is derived from the current expression when the row is built and is not
        // changed by syncFieldValues.
        typeLabel.text = Component.literal(variableTypeLabel(row.expr))
        typeLabel.layout { style ->
            style.widthPercent(100f)
            style.height(14f)
        }
        rowRoot.addChild(typeLabel)
        return rowRoot
    }

    /**
     * Registers the field under its key and sends every text change to the responder. Focus loss
     * or Enter commits pending edits; Enter also forces a rebuild.
     */
    private fun textField(
        key: String,
        initialValue: String,
        responder: (String) -> Unit,
    ): TextField {
        val field = sidecarNamed(TextField(), "state-tree-blueprint-field-${safeId(key)}", "state-tree-blueprint-sidecar-field")
        fields[key] = field
        field.setText(initialValue, false)
        field.setTextResponder { value ->
            responder(value!!)
        }
        field.layout { style ->
            style.widthPercent(100f)
            style.height(20f)
        }
        field.addEventListener("mouseDown", {
            focusedFieldKey = key
        })
        // focusOut and blur share this logic. The key check means whichever fires first commits
        // and clears the key, so the other finds nothing to do.
        field.addEventListener("focusOut", {
            if (focusedFieldKey == key) {
                if (currentMode == StateTreeBlueprintSidecarMode.VARIABLES) {
                    owner.commitVariables()
                }
                focusedFieldKey = null
            }
        })
        field.addEventListener("blur", {
            if (focusedFieldKey == key) {
                if (currentMode == StateTreeBlueprintSidecarMode.VARIABLES) {
                    owner.commitVariables()
                }
                focusedFieldKey = null
            }
        })
        field.addEventListener("keyDown", { event ->
            // Enter or keypad Enter commits the pending edits.
            if (event.keyCode == 257 || event.keyCode == 335) {
                // In SUBGRAPH mode Enter applies the sub-graph; in VARIABLES mode it commits
                // variables. The forced sync then replaces every field, including this one.
                if (currentMode == StateTreeBlueprintSidecarMode.SUBGRAPH) {
                    owner.applySubGraph()
                } else {
                    owner.commitVariables()
                }
                focusedFieldKey = null
                sync(force = true)
            }
        })
        return field
    }

    private fun fieldLabel(id: String, text: String): Label =
        sidecarNamed(Label(), id, "state-tree-blueprint-sidecar-label").also { label ->
            label.text = Component.literal(text)
            label.layout { style ->
                style.widthPercent(100f)
                style.height(14f)
            }
        }

    /**
     * In variables mode every row is visited; keys with no field, such as rows of a collapsed
     * panel, are skipped inside updateFieldValue.
     */
    private fun syncFieldValues(sidecar: StateTreeBlueprintSidecarSnapshot) {
        if (sidecar.mode == StateTreeBlueprintSidecarMode.SUBGRAPH) {
            updateFieldValue("subgraph:id", sidecar.subGraphId)
            updateFieldValue("subgraph:name", sidecar.displayName)
            return
        }
        sidecar.stableVariables.forEachIndexed { index, row ->
            updateFieldValue(variableKey(true, index, isName = true), row.name)
            updateFieldValue(variableKey(true, index, isName = false), row.expr)
        }
        sidecar.stateVariables.forEachIndexed { index, row ->
            updateFieldValue(variableKey(false, index, isName = true), row.name)
            updateFieldValue(variableKey(false, index, isName = false), row.expr)
        }
    }

    /**
     * Only the three type names listed get their own label; any other result falls back to the
     * string label. The result is wrapped in parentheses.
     */
    private fun variableTypeLabel(expr: String): String {
        val key = when (StateTreeVariableDefaults.typeName(StateTreeVariableDefaults.parse(expr))) {
            "integer" -> "subgraph.type.integer"
            "decimal" -> "subgraph.type.decimal"
            "boolean" -> "subgraph.type.boolean"
            else -> "subgraph.type.string"
        }
        return "(${StateTreeEditorLabels.text(key)})"
    }

    /**
     * Example: a local variable at index 2, expression field, gives "variable:local:2:expr".
     */
    private fun variableKey(stable: Boolean, index: Int, isName: Boolean): String =
        "variable:${if (stable) "stable" else "local"}:$index:${if (isName) "name" else "expr"}"

    /**
     * Every character outside letters, digits, underscore and hyphen becomes a hyphen, e.g.
     * "variable:stable:0:name" becomes "variable-stable-0-name".
     */
    private fun safeId(value: String): String =
        value.replace(Regex("[^A-Za-z0-9_-]"), "-")

    /**
     * The field the user is typing in is never overwritten, and keys with no registered field are
     * ignored.
     */
    private fun updateFieldValue(key: String, value: String) {
        if (focusedFieldKey == key) {
            return
        }
        val field = fields[key] ?: return
        field.setText(value, false)
    }

    /**
     * All sizes are in the same layout units the panel uses. MIN_CANVAS_WIDTH is the canvas width
     * the resize clamp tries to keep to the right of the panel.
     */
    companion object {
        private const val TOP_BAR = 26f
        private const val HEADER_HEIGHT = 22f
        private const val SUBGRAPH_DEFAULT_WIDTH = 180f
        private const val VARIABLE_DEFAULT_WIDTH = 220f
        private const val SIDECAR_MIN_WIDTH = 120f
        private const val SIDECAR_MAX_WIDTH = 420f
        private const val MIN_CANVAS_WIDTH = 220f
        private const val RESIZE_HIT_WIDTH = 8f
        private const val COLLAPSED_WIDTH = 88f
    }
}
