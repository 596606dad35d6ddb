/*
 * Builds the shared widget tree for the input-mapping editor screens: a top bar of toolbar buttons
 * and a title, a horizontal split workbench holding a list panel and a detail panel, and a footer
 * with status and count labels. Every builder goes through named, which sets an optional id and
 * style classes. The list and detail builders return both the outer panel and the inner content
 * element: the outer one goes into workbench, and callers fill the inner one with rows.
 * inputEditorUi wraps a finished root with the three stylesheets, and setEditorLabel later updates
 * labels by id.
 */
package cn.velvatec.ui.input_mapping

import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.SplitView

import dev.vfyjxf.taffy.style.FlexDirection

import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * Stylesheet locations, passed to UI.of in the order modern, spark editor, input editor.
 */
internal val MODERN_LSS = ResourceLocation.fromNamespaceAndPath("ldlib2", "lss/modern.lss")
private val SPARK_LSS = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/spark_editor.lss")
internal val INPUT_LSS = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/input_editor.lss")

/**
 * The root must already hold its children; this only binds it to the stylesheets.
 */
fun inputEditorUi(root: UIElement): UI = UI.of(root, MODERN_LSS, SPARK_LSS, INPUT_LSS)

// Sets the id (when given) and adds each style class to the element.
internal fun <T : UIElement> named(
    element: T,
    id: String? = null,
    vararg classes: String,
): T {
    // A null id leaves the element's existing id untouched, so workbench can add classes to the
    // split panes without renaming them.
    id?.let(element::setId)
    classes.forEach(element::addClass)
    return element
}

/**
 * The extension and the plain function both compile to a static named(UIElement, String, String[])
 * in the same file class, so the JVM name keeps the signatures apart.
 */
@JvmName("namedReceiver")
internal fun <T : UIElement> T.named(id: String? = null, vararg classes: String): T = named(this, id, *classes)

internal fun label(id: String, vararg classes: String): Label =
    named(Label(), id, *classes)

internal fun button(id: String, vararg classes: String): Button =
    named(Button(), id, *classes)

private fun panel(id: String, vararg classes: String): UIElement =
    named(UIElement(), id, *classes)

/**
 * The scroller fills the width and takes the free height through flex 1; content goes in through
 * addScrollViewChild so that it sits inside the scrolled area.
 */
private fun verticalScroller(id: String, content: UIElement, vararg classes: String): ScrollerView =
    named(ScrollerView(), id, *classes).apply {
        layout { it.widthPercent(100f).flex(1f) }
        scrollerStyle { it.mode(ScrollerMode.VERTICAL) }
        addScrollViewChild(content)
    }

/**
 * Buttons are added in a fixed order: back, add, each extra in list order, reload, then the title
 * label last; the bar id comes from the title id, e.g. "mapping-title" gives
 * "mapping-title-topbar".
 */
internal fun topbar(
    titleId: String,
    backId: String,
    addId: String,
    reloadId: String,
    extra: List<Pair<String, String>>,
): UIElement {
    val bar = panel("$titleId-topbar", "input-editor-topbar").apply {
        layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
    }
    bar.addChild(button(backId, "input-editor-toolbar-button"))
    bar.addChild(button(addId, "input-editor-toolbar-button"))
    // Each pair is (button id, one extra style class added after the shared toolbar class).
    extra.forEach { (id, clazz) -> bar.addChild(button(id, "input-editor-toolbar-button", clazz)) }
    bar.addChild(button(reloadId, "input-editor-toolbar-button"))
    bar.addChild(label(titleId, "input-editor-title"))
    return bar
}

/**
 * listPanel goes into the first pane and detailPanel into the second; both panes stretch to full
 * height as columns.
 */
internal fun workbench(listPanel: UIElement, detailPanel: UIElement): UIElement =
    named(SplitView.Horizontal(), "input-editor-workbench", "input-editor-workbench").apply {
        layout { it.widthPercent(100f).flex(1f).flexDirection(FlexDirection.ROW) }
        // Initial split position of 38 percent.
        setPercentage(38f)
        named(first, classes = *arrayOf("input-editor-panel", "input-editor-list-panel"))
        first.layout { it.heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
        first.addChild(listPanel)
        named(second, classes = *arrayOf("input-editor-panel", "input-editor-detail-panel"))
        second.layout { it.heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
        second.addChild(detailPanel)
    }

/**
 * Returns (outer, list): the outer panel, with id "<listId>-panel", belongs in workbench, and the
 * inner list is where callers add entries.
 */
internal fun listPanel(
    listTitleId: String,
    listId: String,
    scrollerId: String,
): Pair<UIElement, UIElement> {
    val list = panel(listId, "input-editor-list").apply {
        layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
    }
    val outer = panel("$listId-panel", "input-editor-panel-inner").apply {
        layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
        addChild(label(listTitleId, "input-editor-panel-title"))
        addChild(verticalScroller(scrollerId, list, "input-editor-scroller"))
    }
    return outer to list
}

/**
 * Same structure as listPanel: returns (outer, detail), with the outer id "<detailId>-panel".
 */
internal fun detailPanel(
    detailTitleId: String,
    detailId: String,
    scrollerId: String,
): Pair<UIElement, UIElement> {
    val detail = panel(detailId, "input-editor-detail").apply {
        layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
    }
    val outer = panel("$detailId-panel", "input-editor-panel-inner").apply {
        layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
        addChild(label(detailTitleId, "input-editor-panel-title"))
        addChild(verticalScroller(scrollerId, detail, "input-editor-scroller"))
    }
    return outer to detail
}

/**
 * The footer id comes from statusId, e.g. "mapping-status" gives "mapping-status-footer".
 */
internal fun footer(statusId: String, countId: String): UIElement =
    panel("$statusId-footer", "input-editor-footer").apply {
        layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
        addChild(label(statusId, "input-editor-status"))
        addChild(label(countId, "input-editor-count"))
    }

fun setEditorLabel(ui: UI, id: String, text: Component) {
    // Only the first Label with that id is updated; if none matches, nothing happens.
    ui.selectId(id, Label::class.java).findFirst().ifPresent { it.text = text }
}

/**
 * Renamed on the JVM for the same signature clash as namedReceiver.
 */
@JvmName("setEditorLabelOn")
fun UI.setEditorLabel(id: String, text: Component) = setEditorLabel(this, id, text)
