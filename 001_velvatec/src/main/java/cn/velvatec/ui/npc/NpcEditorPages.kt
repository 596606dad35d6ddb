/*
 * Builds the widget trees for five NPC editor pages (basic stats, model, equipment binding, state
 * tree and animation graph), each returned as a fresh UI from its own call. The page functions
 * stack element, label, button and field builders and give them ids and style classes. The private
 * helpers make the cards and rows that repeat. Nothing here attaches listeners or fills in values:
 * many labels and fields are created empty, and their ids are the only handles other code can use
 * to find them. Layout comes from the flex settings in each layout block together with the style
 * classes.
 */
package cn.velvatec.ui.npc

import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.Slider
import com.lowdragmc.lowdraglib2.gui.ui.elements.SplitView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea

import dev.vfyjxf.taffy.style.FlexDirection
import dev.vfyjxf.taffy.style.FlexWrap

/**
 * Stateless holder of page builders. Each call makes new elements, so two calls never share
 * widgets and one page tree can be dropped without touching another.
 */
object NpcEditorPages {
    /**
     * Builds a single scrolling column of cards: two wide cards (name text field and faction
     * button), then ten slider cards. The row direction with wrapping lets the cards flow across
     * lines. The wide class is the only difference between card kinds.
     */
    fun basic(): UI {
        val form = element("basic-form", "editor-form-grid").layout {
            it.widthPercent(100.0f)
                .flexDirection(FlexDirection.ROW)
                .flexWrap(FlexWrap.WRAP)
        }
        // Passing true adds the editor-field-wide class, so this card carries the classes
        // editor-field-card and editor-field-wide.
        form.addChild(fieldCard("basic-name-row", "screen.dbe_npc.basic_editor.option.name", true) {
            textField("basic-name", "editor-text-field")
        })
        form.addChild(fieldCard("basic-faction-row", "screen.dbe_npc.basic_editor.option.faction", true) {
            button("basic-faction", "editor-secondary-button")
        })
        // The third member of each Triple is always Unit, and the destructuring (id, key) ignores
        // it. For the id "health", sliderCard produces the card basic-health-row, the value label
        // basic-health-value and the slider basic-health. The order of this list is the order of
        // the cards on screen.
        listOf(
            Triple("health", "screen.dbe_npc.basic_editor.option.health", Unit),
            Triple("vision-fov", "screen.dbe_npc.basic_editor.option.vision_fov", Unit),
            Triple("vision-range", "screen.dbe_npc.basic_editor.option.vision_range", Unit),
            Triple("speed", "screen.dbe_npc.basic_editor.option.movement_speed", Unit),
            Triple("collision-width", "screen.dbe_npc.workspace.npc.field.collision_width", Unit),
            Triple("collision-height", "screen.dbe_npc.workspace.npc.field.collision_height", Unit),
            Triple("attack-distance", "screen.dbe_npc.player_editor.option.attack_distance", Unit),
            Triple("attack-damage", "screen.dbe_npc.basic_editor.option.attack_damage", Unit),
            Triple("attack-interval", "screen.dbe_npc.basic_editor.option.attack_interval", Unit),
            Triple("attack-range", "screen.dbe_npc.basic_editor.option.attack_range", Unit)
        ).forEach { (id, key) -> form.addChild(sliderCard(id, key)) }
        // The form has no height of its own here. The scroller is what lets the form grow past the
        // page, and the page fills 100 percent of both axes so that the scroller has a bounded
        // area.
        val scroller = verticalScroller("basic-scroller", form, "editor-page-scroller")
        return UI.of(element("basic-page", "editor-page", "basic-page").layout {
            it.widthPercent(100.0f).heightPercent(100.0f).flexDirection(FlexDirection.COLUMN)
        }.addChild(scroller))
    }

