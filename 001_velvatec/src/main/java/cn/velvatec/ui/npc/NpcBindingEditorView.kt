/*
 * Builds the full-screen layout of an NPC binding editor and exposes each interactive widget as a
 * public property, so other code can fill the lists and attach handlers. The root is a column of
 * three parts: a top bar with brand and scope rows, a content area with the enabled and disabled
 * lists split side by side above action buttons and status text, and a footer of create, open,
 * delete and copy buttons. The init block only arranges widgets into this tree. createUi then
 * wraps the view together with its style sheets.
 */
package cn.velvatec.ui.npc

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.SplitView
import dev.vfyjxf.taffy.style.FlexDirection

/**
 * Kotlin runs property initializers and init blocks in declaration order, so every widget property
 * must stay declared above init, or init would add a null child.
 */
class NpcBindingEditorView : View() {
    val brand = Label().named("binding-brand", "npc-editor-brand")
    val title = Label().named("binding-title", "npc-editor-title")
    val context = Label().named("binding-context", "npc-editor-context")
    val close = button("binding-close", "binding-close")

    val packageControls = element("binding-package-controls", "binding-package-controls")
    val packageName = textField("binding-package-name", "binding-package-name")
    val rename = button("binding-rename", "graph-action-secondary")
    /**
     * Unlike the other buttons, this one is given two style classes.
     */
    val back = button("binding-back", "binding-back", "graph-action-secondary")
    val scopeSummary = Label().named("binding-scope-summary", "binding-scope-summary")

    val enabledTitle = Label().named("binding-enabled-title", "binding-list-title")
    val disabledTitle = Label().named("binding-disabled-title", "binding-list-title")
    val enabledList = element("binding-enabled-list", "binding-list")
    val disabledList = element("binding-disabled-list", "binding-list")
    /**
     * The scroller wraps enabledList, so rows added to enabledList later appear inside this
     * scroller. That is why enabledList has to be declared first.
     */
    val enabledScroller = verticalScroller("binding-enabled-scroller", enabledList, "binding-list-scroller")
    val disabledScroller = verticalScroller("binding-disabled-scroller", disabledList, "binding-list-scroller")
    val enable = button("binding-enable", "graph-action-primary")
    val disable = button("binding-disable", "graph-action-secondary")
    val setDefault = button("binding-set-default", "graph-action-primary")
    val clearDefault = button("binding-clear-default", "graph-action-secondary")
    val status = Label().named("binding-status", "binding-status")
    val hint = Label().named("binding-hint", "binding-hint")

    val create = button("binding-create", "graph-action-primary")
    val open = button("binding-open", "graph-action-primary")
    val delete = button("binding-delete", "graph-action-danger")
    val copy = button("binding-copy", "graph-action-secondary")

    init {
        // The root takes several style classes at once, so rules written for either the shared NPC
        // editor shell or the binding editor apply to it.
        this.named("binding-root", "npc-editor-shell", "binding-editor-shell", "__editor__")
        layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }

        val brandRow = element(classes = *arrayOf("npc-editor-brand-row")).apply {
            layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
            addChild(brand)
            addChild(title)
            addChild(context)
            addChild(close)
        }

        // With flex 1 the package controls take the spare width of the scope row, while back and
        // the scope summary keep their natural size.
        packageControls.layout { it.flex(1f).flexDirection(FlexDirection.ROW) }
        packageControls.addChild(
            label("screen.dbe_npc.binding_editor.option.package_name", classes = *arrayOf("binding-field-label"))
        )
        packageControls.addChild(packageName)
        packageControls.addChild(rename)

        val scopeRow = element(classes = *arrayOf("binding-scope-row")).apply {
            layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
            addChild(packageControls)
            addChild(back)
            addChild(scopeSummary)
        }

        val topbar = element(classes = *arrayOf("binding-topbar")).apply {
            layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
            addChild(brandRow)
            addChild(scopeRow)
        }

        enabledList.layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
        disabledList.layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
        // The split starts at 50 percent, giving the enabled and disabled panels equal width.
        val lists = SplitView.Horizontal().named(classes = *arrayOf("binding-list-workbench")).apply {
            setPercentage(50f)
            first.named(classes = *arrayOf("binding-list-panel"))
            // Each panel fills the split's full height, so its scroller can stretch below the
            // title.
            first.layout { it.heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
            first.addChild(enabledTitle)
            first.addChild(enabledScroller)
            second.named(classes = *arrayOf("binding-list-panel"))
            second.layout { it.heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
            second.addChild(disabledTitle)
            second.addChild(disabledScroller)
        }

        val actions = element(classes = *arrayOf("binding-action-row")).apply {
            layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
            addChild(enable)
            addChild(disable)
            addChild(setDefault)
            addChild(clearDefault)
        }

        val content = element(classes = *arrayOf("binding-content")).apply {
            // flex 1 lets the content area take all vertical space left between the top bar and
            // the footer.
            layout { it.widthPercent(100f).flex(1f).flexDirection(FlexDirection.COLUMN) }
            addChild(lists)
            addChild(actions)
            addChild(status)
            addChild(hint)
        }

        val footer = element(classes = *arrayOf("binding-footer")).apply {
            layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
            addChild(create)
            addChild(open)
            addChild(delete)
            addChild(copy)
        }

        // In the column root, the order of these calls sets the order from top to bottom.
        addChild(topbar)
        addChild(content)
        addChild(footer)
    }

    /**
     * The same view is paired with three style sheets, which can target the style classes assigned
     * above.
     */
    fun createUi(): UI = UI.of(this, MODERN_LSS, SPARK_LSS, SPARK_DIALOG_LSS)
}
