/*
 * Draws the popup as a full-screen overlay holding one absolutely placed panel. The panel stacks a
 * search hint, a search field, a vertical scroller of row buttons and a footer showing the row
 * count. MgmcInputChoicePopup drives it: place sets the panel bounds each frame, replaceRows
 * rebuilds every button, setSearchText writes the field without echoing back, and scrollTo moves
 * the scroller. The view keeps no selection of its own; the caller passes the current value and
 * selected index on each rebuild.
 */
package cn.velvatec.ui.blueprint.mgmc

import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField

import dev.vfyjxf.taffy.style.FlexDirection
import dev.vfyjxf.taffy.style.TaffyPosition

import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

internal class MgmcInputChoicePopupView(
    searchable: Boolean,
    searchHint: String,
    onSearchChanged: (String) -> Unit,
) : UIElement() {
    private val panel = UIElement()
    private val search = TextField()
    private val rows = UIElement()
    private val scroller = ScrollerView()
    private val footer = Label()
    /**
     * Set only for the span of setSearchText, so the responder can tell writes made in code from
     * typing.
     */
    private var syncingSearch = false

    init {
        setId("mgmc-input-choice-overlay")
        addClass("mgmc-choice-overlay")
        // The overlay spans its whole parent so the absolute panel can be placed anywhere within
        // it.
        layout { it.widthPercent(100f).heightPercent(100f) }

        panel.setId("mgmc-input-choice-popup")
        panel.addClass("mgmc-choice-popup")
        panel.layout { it.positionType(TaffyPosition.ABSOLUTE).flexDirection(FlexDirection.COLUMN) }
        addChild(panel)

        panel.addChild(Label().apply {
            addClass("mgmc-choice-search-hint")
            // The hint and the field are both hidden when the popup is not searchable.
            setDisplay(searchable)
            setText(Component.literal(searchHint))
        })

        panel.addChild(search.apply {
            setId("mgmc-input-choice-search")
            addClass("mgmc-choice-search")
            setDisplay(searchable)
            // Reports user edits to the popup, which then filters and rebuilds the rows.
            setTextResponder { if (!syncingSearch) onSearchChanged(it) }
        })

        rows.setId("mgmc-input-choice-rows")
        rows.addClass("mgmc-choice-rows")
        rows.layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }

        scroller.setId("mgmc-input-choice-scroller")
        scroller.addClass("mgmc-choice-scroller")
        scroller.layout { it.widthPercent(100f).flex(1f) }
        scroller.scrollerStyle {
            it.mode(ScrollerMode.VERTICAL)
                .verticalScrollDisplay(ScrollDisplay.AUTO)
                .horizontalScrollDisplay(ScrollDisplay.NEVER)
        }
        scroller.addScrollViewChild(rows)
        panel.addChild(scroller)

        footer.setId("mgmc-input-choice-footer")
        footer.addClass("mgmc-choice-footer")
        panel.addChild(footer)
    }

    fun place(layout: PopupLayout) {
        panel.layout {
            it.positionType(TaffyPosition.ABSOLUTE)
                .left(layout.x)
                .top(layout.y)
                .width(layout.width)
                .height(layout.height)
                .flexDirection(FlexDirection.COLUMN)
        }
    }

    /**
     * Tests the panel's content box with inclusive edges; the popup closes on clicks that fail
     * this test.
     */
    fun contains(mouseX: Double, mouseY: Double): Boolean =
        mouseX >= panel.getContentX() && mouseX <= panel.getContentX() + panel.getContentWidth() &&
            mouseY >= panel.getContentY() && mouseY <= panel.getContentY() + panel.getContentHeight()

    fun setSearchText(value: String) {
        // Keeps the text responder from reporting a programmatic change as user input
        syncingSearch = true
        search.setText(value)
        // The flag is cleared right after, so later typing reports normally.
        syncingSearch = false
    }

    fun replaceRows(
        choices: List<MgmcInputChoicePopup.Choice>,
        currentValue: String,
        selectedIndex: Int,
        emptyMessage: String,
        accept: (MgmcInputChoicePopup.Choice) -> Unit,
    ) {
        // Every rebuild discards the old buttons, and row ids follow the new order.
        rows.clearAllChildren()
        choices.forEachIndexed { index, choice ->
            rows.addChild(Button().apply {
                setId("mgmc-input-choice-row-$index")
                addClass("dbe-choice-row")
                // Both the row holding the current value and the keyboard selection get
                // "selected", so two rows can be marked at once.
                if (choice.value == currentValue || index == selectedIndex) addClass("selected")
                setText(Component.literal(choice.label))
                // The 28-pixel height matches the row height popupLayout and scrollTo assume.
                layout { it.widthPercent(100f).height(28f) }
                setOnClick { accept(choice) }
            })
        }
        // The empty-message label appears only when there are no rows at all.
        if (choices.isEmpty()) rows.addChild(Label().apply {
            addClass("dbe-choice-empty")
            setText(Component.literal(emptyMessage))
        })
        footer.setText(Component.literal(choices.size.toString()))
    }

    fun scrollTo(index: Int) {
        // Offsets by 28 pixels per row, e.g. index 5 scrolls to 140.
        scroller.verticalScroller.setValue((index * 28).toFloat(), true)
    }

    /**
     * Applies the base modern stylesheet, then the popup's own stylesheet.
     */
    fun createUi(): UI = UI.of(this,
        ResourceLocation.fromNamespaceAndPath("ldlib2", "lss/modern.lss"),
        ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/typed_choice_popup.lss"))
}