    /**
     * Two-pane workbench. The left pane holds the model library: a header, a scrolling list and a
     * status line. The right pane holds a preview card and an inspector with an index field and
     * action buttons. The model-list element is left empty here.
     */
    fun model(): UI {
        val list = element("model-list", "model-list").layout {
            it.widthPercent(100.0f).flexDirection(FlexDirection.COLUMN)
        }
        val split = SplitView.Horizontal().named("model-page", "model-workbench")
        // Places the divider at 36 percent, which gives the library pane the smaller share of the
        // width.
        split.setPercentage(36.0f)
        split.first.named(addClass = "model-library-panel").layout {
            it.heightPercent(100.0f).flexDirection(FlexDirection.COLUMN)
        }
        // Both header labels are created without text. Only their ids (model-count, model-current)
        // let them be updated.
        val libraryHeader = element(addClass = "model-panel-header")
            .layout { it.widthPercent(100.0f).flexDirection(FlexDirection.COLUMN) }
            .addChild(Label().named("model-count", "model-panel-title"))
            .addChild(Label().named("model-current", "model-current"))
        split.first.addChild(libraryHeader)
        split.first.addChild(verticalScroller("model-list-scroller", list, "model-list-scroller"))
        // Added after the scroller, so the status label sits below the list in the column.
        split.first.addChild(Label().named("model-resource-status", "model-resource-status"))

        split.second.named(addClass = "model-detail-panel").layout {
            it.heightPercent(100.0f).flexDirection(FlexDirection.COLUMN)
        }
        // flex(1.0f) lets the preview card take the height left over in the right pane's column
        // once the inspector has been laid out. The mount element is an empty container reached
        // through the id model-preview-mount.
        val previewCard = element(addClass = "model-preview-card")
            .layout { it.widthPercent(100.0f).flex(1.0f).flexDirection(FlexDirection.COLUMN) }
            .addChild(label(key = "screen.dbe_npc.equipment_binding.preview", addClass = "model-section-title"))
            .addChild(element(id = "model-preview-mount", addClass = "model-preview-mount"))
        split.second.addChild(previewCard)

        val detail = element(addClass = "model-inspector-panel").layout {
            it.widthPercent(100.0f).flexDirection(FlexDirection.COLUMN)
        }
        detail.addChild(Label().named("model-index-label", "model-section-title"))
        detail.addChild(textField("model-index", "model-index-field"))
        detail.addChild(Label().named("model-graph-target", "model-detail-copy"))
        detail.addChild(Label().named("model-compatibility", "model-detail-copy"))
        // Action buttons wrap onto more lines when the pane is narrow. The primary, danger and
        // secondary classes are the only visual distinction between them, because no handler is
        // bound here.
        detail.addChild(element(addClass = "model-action-grid").layout {
            it.widthPercent(100.0f).flex(1.0f).flexDirection(FlexDirection.ROW).flexWrap(FlexWrap.WRAP)
        }
            .addChild(button("model-switch", "model-action-primary"))
            .addChild(button("model-use-graph", "model-action-primary"))
            .addChild(button("model-open-animation", "model-action-secondary"))
            .addChild(button("model-delete", "model-action-danger"))
            .addChild(button("model-close", "model-action-secondary")))
        split.second.addChild(detail)
        return UI.of(split)
    }

