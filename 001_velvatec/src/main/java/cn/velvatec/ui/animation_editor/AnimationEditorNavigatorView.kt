/*
 * Builds the animation editor's navigator panel as a fixed tree of UI elements. From top to bottom
 * the tree holds a model selector row, four tab buttons, a title, a search row, hidden action and
 * notification filter rows, an empty-state label, a scrolling list and a hidden bottom control
 * row. Almost every element is a public property, so other code can wire handlers, change text,
 * fill the list and toggle row visibility; this class adds no listeners of its own. The init block
 * runs after all property initializers and only assembles and styles the elements that they
 * created.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.model.ModelIndex

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField

import dev.vfyjxf.taffy.style.FlexDirection

import net.minecraft.network.chat.Component

internal class AnimationEditorNavigatorView : View() {
    /**
     * Each candidate's row comes from createModelValue, and the dropdown is configured in init.
     */
    val modelSelector: Selector<ModelIndex> = Selector<ModelIndex>()
        .named("animation-editor-model-selector", "animation-editor-model-selector")
    val modelRow: UIElement = element("animation-editor-model-row", "animation-editor-model-row")
    val skeletonTab: Button = button(
        "animation-editor-tab-skeleton",
        "screen.dbe_npc.animation_editor.bbs.skeleton",
        "animation-editor-tab"
    )
    /**
     * This is the only tab created with the extra "selected" class, and navigatorTitle uses the
     * same text key, so the assets tab looks active at start.
     */
    val assetsTab: Button = button(
        "animation-editor-tab-assets",
        "screen.dbe_npc.animation_editor.navigator.assets",
        "animation-editor-tab",
        "selected"
    )
    val actionsTab: Button = button(
        "animation-editor-tab-actions",
        "screen.dbe_npc.animation_editor.navigator.actions",
        "animation-editor-tab"
    )
    val notifiesTab: Button = button(
        "animation-editor-tab-notifies",
        "screen.dbe_npc.animation_editor.bbs.notifies",
        "animation-editor-tab"
    )
    val navigatorTitle: Label = label(
        "animation-editor-navigator-title",
        "screen.dbe_npc.animation_editor.navigator.assets",
        "animation-editor-navigator-title"
    )
    /**
     * The caption is aeText's result with a colon appended, wrapped in Component.literal so it
     * shows exactly as built.
     */
    val navigatorSearchLabel: Label = Label()
        .named("animation-editor-navigator-search-label", "animation-editor-search-label")
        .leftAlignEditorText()
        .also { it.setText(Component.literal("${aeText("field.search")}:")) }
    val navigatorSearch: TextField = TextField()
        .named("animation-editor-navigator-search", "animation-editor-search")
        .apply {
            textFieldStyle {
                // An empty placeholder means the field shows no hint text; the label beside it
                // names the field.
                it.placeholder(Component.empty())
            }
        }
    val navigatorSearchRow: UIElement = element("animation-editor-navigator-search-row", "animation-editor-search-row")
    val actionCreate: Button = Button()
        .named("animation-editor-action-create", "animation-editor-navigator-control")
        .leftAlignEditorText()
        .also { it.setText(Component.literal(aeText("action.create"))) }
    val actionCategoryCreate: Button = Button()
        .named("animation-editor-action-category-create", "animation-editor-navigator-control")
        .leftAlignEditorText()
        .also { it.setText(Component.literal(aeText("action.category.create"))) }
    val actionControls: UIElement =
        element("animation-editor-action-controls", "animation-editor-navigator-control-row")
    val notifySourceLabel: Label = Label()
        .named("animation-editor-notify-source-label", "animation-editor-navigator-control-label")
        .leftAlignEditorText()
        .also { it.setText(Component.literal(aeText("field.source"))) }
    /**
     * The three source buttons take their captions from the label of each
     * AnimationEditorNotificationSourceFilter entry, so changing those labels changes the button
     * text.
     */
    val notifySourceAll: Button = Button()
        .named("animation-editor-notify-source-all", "animation-editor-navigator-filter")
        .also { it.setText(Component.literal(AnimationEditorNotificationSourceFilter.ALL.label)) }
    val notifySourceDefault: Button = Button()
        .named("animation-editor-notify-source-default", "animation-editor-navigator-filter")
        .also { it.setText(Component.literal(AnimationEditorNotificationSourceFilter.DEFAULT.label)) }
    val notifySourceCustom: Button = Button()
        .named("animation-editor-notify-source-custom", "animation-editor-navigator-filter")
        .also { it.setText(Component.literal(AnimationEditorNotificationSourceFilter.CUSTOM.label)) }
    val notifySourceControls: UIElement =
        element("animation-editor-notify-source-controls", "animation-editor-navigator-filter-row")
    val notifyTypeLabel: Label = Label()
        .named("animation-editor-notify-type-label", "animation-editor-navigator-control-label")
        .leftAlignEditorText()
        .also { it.setText(Component.literal(aeText("field.type"))) }
    val notifyTypeWindow: Button = Button()
        .named("animation-editor-notify-type-window", "animation-editor-navigator-filter")
        .also { it.setText(Component.literal(AnimationEditorNotificationTypeFilter.WINDOW.label)) }
    val notifyTypeMarker: Button = Button()
        .named("animation-editor-notify-type-marker", "animation-editor-navigator-filter")
        .also { it.setText(Component.literal(AnimationEditorNotificationTypeFilter.MARKER.label)) }
    val notifyTypeControls: UIElement =
        element("animation-editor-notify-type-controls", "animation-editor-navigator-filter-row")
    val notifyOpen: Button = Button()
        .named("animation-editor-notify-open", "animation-editor-navigator-control")
        .leftAlignEditorText()
        .also { it.setText(Component.literal(aeText("command.open"))) }
    val notifyBottomControls: UIElement =
        element("animation-editor-notify-bottom-controls", "animation-editor-navigator-control-row")
    /**
     * The list is the content of navigatorScroller and starts empty; other code must add its rows.
     */
    val navigatorList: UIElement = element("animation-editor-navigator-list", "animation-editor-list")
    val navigatorScroller: ScrollerView =
        verticalScroller("animation-editor-navigator-scroller", navigatorList, "animation-editor-scroller")
    /**
     * The empty-state label sits before the scroller as a sibling, and this class never hides or
     * shows it.
     */
    val navigatorEmpty: Label = label(
        "animation-editor-navigator-empty",
        "screen.dbe_npc.animation_editor.navigator.assets.no_match",
        "animation-editor-empty"
    )
    val navigator: UIElement = element(
        "animation-editor-navigator",
        "animation-editor-panel",
        "animation-editor-navigator-panel"
    )

    init {
        named("animation-editor-navigator-view", "animation-editor-editor-pane", "animation-editor-drawer-pane")
        layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }

        modelRow.layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
        modelRow.addChild(label("animation-editor-model-label", "screen.dbe_npc.animation_editor.model_selector.label", "animation-editor-model-label"))
        // createModelValue accepts a null model and renders it as empty text.
        modelSelector.setCandidateUIProvider { model -> createModelValue(model) }
        // Shows at most 8 candidates in a 160-pixel scroller, and closes the dropdown after a
        // pick.
        modelSelector.selectorStyle {
            it.maxItemCount(8)
                .scrollerViewHeight(160f)
                .closeAfterSelect(true)
        }
        modelSelector.scrollerView.scrollerStyle {
            it.minScrollPixel(15f)
                .maxScrollPixel(21f)
        }
        // flex(1f) gives the selector the row width left after the label, and minWidth(0f) lets it
        // shrink below its content width rather than push the row wider.
        modelSelector.layout { it.flex(1f).minWidth(0f).height(20f) }
        modelRow.addChild(modelSelector)

        // Unlike the other rows, the tabs row is a local value and has no property, so outside
        // code reaches the tabs only through the four button fields.
        val tabs = element("animation-editor-navigator-tabs", "animation-editor-tabs").also { row ->
            row.layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
        }
        // Tabs are added as assets, actions, skeleton, notifies, which differs from their
        // declaration order; the child order decides the on-screen order.
        tabs.addChild(assetsTab)
        tabs.addChild(actionsTab)
        tabs.addChild(skeletonTab)
        tabs.addChild(notifiesTab)

        navigatorSearchRow.layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
        navigatorSearchRow.addChild(navigatorSearchLabel)
        navigatorSearchRow.addChild(navigatorSearch)

        actionControls.layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
        actionControls.addChild(actionCreate)
        actionControls.addChild(actionCategoryCreate)
        // The four control rows start hidden with setDisplay(false), and nothing in this class
        // shows them again.
        actionControls.setDisplay(false)

        notifySourceControls.layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
        notifySourceControls.addChild(notifySourceLabel)
        notifySourceControls.addChild(notifySourceAll)
        notifySourceControls.addChild(notifySourceDefault)
        notifySourceControls.addChild(notifySourceCustom)
        notifySourceControls.setDisplay(false)

        notifyTypeControls.layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
        notifyTypeControls.addChild(notifyTypeLabel)
        notifyTypeControls.addChild(notifyTypeWindow)
        notifyTypeControls.addChild(notifyTypeMarker)
        notifyTypeControls.setDisplay(false)

        notifyBottomControls.layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
        notifyBottomControls.addChild(notifyOpen)
        notifyBottomControls.setDisplay(false)

        navigatorList.layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
        navigator.layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
        // In the column layout these children stack top to bottom in exactly this order, so the
        // model row stays on top and the bottom controls stay under the scroller.
        navigator.addChild(modelRow)
        navigator.addChild(tabs)
        navigator.addChild(navigatorTitle)
        navigator.addChild(navigatorSearchRow)
        navigator.addChild(actionControls)
        navigator.addChild(notifySourceControls)
        navigator.addChild(notifyTypeControls)
        navigator.addChild(navigatorEmpty)
        navigator.addChild(navigatorScroller)
        navigator.addChild(notifyBottomControls)
        // The navigator is attached last, only after all of its children are in place.
        addChild(navigator)
    }

    /**
     * Builds one selector row: a null model gives empty text, and any other model shows its
     * toString().
     */
    private fun createModelValue(model: ModelIndex?): UIElement =
        Label()
            .named(classes = arrayOf("animation-editor-model-value"))
            .leftAlignEditorText()
            .also { value ->
                value.setText(model?.toString()?.let(Component::literal) ?: Component.empty())
                // The 20-pixel height matches the selector's own height set in init.
                value.layout { it.widthPercent(100f).height(20f) }
            }
}
