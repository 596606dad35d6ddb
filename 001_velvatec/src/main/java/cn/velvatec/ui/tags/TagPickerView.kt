/*
 * Builds a full-size popup for picking gameplay tags: a header with a title and a Cancel button, a
 * search field, a vertically scrolling list of rows, and a footer with a selected count and an
 * Apply button. The view keeps no selection or filter state of its own. Searching, toggling and
 * applying all go to callbacks passed to bind. The caller then redraws the list with replaceRows
 * and the count with updateSelectedCount. createUi wraps the element with its stylesheets.
 */
package cn.velvatec.ui.tags

import cn.velvatec.tags.asset.GameplayTagDefinition
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import dev.vfyjxf.taffy.style.FlexDirection
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

internal class TagPickerView : UIElement() {
    private val title = Label().apply {
        addClass("dbe-choice-title")
    }
    private val search = TextField().apply {
        addClass("dbe-choice-search")
    }
    /**
     * Sole content of the scroller. replaceRows empties and refills it, so the children of rows
     * are the only part of the popup that changes after construction.
     */
    private val rows = UIElement().apply {
        addClass("dbe-choice-rows")
        layout {
            it.widthPercent(100f)
                .flexDirection(FlexDirection.COLUMN)
        }
    }
    private val selectedCount = Label().apply {
        addClass("dbe-choice-row-description")
    }
    private val apply = Button().apply {
        setId("gameplay-tag-picker-apply")
        addClass("dbe-choice-button")
    }
    private val cancel = Button().apply {
        setId("gameplay-tag-picker-cancel")
        addClass("dbe-choice-button")
    }

    init {
        setId("gameplay-tag-picker")
        addClass("dbe-choice-popup")
        layout {
            it.widthPercent(100f)
                .heightPercent(100f)
                .flexDirection(FlexDirection.COLUMN)
        }
        val header = UIElement().apply {
            addClass("dbe-choice-header")
            layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
        }
        header.addChild(title)
        header.addChild(cancel)
        addChild(header)
        addChild(search)
        // flex(1f) gives the scroller all height left over after the header, search field and
        // footer, so only the row list scrolls while the buttons stay in view.
        val scroller = ScrollerView().apply {
            addClass("dbe-choice-scroller")
            layout { it.widthPercent(100f).flex(1f) }
            scrollerStyle {
                it.mode(ScrollerMode.VERTICAL)
                    .verticalScrollDisplay(ScrollDisplay.AUTO)
                    .horizontalScrollDisplay(ScrollDisplay.NEVER)
                    .minScrollPixel(15f)
                    .maxScrollPixel(21f)
            }
        }
        scroller.addScrollViewChild(rows)
        addChild(scroller)
        // The footer reuses the header's style class, so it is laid out and styled like the top
        // bar.
        val footer = UIElement().apply {
            addClass("dbe-choice-header")
            layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
        }
        footer.addChild(selectedCount)
        footer.addChild(apply)
        addChild(footer)
    }

    /**
     * selectedCount is read only once here to seed the footer label; later changes need an
     * explicit updateSelectedCount call. onQuery receives the raw search text on each change, and
     * any filtering happens in the caller, which then passes the matches to replaceRows.
     */
    fun bind(
        title: Component,
        selectedCount: () -> Int,
        onQuery: (String) -> Unit,
        onApply: () -> Unit,
        onCancel: () -> Unit,
    ) {
        this.title.setText(title)
        search.setTextResponder { onQuery(it) }
        this.cancel.setText(Component.literal("Cancel"))
        this.cancel.setOnClick { onCancel() }
        this.apply.setText(Component.literal("Apply"))
        this.apply.setOnClick { onApply() }
        updateSelectedCount(selectedCount())
    }

    fun updateSelectedCount(count: Int) {
        // Uses a middle-dot separator, so a count of 3 shows as "Selected · 3".
        selectedCount.setText("Selected \u00B7 $count", false)
    }

    /**
     * Rebuilds every row from scratch. Selection is matched by definition.name, and the "selected"
     * class is applied only at build time. A row clicked through onToggle therefore keeps its old
     * look until the caller runs replaceRows again with the updated set.
     */
    fun replaceRows(
        definitions: List<GameplayTagDefinition>,
        selected: Set<String>,
        onToggle: (String) -> Unit,
    ) {
        rows.clearAllChildren()
        definitions.forEach { definition ->
            val button = Button().apply {
                addClass("dbe-choice-row")
                if (definition.name in selected) addClass("selected")
                val displayName = definition.displayName
                // A non-blank display name is shown ahead of the raw name: displayName "Fire" with
                // name "element.fire" gives "Fire · element.fire". A blank or whitespace-only
                // display name shows just "element.fire".
                setText(
                    Component.literal(
                        if (displayName.isNotBlank()) {
                            "$displayName \u00B7 ${definition.name}"
                        } else {
                            definition.name
                        },
                    ),
                )
                setOnClick { onToggle(definition.name) }
                layout { it.widthPercent(100f).height(28f) }
            }
            rows.addChild(button)
        }
        // An empty definitions list leaves a single placeholder label instead of a blank scroll
        // area.
        if (definitions.isEmpty()) {
            rows.addChild(
                Label().apply {
                    addClass("dbe-choice-empty")
                    setText(Component.literal("No matching gameplay tags"))
                },
            )
        }
    }

    /**
     * The two stylesheets are passed in order, the ldlib2 modern sheet first and then the popup
     * sheet; the array is spread into the vararg.
     */
    fun createUi(): UI = UI.of(
        this,
        *arrayOf(
            ResourceLocation.fromNamespaceAndPath("ldlib2", "lss/modern.lss"),
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/typed_choice_popup.lss"),
        ),
    )
}