    /**
     * Equipment binding page. The left pane stacks the model header, a slot list, an action row
     * and a scrolling inspector for bone and transform. The right pane is the preview mount. The
     * inspector content is built first and only attached to the left pane near the end.
     */
    fun equipment(): UI {
        val slotList = element("equipment-slot-list", "equipment-slot-list").layout {
            it.widthPercent(100.0f).flexDirection(FlexDirection.COLUMN)
        }
        val inspectorContent = element(addClass = "equipment-inspector").layout {
            it.widthPercent(100.0f).flexDirection(FlexDirection.COLUMN)
        }
        val boneGroup = element(addClass = "equipment-field-group").layout {
            it.widthPercent(100.0f).flexDirection(FlexDirection.COLUMN)
        }
        boneGroup.addChild(label(key = "screen.dbe_npc.equipment_binding.bone", addClass = "equipment-field-label"))
        val boneRow = element(addClass = "equipment-bone-row").layout {
            it.widthPercent(100.0f).flexDirection(FlexDirection.ROW)
        }
        boneRow.addChild(textField("equipment-bone", "equipment-bone-field"))
        boneRow.addChild(button("equipment-browse-bones", "graph-action-secondary"))
        boneGroup.addChild(boneRow)
        inspectorContent.addChild(boneGroup)
        inspectorContent.addChild(element(addClass = "equipment-transform-header").layout {
            it.widthPercent(100.0f).flexDirection(FlexDirection.ROW)
        }.addChild(label(key = "screen.dbe_npc.equipment_binding.transform", addClass = "equipment-section-title"))
            .addChild(button("equipment-uniform-scale", "equipment-uniform-scale", "graph-action-secondary")))
        // Adds the x/y/z header and then the translation (t), scale (s) and rotation (r) rows.
        // Each row yields three fields, for example equipment-tx, equipment-ty and equipment-tz
        // for kind t.
        inspectorContent.addChild(transformRowHeader())
        inspectorContent.addChild(transformRow("t", "equipment-transform-t"))
        inspectorContent.addChild(transformRow("s", "equipment-transform-s"))
        inspectorContent.addChild(transformRow("r", "equipment-transform-r"))
        inspectorContent.addChild(Label().named("equipment-help", "equipment-help"))
        inspectorContent.addChild(Label().named("equipment-status", "equipment-status"))

        val split = SplitView.Horizontal().named("equipment-page", "equipment-workbench")
        // At 44 percent the sidebar is wider than on the model page, which leaves room for the
        // three-column transform fields.
        split.setPercentage(44.0f)
        split.first.named(addClass = "equipment-sidebar-panel").layout {
            it.heightPercent(100.0f).flexDirection(FlexDirection.COLUMN)
        }
        split.first.addChild(element(addClass = "equipment-panel-header")
            .layout { it.widthPercent(100.0f).flexDirection(FlexDirection.COLUMN) }
            .addChild(Label().named("equipment-model", "equipment-panel-title"))
            .addChild(Label().named("equipment-selected", "equipment-panel-meta")))
        split.first.addChild(label(key = "screen.dbe_npc.equipment_binding.slots", addClass = "equipment-section-title"))
        split.first.addChild(verticalScroller("equipment-slot-scroller", slotList, "equipment-slot-scroller"))
        split.first.addChild(element(addClass = "equipment-action-row").layout {
            it.widthPercent(100.0f).flexDirection(FlexDirection.ROW)
        }
            .addChild(button("equipment-open-menu", "graph-action-secondary"))
            .addChild(button("equipment-reset", "graph-action-secondary"))
            .addChild(button("equipment-save", "graph-action-primary")))
        // The inspector scroller is the last child of the sidebar, below the save/reset row. The
        // bone and transform fields therefore scroll independently of the slot list above.
        split.first.addChild(verticalScroller("equipment-inspector-scroller", inspectorContent, "equipment-inspector-scroller"))

        split.second.named(addClass = "equipment-preview-card").layout {
            it.heightPercent(100.0f).flexDirection(FlexDirection.COLUMN)
        }
        split.second.addChild(label(key = "screen.dbe_npc.equipment_binding.preview", addClass = "equipment-section-title"))
        split.second.addChild(element(id = "equipment-preview-mount", addClass = "equipment-preview-mount"))
        return UI.of(split)
    }

