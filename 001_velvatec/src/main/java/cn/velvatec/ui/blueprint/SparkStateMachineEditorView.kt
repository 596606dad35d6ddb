package cn.velvatec.ui.blueprint

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label

/**
 * Bundles the editor's details pane and canvas pane into one object and re-exports their controls.
 * Callers can then reach every button, label and the canvas without knowing which pane holds it.
 */
class SparkStateMachineEditorView {
    val detailsView = SparkStateMachineDetailsView()
    val canvasView = SparkStateMachineCanvasView()
    /**
     * The details pane comes first and the canvas pane second. Both are created once, so this list
     * and the getters below always refer to the same instances.
     */
    val all: List<View> = listOf(detailsView, canvasView)

    val back: Button get() = canvasView.back
    val resetView: Button get() = canvasView.resetView
    val autoLayout: Button get() = canvasView.autoLayout
    val undo: Button get() = canvasView.undo
    val redo: Button get() = canvasView.redo
    val save: Button get() = canvasView.save
    val title: Label get() = canvasView.title
    val inspectorTitle: Label get() = detailsView.inspectorTitle
    val inspector: UIElement get() = detailsView.inspector
    val canvas: SparkAuthoringCanvasElement get() = canvasView.canvas
}
