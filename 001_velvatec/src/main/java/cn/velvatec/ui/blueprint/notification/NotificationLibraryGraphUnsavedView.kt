/*
 * Builds the dialog's element tree. A full-size column root holds a panel with a title, a message
 * and a row of three buttons. The labels and buttons are public, so the owning screen can set
 * their text and click handlers. Ids and style classes let the two style sheets applied in
 * `createUi` lay out and colour each part. The `graph-action-*` classes mark primary, danger and
 * secondary buttons.
 */
package cn.velvatec.ui.blueprint.notification

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label

import dev.vfyjxf.taffy.style.FlexDirection

class NotificationLibraryGraphUnsavedView : View() {
    val title = Label().named("notification-unsaved-title", "notification-unsaved-title")
    val message = Label().named("notification-unsaved-message", "notification-unsaved-message")
    val save = Button().named("notification-unsaved-save", "notification-unsaved-action", "graph-action-primary")
    val discard = Button().named("notification-unsaved-discard", "notification-unsaved-action", "graph-action-danger")
    val continueEditing = Button().named("notification-unsaved-continue", "notification-unsaved-action", "graph-action-secondary")

    init {
        // The `__editor__` class is added to the root together with the dialog's own id and shell
        // class.
        named("notification-unsaved-root", "notification-unsaved-shell", "__editor__")
        layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
        // The button row has no id, only a class, so it is styled only through that class.
        val actions = UIElement()
            .named(classes = *arrayOf("notification-unsaved-actions"))
            .apply {
                layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
                addChild(save)
                addChild(discard)
                addChild(continueEditing)
            }
        val panel = UIElement()
            .named("notification-unsaved-panel", "notification-unsaved-panel")
            .apply {
                layout { it.flexDirection(FlexDirection.COLUMN) }
                addChild(title)
                addChild(message)
                addChild(actions)
            }
        addChild(panel)
    }

    /**
     * Each call wraps this same view in a new UI, with the modern sheet listed before the editor
     * sheet.
     */
    fun createUi(): UI = UI.of(this, MODERN_LSS, SPARK_LSS)
}