    /**
     * Single-column page: a bindings text area, an editor id field, and a row of save/open/new
     * buttons.
     */
    fun stateTree(): UI {
        val page = element("state-tree-page", "state-tree-page").layout {
            it.widthPercent(100.0f).heightPercent(100.0f).flexDirection(FlexDirection.COLUMN)
        }
        // flex(1.0f) makes this group absorb the spare height, which keeps the editor-id group and
        // the action row at their natural size at the bottom.
        val bindings = element("state-tree-bindings-group", "state-tree-bindings-group")
            .layout { it.widthPercent(100.0f).flex(1.0f).flexDirection(FlexDirection.COLUMN) }
        bindings.addChild(label(key = "screen.dbe_npc.binding_editor.state_trees", addClass = "state-tree-section-title"))
        bindings.addChild(TextArea().named("state-tree-bindings", "state-tree-bindings"))
        page.addChild(bindings)
        page.addChild(element(addClass = "state-tree-editor-group").layout {
            it.widthPercent(100.0f).flexDirection(FlexDirection.COLUMN)
        }
            .addChild(label(key = "screen.dbe_npc.binding_editor.editor_id", addClass = "state-tree-section-title"))
            .addChild(textField("state-tree-editor-id", "state-tree-editor-id")))
        page.addChild(element(addClass = "state-tree-action-row").layout {
            it.widthPercent(100.0f).flexDirection(FlexDirection.ROW)
        }
            .addChild(button("state-tree-save", "graph-action-primary"))
            .addChild(button("state-tree-open", "graph-action-primary"))
            .addChild(button("state-tree-new", "graph-action-secondary")))
        return UI.of(page)
    }

    /**
     * Animation graph workbench. The left 40 percent is a titled, counted list of graphs. The
     * right pane shows the current selection, a status label, graph id and blueprint fields, and
     * create/open/copy/delete/reload/refresh/editor buttons.
     */
    fun animationGraph(): UI {
        val list = element("animation-graph-list", "graph-list").layout {
            it.widthPercent(100.0f).flexDirection(FlexDirection.COLUMN)
        }
        val split = SplitView.Horizontal().named("animation-graph-page", "graph-workbench")
        split.setPercentage(40.0f)
        split.first.named(addClass = "graph-library-panel").layout {
            it.heightPercent(100.0f).flexDirection(FlexDirection.COLUMN)
        }
        split.first.addChild(element(addClass = "graph-panel-header").layout {
            it.widthPercent(100.0f).flexDirection(FlexDirection.ROW)
        }.addChild(Label().named("animation-graph-library-title", "graph-panel-kicker"))
            .addChild(Label().named("animation-graph-count", "graph-count-badge")))
        split.first.addChild(verticalScroller("animation-graph-scroller", list, "graph-list-scroller"))

        split.second.named(addClass = "graph-inspector-panel").layout {
            it.heightPercent(100.0f).flexDirection(FlexDirection.COLUMN)
        }
        split.second.addChild(element(addClass = "graph-panel-header").layout {
            it.widthPercent(100.0f).flexDirection(FlexDirection.ROW)
        }.addChild(label(key = "screen.dbe_npc.animation_graph_editor.selection", addClass = "graph-panel-kicker")))
        val selection = element(addClass = "graph-selection-card").layout {
            it.widthPercent(100.0f).flexDirection(FlexDirection.COLUMN)
        }
        selection.addChild(Label().named("animation-graph-selection-title", "graph-selection-title"))
        selection.addChild(Label().named("animation-graph-selection-meta", "graph-selection-meta"))
        split.second.addChild(selection)
        split.second.addChild(Label().named("animation-graph-status", "binding-status"))
        split.second.addChild(graphField("screen.dbe_npc.animation_graph_editor.graph_id", "animation-graph-id"))
        split.second.addChild(graphField("screen.dbe_npc.animation_graph_editor.blueprint", "animation-graph-blueprint"))
        split.second.addChild(graphActionRow(
            button("animation-graph-create", "graph-action-primary"),
            button("animation-graph-open", "graph-action-primary")))
        split.second.addChild(graphActionRow(
            button("animation-graph-copy", "graph-action-secondary"),
            button("animation-graph-delete", "graph-action-danger")))
        // The spacer has no layout set here, so its size depends only on the styling its class
        // receives. It separates the paired action rows from the footer buttons.
        split.second.addChild(element(addClass = "graph-spacer"))
        split.second.addChild(element(addClass = "graph-footer-actions").layout {
            it.widthPercent(100.0f).flexDirection(FlexDirection.ROW)
        }
            .addChild(button("animation-graph-reload", "graph-action-secondary"))
            .addChild(button("animation-graph-refresh", "graph-action-secondary"))
            .addChild(button("animation-graph-animation-editor", "graph-action-secondary")))
        return UI.of(split)
    }

