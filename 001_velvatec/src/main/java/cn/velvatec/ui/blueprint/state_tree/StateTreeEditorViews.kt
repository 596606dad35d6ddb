/*
 * Gathers the editor's two views and gives callers one flat set of controls without reaching into
 * either view. The outline view supplies the sidebar title, the inspector title and both content
 * panes. The canvas view supplies every button, the status and warning labels and the canvas
 * element.
 */
package cn.velvatec.ui.blueprint.state_tree

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label

/** Owns the outline and canvas views of the state-tree editor and exposes their controls. */
class StateTreeEditorViews(canvasHost: StateTreeCanvasHost?) {
    val outlineView = StateTreeOutlineView()
    /**
     * Only the canvas view receives the host, which may be null.
     */
    val canvasView = StateTreeCanvasView(canvasHost)

    /**
     * Each getter reads the view's field on every access instead of keeping its own copy.
     */
    val back: Button get() = canvasView.back
    val openCanvas: Button get() = canvasView.openCanvas
    val undo: Button get() = canvasView.undo
    val redo: Button get() = canvasView.redo
    val save: Button get() = canvasView.save
    val addState: Button get() = canvasView.addState
    val addConduit: Button get() = canvasView.addConduit
    val delete: Button get() = canvasView.delete
    val resetView: Button get() = canvasView.resetView
    val autoLayout: Button get() = canvasView.autoLayout
    val title: Label get() = canvasView.title
    val status: Label get() = canvasView.status
    val warning: Label get() = canvasView.warning
    val sidebarTitle: Label get() = outlineView.title
    val canvasTitle: Label get() = canvasView.canvasTitle
    val canvasMessage: Label get() = canvasView.canvasMessage
    val inspectorTitle: Label get() = outlineView.inspectorTitle
    val outlineContent: UIElement get() = outlineView.content
    val inspectorContent: UIElement get() = outlineView.inspectorContent
    val canvasElement: StateTreeCanvasUiElement get() = canvasView.canvasElement
    /**
     * Built once at construction, with the outline view first and the canvas view second.
     */
    val all: List<View> = listOf(outlineView, canvasView)
}
