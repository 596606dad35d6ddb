/*
 * Builds the popup layout for the tag chooser and gives the owning screen a small API to drive it.
 * Construction lays out a header with the title and cancel button, then a category selector, then
 * a vertical scroller of tag rows, then a footer with the count and apply button. createUi wraps
 * the popup in a full-size centering root with its stylesheets and can run before bind. bind sets
 * button texts, click handlers and the category callback. replaceRows and updateSelectedCount are
 * then called on every selection change.
 */
package cn.velvatec.ui.tags

import cn.velvatec.tags.asset.GameplayTagDefinition
import cn.velvatec.tags.rule.GameplayTagCategory
import cn.velvatec.ui.skill_editor.skillSelector
import cn.velvatec.ui.skill_editor.skillText

import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView

import dev.vfyjxf.taffy.style.AlignContent
import dev.vfyjxf.taffy.style.AlignItems
import dev.vfyjxf.taffy.style.FlexDirection

import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

internal class TagPickerView : UIElement() {
    private val title = Label().also { it.addClass("dbe-choice-title") }
    /**
     * This is a no-op until bind replaces it, so a category change made before binding calls
     * nothing.
     */
    private var onCategory: (GameplayTagCategory?) -> Unit = {}
    private val categories = skillSelector(
        "gameplay-tag-picker-category",
        listOf(-1) + GameplayTagCategory.entries.indices,
        -1,
        { index ->
            when (GameplayTagCategory.entries.getOrNull(index)) {
                null -> skillText("text.all_categories", "全部分类").string
                GameplayTagCategory.STATE -> skillText("text.state", "状态").string
                GameplayTagCategory.ACTION -> skillText("text.action", "动作").string
                GameplayTagCategory.INPUT -> skillText("text.input", "输入").string
                GameplayTagCategory.CONDITION -> skillText("text.condition", "条件").string
                GameplayTagCategory.EQUIPMENT -> skillText("text.equipment", "装备 / 持有").string
                GameplayTagCategory.CUSTOM -> skillText("text.custom", "自定义").string
            }.let(Component::literal)
        },
    ) { onCategory(GameplayTagCategory.entries.getOrNull(it)) }
        .apply { layout { it.widthPercent(100f).flexGrow(0f) } }
    private val rows = GameplayTagTreeView().also {
        it.addClass("dbe-choice-rows")
        it.layout { layout -> layout.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
    }
    private val selectedCount = Label().also { it.addClass("dbe-choice-row-description") }
    private val apply = Button().also {
        it.setId("gameplay-tag-picker-apply")
        it.addClass("dbe-choice-button")
    }
    private val cancel = Button().also {
        it.setId("gameplay-tag-picker-cancel")
        it.addClass("dbe-choice-button")
    }
    init {
        id = "gameplay-tag-picker"
        addClass("dbe-choice-popup")
        // The popup takes 90% of the width and 80% of the height but is capped at 340 by 280. The
        // zero minimums allow it to shrink below its content size in small windows.
        layout { it.widthPercent(90f).maxWidth(340f).heightPercent(80f).maxHeight(280f).minWidth(0f).minHeight(0f).flexDirection(FlexDirection.COLUMN) }
        addChild(UIElement().addClass("dbe-choice-header").layout {
            it.widthPercent(100f).flexDirection(FlexDirection.ROW)
        }.also { header ->
            header.addChild(title)
            header.addChild(cancel)
        })
        addChild(categories)
        // This scroller scrolls only vertically. Its vertical bar appears as needed and its
        // horizontal bar never shows.
        addChild(ScrollerView().also { scroller ->
            scroller.addClass("dbe-choice-scroller")
            scroller.layout { it.widthPercent(100f).flex(1f) }
            scroller.scrollerStyle {
                it.mode(ScrollerMode.VERTICAL)
                    .verticalScrollDisplay(ScrollDisplay.AUTO)
                    .horizontalScrollDisplay(ScrollDisplay.NEVER)
                    .minScrollPixel(15f)
                    .maxScrollPixel(21f)
            }
            scroller.addScrollViewChild(rows)
        })
        // The footer reuses the header style class. Because the count label grows to fill the row,
        // the apply button sits after it at the end.
        addChild(UIElement().addClass("dbe-choice-header").layout {
            it.widthPercent(100f).flexDirection(FlexDirection.ROW)
        }.also { footer ->
            footer.addChild(selectedCount)
            selectedCount.layout { it.widthAuto().flex(1f).minWidth(0f) }
            footer.addChild(apply)
        })
    }
    /**
     * This must run before the popup is used, because until then the buttons have no text and no
     * click handler. selectedCount is read only once here, to show the starting count.
     */
    fun bind(title: Component, selectedCount: () -> Int, onCategory: (GameplayTagCategory?) -> Unit, onApply: () -> Unit, onCancel: () -> Unit) {
        this.title.setText(title)
        this.onCategory = onCategory
        cancel.setText(Component.translatable("gui.cancel"))
        cancel.setOnClick { onCancel() }
        apply.setText(Component.translatable("gui.done"))
        apply.setOnClick { onApply() }
        updateSelectedCount(selectedCount())
    }
    fun updateSelectedCount(count: Int) {
        selectedCount.setText(Component.translatableWithFallback(
            "screen.dbe_npc.skill_editor.tags.selected_count", "已选择 %s 项", count,
        ))
    }
    /**
     * This hands everything to the tree view. onToggle is called with the name of the clicked tag.
     */
    fun replaceRows(definitions: List<GameplayTagDefinition>, selected: Set<String>, query: String, onToggle: (String) -> Unit) {
        rows.show(definitions, selected, query, onSelect = onToggle)
    }
    /**
     * The root fills the screen and centers this popup. The three stylesheets are passed to UI.of
     * in this order.
     */
    fun createUi(): UI = UI.of(
        UIElement().layout {
            it.widthPercent(100f).heightPercent(100f).alignItems(AlignItems.CENTER).justifyContent(AlignContent.CENTER)
        }.also { it.addChild(this) },
        ResourceLocation.fromNamespaceAndPath("ldlib2", "lss/modern.lss"),
        ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/typed_choice_popup.lss"),
        ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/spark_editor.lss"),
    )
}
