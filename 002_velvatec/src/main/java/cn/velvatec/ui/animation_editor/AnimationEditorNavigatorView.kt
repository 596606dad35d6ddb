/*
 * Builds the animation editor's navigator panel as a fixed tree of UI elements. From top to bottom
 * it holds pack and model selectors, four tabs, a title, a search row, action and notification
 * filter rows that start hidden, an empty-state label, a scrolling list and a bottom control row.
 * Every child is created as a public property while the object is constructed, and init only sets
 * layout, fills each row and attaches the rows in display order. No click handlers, list content
 * or tab switching are set here, so callers must attach that behaviour through the exposed
 * properties.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.model.ModelIndex
import cn.velvatec.ui.animation_editor.AnimationEditorNotificationSourceFilter
import cn.velvatec.ui.animation_editor.AnimationEditorNotificationTypeFilter
import cn.velvatec.ui.animation_editor.aeText
import cn.velvatec.ui.animation_editor.leftAlignEditorText

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField

import dev.vfyjxf.taffy.style.FlexDirection

import net.minecraft.network.chat.Component

class AnimationEditorNavigatorView : View() {
    /**
     * Carries the model selector's style class as well as its own, so the pack and model selectors
     * pick up the same styling.
     */
    val packSelector = Selector<String>().named("animation-editor-pack-selector", "animation-editor-model-selector")
    val packRow = element("animation-editor-pack-row", "animation-editor-model-row")
    val modelSelector = Selector<ModelIndex>().named("animation-editor-model-selector", "animation-editor-model-selector")
    val modelRow = element("animation-editor-model-row", "animation-editor-model-row")
    val skeletonTab = button(
        "animation-editor-tab-skeleton",
        "screen.dbe_npc.animation_editor.bbs.skeleton",
        "animation-editor-tab",
    )
    val assetsTab = button(
        "animation-editor-tab-assets",
        "screen.dbe_npc.animation_editor.navigator.assets",
        "animation-editor-tab",
    )
    /**
     * The only tab created with the "selected" class, so the panel starts with the actions tab
     * highlighted.
     */
    val actionsTab = button(
        "animation-editor-tab-actions",
        "screen.dbe_npc.animation_editor.navigator.actions",
        "animation-editor-tab",
        "selected",
    )
    val notifiesTab = button(
        "animation-editor-tab-notifies",
        "screen.dbe_npc.animation_editor.bbs.notifies",
        "animation-editor-tab",
    )
    /**
     * Starts with the same translation key as the assets tab label.
     */
    val navigatorTitle = label("animation-editor-navigator-title", "screen.dbe_npc.animation_editor.navigator.assets", "animation-editor-navigator-title")
    val navigatorSearchLabel = Label().named("animation-editor-navigator-search-label", "animation-editor-search-label").leftAlignEditorText().apply {
        setText(Component.literal(aeText("field.search") + ":"))
    }
    /**
     * The placeholder is empty, so a blank field shows nothing; the search label beside it gives
     * the prompt.
     */
    val navigatorSearch = TextField().named("animation-editor-navigator-search", "animation-editor-search").apply {
        textFieldStyle { it.placeholder(Component.empty()) }
    }
    val navigatorSearchRow = element("animation-editor-navigator-search-row", "animation-editor-search-row")
    val actionCreate = Button().named("animation-editor-action-create", "animation-editor-navigator-control").leftAlignEditorText().apply {
        setText(Component.literal(aeText("action.create")))
    }
    val actionCategoryCreate = Button().named("animation-editor-action-category-create", "animation-editor-navigator-control").leftAlignEditorText().apply {
        setText(Component.literal(aeText("action.category.create")))
    }
    val actionControls = element("animation-editor-action-controls", "animation-editor-navigator-control-row")
    val notifySourceLabel = Label().named("animation-editor-notify-source-label", "animation-editor-navigator-control-label").leftAlignEditorText().apply {
        setText(Component.literal(aeText("field.source")))
    }
    /**
     * The three source filter buttons and the two type filter buttons take their text as literal
     * enum labels, not as translation keys.
     */
    val notifySourceAll = Button().named("animation-editor-notify-source-all", "animation-editor-navigator-filter").apply {
        setText(Component.literal(AnimationEditorNotificationSourceFilter.ALL.label))
    }
    val notifySourceDefault = Button().named("animation-editor-notify-source-default", "animation-editor-navigator-filter").apply {
        setText(Component.literal(AnimationEditorNotificationSourceFilter.DEFAULT.label))
    }
    val notifySourceCustom = Button().named("animation-editor-notify-source-custom", "animation-editor-navigator-filter").apply {
        setText(Component.literal(AnimationEditorNotificationSourceFilter.CUSTOM.label))
    }
    val notifySourceControls = element("animation-editor-notify-source-controls", "animation-editor-navigator-filter-row")
    val notifyTypeLabel = Label().named("animation-editor-notify-type-label", "animation-editor-navigator-control-label").leftAlignEditorText().apply {
        setText(Component.literal(aeText("field.type")))
    }
    val notifyTypeWindow = Button().named("animation-editor-notify-type-window", "animation-editor-navigator-filter").apply {
        setText(Component.literal(AnimationEditorNotificationTypeFilter.WINDOW.label))
    }
    val notifyTypeMarker = Button().named("animation-editor-notify-type-marker", "animation-editor-navigator-filter").apply {
        setText(Component.literal(AnimationEditorNotificationTypeFilter.MARKER.label))
    }
    val notifyTypeControls = element("animation-editor-notify-type-controls", "animation-editor-navigator-filter-row")
    val notifyOpen = Button().named("animation-editor-notify-open", "animation-editor-navigator-control").leftAlignEditorText().apply {
        setText(Component.literal(aeText("command.open")))
    }
    val notifyBottomControls = element("animation-editor-notify-bottom-controls", "animation-editor-navigator-control-row")
    /**
     * Only the scroller is added to the navigator, not this list. Rows must go into navigatorList
     * so they scroll inside navigatorScroller.
     */
    val navigatorList = element("animation-editor-navigator-list", "animation-editor-list")
    val navigatorScroller = verticalScroller("animation-editor-navigator-scroller", navigatorList, "animation-editor-scroller")
    /**
     * Sits just above the scroller, so any empty-state text shows between the filter rows and the
     * list.
     */
    val navigatorEmpty = label(
        "animation-editor-navigator-empty",
        "screen.dbe_npc.animation_editor.navigator.assets.no_match",
        "animation-editor-empty",
    )
    val navigator = element("animation-editor-navigator", "animation-editor-panel", "animation-editor-navigator-panel")

    init {
        // The view gets two pane classes besides its own id, so both pane styles apply to it.
        this.named("animation-editor-navigator-view", "animation-editor-editor-pane", "animation-editor-drawer-pane")

        // The view fills its parent and stacks its single child, the navigator, in a column.
        layout {
            it.widthPercent(100f)
            it.heightPercent(100f)
            it.flexDirection(FlexDirection.COLUMN)
        }
        packRow.layout {
            it.widthPercent(100f)
            it.flexDirection(FlexDirection.ROW)
        }
        // This label gets classes but no id, unlike the model row's label, which goes through the
        // label helper.
        packRow.addChild(Label().named(classes = arrayOf("animation-editor-model-label")).leftAlignEditorText().apply {
            setText(Component.translatable("screen.dbe_npc.animation_editor.pack_selector.label"))
        })
        // Builds one row for each candidate pack name. A null candidate becomes an empty string,
        // so that row is blank. Each row is 20 px tall, the same as the selector itself.
        packSelector.setCandidateUIProvider { value ->
            Label().named(classes = arrayOf("animation-editor-model-value")).leftAlignEditorText().apply {
                setText(Component.literal(value ?: ""))
                layout {
                    it.widthPercent(100f)
                    it.height(20f)
                }
            }
        }
        // Eight visible items at 20 px each give 8 × 20 = 160 px, which matches the scroller
        // height, so a ninth pack makes the list scroll.
        packSelector.selectorStyle {
            it.maxItemCount(8)
            it.scrollerViewHeight(160f)
            it.closeAfterSelect(true)
        }
        // flex 1 with minWidth 0 lets the selector take whatever row width the label leaves and
        // shrink below its content width instead of pushing the row wider.
        packSelector.layout {
            it.flex(1f)
            it.minWidth(0f)
            it.height(20f)
        }
        packRow.addChild(packSelector)

        modelRow.layout {
            it.widthPercent(100f)
            it.flexDirection(FlexDirection.ROW)
        }
        modelRow.addChild(label(
            "animation-editor-model-label",
            "screen.dbe_npc.animation_editor.model_selector.label",
            "animation-editor-model-label",
        ))
        // A null model gives an empty component. A non-null model shows its displayName as
        // literal, untranslated text.
        modelSelector.setCandidateUIProvider { value ->
            Label().named(classes = arrayOf("animation-editor-model-value")).leftAlignEditorText().apply {
                setText(value?.let { Component.literal(it.displayName) } ?: Component.empty())
                layout {
                    it.widthPercent(100f)
                    it.height(20f)
                }
            }
        }
        modelSelector.selectorStyle {
            it.maxItemCount(8)
            it.scrollerViewHeight(160f)
            it.closeAfterSelect(true)
        }
        // Only the model selector gets scroll steps bounded between 15 and 21 px; the pack
        // selector keeps the defaults.
        modelSelector.scrollerView.scrollerStyle {
            it.minScrollPixel(15f)
            it.maxScrollPixel(21f)
        }
        modelSelector.layout {
            it.flex(1f)
            it.minWidth(0f)
            it.height(20f)
        }
        modelRow.addChild(modelSelector)

        // Local to init, so the tab row itself cannot be reached from outside. The order of the
        // addChild calls below sets the on-screen order: actions, assets, skeleton, notifies. This
        // differs from the order the tab properties are declared in.
        val tabs = element("animation-editor-navigator-tabs", "animation-editor-tabs")
        tabs.layout {
            it.widthPercent(100f)
            it.flexDirection(FlexDirection.ROW)
        }
        tabs.addChild(actionsTab)
        tabs.addChild(assetsTab)
        tabs.addChild(skeletonTab)
        tabs.addChild(notifiesTab)
        navigatorSearchRow.layout {
            it.widthPercent(100f)
            it.flexDirection(FlexDirection.ROW)
        }
        navigatorSearchRow.addChild(navigatorSearchLabel)
        navigatorSearchRow.addChild(navigatorSearch)

        // The create buttons sit side by side and start hidden. Something outside this class must
        // call setDisplay(true) for them to appear.
        actionControls.layout {
            it.widthPercent(100f)
            it.flexDirection(FlexDirection.ROW)
        }
        actionControls.addChild(actionCreate)
        actionControls.addChild(actionCategoryCreate)
        actionControls.setDisplay(false)
        // The source label and the three source filter buttons form one row, hidden at start like
        // the other control rows.
        notifySourceControls.layout {
            it.widthPercent(100f)
            it.flexDirection(FlexDirection.ROW)
        }
        notifySourceControls.addChild(notifySourceLabel)
        notifySourceControls.addChild(notifySourceAll)
        notifySourceControls.addChild(notifySourceDefault)
        notifySourceControls.addChild(notifySourceCustom)
        notifySourceControls.setDisplay(false)
        // The type label with the window and marker filters, also hidden at start.
        notifyTypeControls.layout {
            it.widthPercent(100f)
            it.flexDirection(FlexDirection.ROW)
        }
        notifyTypeControls.addChild(notifyTypeLabel)
        notifyTypeControls.addChild(notifyTypeWindow)
        notifyTypeControls.addChild(notifyTypeMarker)
        notifyTypeControls.setDisplay(false)
        // Holds only the open button and is attached after the scroller, so it appears below the
        // list once it is shown.
        notifyBottomControls.layout {
            it.widthPercent(100f)
            it.flexDirection(FlexDirection.ROW)
        }
        notifyBottomControls.addChild(notifyOpen)
        notifyBottomControls.setDisplay(false)
        navigatorList.layout {
            it.widthPercent(100f)
            it.flexDirection(FlexDirection.COLUMN)
        }
        // A column, so the addChild order below is the vertical order on screen. Rows hidden with
        // setDisplay(false) keep their slot and return there when they are shown again.
        navigator.layout {
            it.widthPercent(100f)
            it.heightPercent(100f)
            it.flexDirection(FlexDirection.COLUMN)
        }
        navigator.addChild(packRow)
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

        // The navigator is the view's only child; everything else is nested inside it.
        addChild(navigator)
    }
}