    /**
     * Title label first, then the single element that content builds. When wide is false,
     * spreading an empty array leaves editor-field-card as the only class.
     */
    private fun fieldCard(id: String, key: String, wide: Boolean, content: () -> UIElement) =
        element(id, "editor-field-card", *(if (wide) arrayOf("editor-field-wide") else emptyArray()))
            .layout { it.flexDirection(FlexDirection.COLUMN) }
            .addChild(label(key = key, addClass = "editor-field-title"))
            .addChild(content())

    /**
     * The row, value label and slider ids are all derived from id with a basic- prefix. For
     * example, "speed" gives basic-speed-row, basic-speed-value and basic-speed. The value label
     * is created empty beside the title.
     */
    private fun sliderCard(id: String, key: String): UIElement {
        val card = element("basic-$id-row", "editor-field-card").layout {
            it.flexDirection(FlexDirection.COLUMN)
        }
        val header = element(addClass = "editor-field-header").layout {
            it.widthPercent(100.0f).flexDirection(FlexDirection.ROW)
        }
        header.addChild(label(key = key, addClass = "editor-field-title"))
        header.addChild(Label().named("basic-$id-value", "editor-field-value"))
        card.addChild(header)
        card.addChild(Slider.Horizontal().named("basic-$id", "editor-slider"))
        return card
    }

    /**
     * The first label has no id and only the equipment-transform-kind class, so it fills the same
     * leading slot as each row's kind label. The axis labels after it line up with the x, y and z
     * fields that follow.
     */
    private fun transformRowHeader(): UIElement {
        val row = element(addClass = "equipment-axis-header").layout {
            it.widthPercent(100.0f).flexDirection(FlexDirection.ROW)
        }
        row.addChild(Label().named(addClass = "equipment-transform-kind"))
        listOf("x", "y", "z").forEach { axis ->
            row.addChild(Label().named("equipment-axis-$axis", "equipment-axis", "equipment-axis-$axis"))
        }
        return row
    }

    /**
     * labelId names the leading kind label. The field ids join kind and axis with no separator, so
     * kind "r" yields equipment-rx, equipment-ry and equipment-rz.
     */
    private fun transformRow(kind: String, labelId: String): UIElement {
        val row = element(addClass = "equipment-transform-row").layout {
            it.widthPercent(100.0f).flexDirection(FlexDirection.ROW)
        }
        row.addChild(Label().named(labelId, "equipment-transform-kind"))
        listOf("x", "y", "z").forEach { axis ->
            row.addChild(textField("equipment-$kind$axis", "equipment-axis-field", "equipment-axis-field-$axis"))
        }
        return row
    }

    /**
     * The text field gets only its id and no extra class, unlike the other fields on these pages.
     */
    private fun graphField(key: String, id: String): UIElement {
        val group = element(addClass = "graph-field-group").layout {
            it.widthPercent(100.0f).flexDirection(FlexDirection.COLUMN)
        }
        group.addChild(label(key = key, addClass = "graph-field-label"))
        group.addChild(textField(id))
        return group
    }

    /**
     * Adds the buttons in the order they are passed, so the first argument appears leftmost in the
     * row.
     */
    private fun graphActionRow(vararg buttons: Button): UIElement {
        val row = element(addClass = "graph-action-row").layout {
            it.widthPercent(100.0f).flexDirection(FlexDirection.ROW)
        }
        buttons.forEach(row::addChild)
        return row
    }
}
