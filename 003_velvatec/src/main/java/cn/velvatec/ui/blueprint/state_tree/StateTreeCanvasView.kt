/*
 * Builds the state-tree editor pane as a full-size column: a toolbar row of action buttons, the
 * title and a guide button, then the canvas title and message labels, a panel that grows to hold
 * the canvas element, and a 20-unit status bar with the status and warning labels. The buttons and
 * labels are exposed as public properties, and no click handling or label text is set here, so
 * callers must attach those themselves. The order of the addChild calls is the on-screen order.
 */
package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.ui.documentation.PlayerGuide

import com.lowdragmc.lowdraglib2.editor.ui.View

import dev.vfyjxf.taffy.style.FlexDirection

class StateTreeCanvasView(
    canvasHost: StateTreeCanvasHost?
) : View() {
    /**
     * Property initializers run in declaration order before the init block below, so every button
     * and label already exists when init adds it to a panel.
     */
    val back = stateTreeButton("state-tree-back", "state-tree-action-secondary")
    val openCanvas = stateTreeButton("state-tree-open-canvas", "state-tree-action-primary")
    val undo = stateTreeButton("state-tree-undo", "state-tree-action-secondary", "state-tree-action-compact")
    val redo = stateTreeButton("state-tree-redo", "state-tree-action-secondary", "state-tree-action-compact")
    val save = stateTreeButton("state-tree-save", "state-tree-action-primary", "state-tree-action-compact")
    val addState = stateTreeButton("state-tree-add-state", "state-tree-action-secondary", "state-tree-action-compact")
    val addConduit = stateTreeButton("state-tree-add-conduit", "state-tree-action-secondary", "state-tree-action-compact")
    val delete = stateTreeButton("state-tree-delete", "state-tree-action-secondary", "state-tree-action-compact")
    val resetView = stateTreeButton("state-tree-reset-view", "state-tree-action-secondary", "state-tree-action-compact")
    val autoLayout = stateTreeButton("state-tree-auto-layout", "state-tree-action-secondary", "state-tree-action-compact")
    val title = stateTreeLabel("state-tree-title", "state-tree-title")
    val canvasTitle = stateTreeLabel("state-tree-canvas-title", "state-tree-panel-title")
    val canvasMessage = stateTreeLabel("state-tree-canvas-legacy-seam", "state-tree-canvas-message")
    val status = stateTreeLabel("state-tree-status", "state-tree-status")
    val warning = stateTreeLabel("state-tree-warning", "state-tree-warning")
    /**
     * canvasHost may be null and is passed unchanged into the canvas element, which the
     * flex-growing panel in init holds.
     */
    val canvasElement = stateTreeNamed(
        StateTreeCanvasUiElement(canvasHost),
        "state-tree-canvas-element",
        "state-tree-canvas-element"
    )

    init {
        // This view goes through the same stateTreeNamed helper the fields use, with one id and
        // two style classes.
        stateTreeNamed(this, "state-tree-canvas-view", "state-tree-editor-pane", "state-tree-canvas-view")
        layout {
            // Filling the parent in both directions with a column direction stacks toolbar,
            // labels, canvas panel and status bar from top to bottom.
            it.widthPercent(100f)
                .heightPercent(100f)
                .flexDirection(FlexDirection.COLUMN)
        }
        val toolbar = stateTreePanel("state-tree-toolbar", "state-tree-toolbar").apply {
            layout {
                it.widthPercent(100f)
                    .flexDirection(FlexDirection.ROW)
            }
            addChild(back)
            addChild(title)
            addChild(openCanvas)
            addChild(undo)
            addChild(redo)
            addChild(save)
            // This guide button is built inline and kept in no property; its lambda returns the
            // "state-tree" key each time it is called.
            addChild(PlayerGuide.button("state-tree-guide", { "state-tree" }))
            addChild(addState)
            addChild(addConduit)
            addChild(delete)
            addChild(resetView)
            addChild(autoLayout)
        }
        addChild(toolbar)
        addChild(canvasTitle)
        addChild(canvasMessage)
        val canvasSeam = stateTreePanel("state-tree-canvas-seam", "state-tree-canvas-seam").apply {
            layout {
                it.widthPercent(100f)
                    .flex(1f)
            }
            addChild(canvasElement)
        }
        addChild(canvasSeam)
        addChild(
            stateTreePanel("state-tree-status-bar", "state-tree-status-bar").apply {
                layout {
                    it.widthPercent(100f)
                        .height(20f)
                        .flexDirection(FlexDirection.ROW)
                }
                addChild(status)
                addChild(warning)
            }
        )
    }
}
