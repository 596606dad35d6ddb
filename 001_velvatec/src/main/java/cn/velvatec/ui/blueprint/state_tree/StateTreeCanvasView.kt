/*
 * Builds the state-tree editor pane as a column: a toolbar row of action buttons and a title, a
 * canvas title and message, a panel holding the canvas element that stretches to fill the
 * remaining height, and a fixed 20-high status bar with status and warning labels. Every control
 * is a public property so other code can attach handlers and set text; no handlers are attached
 * here.
 */
package cn.velvatec.ui.blueprint.state_tree

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label

import dev.vfyjxf.taffy.style.FlexDirection

/**
 * canvasHost is only forwarded to the canvas element's constructor, and the view keeps no
 * reference of its own to it.
 */
class StateTreeCanvasView(canvasHost: StateTreeCanvasHost?) : View() {
    /**
     * These properties must stay above the init block: Kotlin runs property initializers and init
     * blocks in declaration order, so each control already exists when the init block adds it.
     */
    val back: Button = stateTreeButton("state-tree-back", "state-tree-action-secondary")
    val openCanvas: Button = stateTreeButton("state-tree-open-canvas", "state-tree-action-primary")
    val undo: Button = stateTreeButton("state-tree-undo", "state-tree-action-secondary", "state-tree-action-compact")
    val redo: Button = stateTreeButton("state-tree-redo", "state-tree-action-secondary", "state-tree-action-compact")
    val save: Button = stateTreeButton("state-tree-save", "state-tree-action-primary", "state-tree-action-compact")
    val addState: Button = stateTreeButton("state-tree-add-state", "state-tree-action-secondary", "state-tree-action-compact")
    val addConduit: Button = stateTreeButton("state-tree-add-conduit", "state-tree-action-secondary", "state-tree-action-compact")
    val delete: Button = stateTreeButton("state-tree-delete", "state-tree-action-secondary", "state-tree-action-compact")
    val resetView: Button = stateTreeButton("state-tree-reset-view", "state-tree-action-secondary", "state-tree-action-compact")
    val autoLayout: Button = stateTreeButton("state-tree-auto-layout", "state-tree-action-secondary", "state-tree-action-compact")

    val title: Label = stateTreeLabel("state-tree-title", "state-tree-title")
    val canvasTitle: Label = stateTreeLabel("state-tree-canvas-title", "state-tree-panel-title")
    val canvasMessage: Label = stateTreeLabel("state-tree-canvas-legacy-seam", "state-tree-canvas-message")
    val status: Label = stateTreeLabel("state-tree-status", "state-tree-status")
    val warning: Label = stateTreeLabel("state-tree-warning", "state-tree-warning")

    val canvasElement: StateTreeCanvasUiElement = stateTreeNamed(
        StateTreeCanvasUiElement(canvasHost),
        "state-tree-canvas-element",
        "state-tree-canvas-element"
    )

    init {
        // The view fills its parent and stacks children top to bottom in the order of the addChild
        // calls below: toolbar, canvas title, message, canvas panel, status bar.
        stateTreeNamed(
            this,
            "state-tree-canvas-view",
            "state-tree-editor-pane",
            "state-tree-canvas-view"
        ).layout { layout -> layout.widthPercent(100.0f).heightPercent(100.0f).flexDirection(FlexDirection.COLUMN) }

        // Toolbar children are placed left to right in addChild order, so reordering these calls
        // reorders the buttons.
        stateTreePanel("state-tree-toolbar", "state-tree-toolbar").also { toolbar ->
            toolbar.layout { layout -> layout.widthPercent(100.0f).flexDirection(FlexDirection.ROW) }
            toolbar.addChild(back)
            toolbar.addChild(title)
            toolbar.addChild(openCanvas)
            toolbar.addChild(undo)
            toolbar.addChild(redo)
            toolbar.addChild(save)
            toolbar.addChild(addState)
            toolbar.addChild(addConduit)
            toolbar.addChild(delete)
            toolbar.addChild(resetView)
            toolbar.addChild(autoLayout)
            addChild(toolbar)
        }
        addChild(canvasTitle)
        addChild(canvasMessage)
        stateTreePanel("state-tree-canvas-seam", "state-tree-canvas-seam").also { seam ->
            seam.layout { layout -> layout.widthPercent(100.0f).flex(1.0f) }
            seam.addChild(canvasElement)
            addChild(seam)
        }
        stateTreePanel("state-tree-status-bar", "state-tree-status-bar").also { statusBar ->
            statusBar.layout { layout -> layout.widthPercent(100.0f).height(20.0f).flexDirection(FlexDirection.ROW) }
            statusBar.addChild(status)
            statusBar.addChild(warning)
            addChild(statusBar)
        }
    }
}
