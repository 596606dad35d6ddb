/*
 * Builds a full-size faction editor screen as a fixed tree of layout elements and exposes its
 * labels, buttons, text field and list containers as public properties. The root stacks three
 * parts in a column: a top bar, a content area that takes the remaining height, and a footer.
 * Inside the content, a row places the main faction panel beside the relation panel. createUi
 * wraps the finished view with four style sheets.
 */
package cn.velvatec.ui.npc

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label

import dev.vfyjxf.taffy.style.FlexDirection

/**
 * Kotlin runs property initializers and init blocks in declaration order, so every element below
 * already exists when init attaches it to the tree.
 */
class NpcFactionEditorView : View() {
    val brand = named(Label(), "faction-brand", "npc-editor-brand")
    val title = named(Label(), "faction-title", "npc-editor-title")
    val context = named(Label(), "faction-context", "npc-editor-context")
    val close = button("faction-close", "binding-close")
    val toggleRelations = button("faction-toggle-relations", "graph-action-secondary")

    /**
     * factionList starts with no children and is nested inside a vertical scroller during init;
     * targetList is handled the same way.
     */
    val factionList = element("faction-list", "faction-list")
    val empty = named(Label(), "faction-empty", "faction-empty")
    val name = textField("faction-name", "faction-name-field")
    val create = button("faction-create", "graph-action-primary")
    val rename = button("faction-rename", "graph-action-secondary")
    val delete = button("faction-delete", "graph-action-danger")

    /**
     * relationPanel is a sibling of the main panel in the workbench row, and init sets it to full
     * height.
     */
    val relationPanel = element("faction-relation-panel", "faction-relation-panel")
    val selectedTitle = named(Label(), "faction-selected-title", "faction-selected-title")
    val targetList = element("faction-target-list", "faction-target-list")
    val currentRelation = named(Label(), "faction-current-relation", "faction-current-relation")
    val relationActions = element("faction-relation-actions", "faction-relation-actions")
    val status = named(Label(), "faction-status", "faction-status")
    val back = button("faction-back", "graph-action-secondary")

    init {
        // The root view gets its own name and classes here, in addition to those given to each
        // child element.
        named(this, "faction-root", "npc-editor-shell", "faction-editor-shell", "__editor__")
        // The root fills 100% of its parent in both directions and stacks its three children
        // vertically.
        layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
        addChild(
            element(classes = *arrayOf("faction-topbar")).layout {
                // The top bar holds one row with brand, title, context and close, in that order.
                it.widthPercent(100f).flexDirection(FlexDirection.COLUMN)
            }.addChild(element(classes = *arrayOf("npc-editor-brand-row")).layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
                .addChild(brand).addChild(title).addChild(context).addChild(close))
        )
        addChild(
            element(classes = *arrayOf("faction-content")).layout {
                // flex(1f) makes the content absorb whatever height the top bar and footer leave,
                // which keeps the footer at the bottom.
                it.widthPercent(100f).flex(1f).flexDirection(FlexDirection.COLUMN)
            }.addChild(
                element(classes = *arrayOf("faction-workbench")).layout {
                    // Both panels are given 100% height but no width, so their widths come from
                    // their content or from the style classes.
                    it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.ROW)
                }.addChild(
                    element(classes = *arrayOf("faction-main-panel")).layout {
                        // Children stack in this order: header, scrolling faction list, empty
                        // label, name field group, then the create/rename/delete row.
                        it.heightPercent(100f).flexDirection(FlexDirection.COLUMN)
                    }.addChild(
                        element(classes = *arrayOf("faction-panel-header")).layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
                            .addChild(label("screen.dbe_npc.faction_editor.all", classes = *arrayOf("faction-panel-title")))
                            .addChild(toggleRelations)
                    ).addChild(
                        verticalScroller("faction-list-scroller", factionList.layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }, "faction-list-scroller")
                    ).addChild(empty).addChild(
                        element(classes = *arrayOf("faction-field-group")).layout {
                            it.widthPercent(100f).flexDirection(FlexDirection.COLUMN)
                        }.addChild(label("screen.dbe_npc.faction_editor.option.name", classes = *arrayOf("faction-field-label")))
                            .addChild(name)
                    ).addChild(
                        element(classes = *arrayOf("faction-action-row")).layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
                            .addChild(create).addChild(rename).addChild(delete)
                    )
                ).addChild(
                    relationPanel.layout { it.heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
                        .addChild(selectedTitle)
                        .addChild(label("screen.dbe_npc.faction_editor.relation.targets", classes = *arrayOf("faction-section-title")))
                        .addChild(verticalScroller("faction-target-scroller", targetList.layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }, "faction-target-scroller"))
                        .addChild(currentRelation)
                        .addChild(relationActions)
                )
            )
        )
        // The footer is added last, so it sits below the content, with status and back side by
        // side.
        addChild(element(classes = *arrayOf("faction-footer")).layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
            .addChild(status).addChild(back))
    }

    /**
     * Each call builds a new UI around this same view instance.
     */
    fun createUi(): UI = UI.of(this, MODERN_LSS, SPARK_LSS, SPARK_DIALOG_LSS)
}
