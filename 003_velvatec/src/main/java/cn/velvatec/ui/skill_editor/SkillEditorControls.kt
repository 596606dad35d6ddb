/*
 * Builds the skill editor's reusable widgets. Each helper returns a lowdraglib2 element with an
 * id, a style class and fixed Taffy flex sizing, and the larger helpers nest the smaller ones: a
 * form field is a column holding a label and a field, and the workbench puts two scrollers in a
 * split view. Texts are looked up under the screen.dbe_npc.skill_editor key prefix, with a literal
 * fallback. Text-based widths are measured with the client font, so these helpers need the
 * Minecraft client to be running.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.ui.animation_editor.leftAlignEditorText

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector
import com.lowdragmc.lowdraglib2.gui.ui.elements.SplitView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField

import dev.vfyjxf.taffy.style.FlexDirection
import dev.vfyjxf.taffy.style.FlexWrap

import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

/**
 * The key is appended to a fixed prefix, so "save" resolves to "screen.dbe_npc.skill_editor.save".
 * The args fill placeholders in the translation or the fallback.
 */
internal fun skillText(key: String, fallback: String, vararg args: Any) =
    Component.translatableWithFallback("screen.dbe_npc.skill_editor.$key", fallback, *args)

internal fun skillColumn(id: String): UIElement = UIElement().apply {
    setId(id)
    addClass("skill-column")
    // flexShrink 0 keeps the column at its content height inside a scroller instead of squeezing
    // it. minWidth 0 lets it narrow below its content width.
    layout { it.widthPercent(100f).minWidth(0f).flexShrink(0f).gapAll(6f) }
}

internal fun skillRow(vararg children: UIElement): UIElement = UIElement().apply {
    addClass("skill-row")
    layout {
        it.widthPercent(100f).minWidth(0f).flexShrink(0f)
            .flexDirection(FlexDirection.ROW)
            .flexWrap(FlexWrap.WRAP)
            .gapAll(4f)
    }
    children.forEach { addChild(it) }
}

internal fun skillLabel(key: String, fallback: String, vararg args: Any): Label {
    val text = skillText(key, fallback, *args)
    return Label().apply {
        setText(text)
        addClass("skill-label")
        layout {
            // Width is the text's pixel width plus 8, capped at 300: 120 px of text gives 128, and
            // 320 px gives 300. Help labels override this width just below.
            it.width((Minecraft.getInstance().font.width(text) + 8).coerceAtMost(300).toFloat()).height(16f).flexShrink(0f)
        }
        leftAlignEditorText()
        // Help texts span the full width and wrap onto several lines
        if (key.endsWith("help")) {
            addClass("skill-help")
            layout { it.widthPercent(100f).minHeight(20f).heightAuto() }
            textStyle { it.textWrap(TextWrap.WRAP).adaptiveHeight(true) }
        }
    }
}

internal fun skillButton(id: String, fallback: String, click: () -> Unit): Button {
    // The id doubles as the translation key, so the button's id and its text key are the same
    // string.
    val text = skillText(id, fallback)
    return Button().apply {
        setId(id)
        addClass("skill-button")
        setText(text)
        leftAlignEditorText()
        layout {
            // Minimum width is the text width plus 34, never below 54: 10 px of text gives 54, and
            // 60 px gives 94.
            it.minWidth((Minecraft.getInstance().font.width(text) + 34).coerceAtLeast(54).toFloat()).height(20f).flexShrink(0f)
        }
        setOnClick { click() }
    }
}

internal fun skillField(id: String, value: String = ""): TextField = TextField().apply {
    setId(id)
    addClass("skill-field")
    setText(value)
    layout {
        // The field grows into spare row space but never shrinks below 70 px.
        it.flexGrow(1f)
            .minWidth(70f)
            .height(20f)
            .minHeight(20f)
            .flexShrink(0f)
    }
}

internal fun skillScroll(content: UIElement): ScrollerView = ScrollerView().apply {
    // The id is derived from the content's id, so the content needs its id before it is wrapped: a
    // column "x" gives "x-scroll".
    setId("${content.id}-scroll")
    layout { it.flex(1f).widthPercent(100f).minWidth(0f).minHeight(0f) }
    scrollerStyle {
        it.mode(ScrollerMode.VERTICAL)
            .minScrollPixel(40f)
            .maxScrollPixel(40f)
    }
    addScrollViewChild(content)
}

internal fun <T> skillSelector(
    id: String,
    candidates: List<T>,
    value: T?,
    label: (T) -> Component,
    changed: (T) -> Unit,
): Selector<T> = Selector<T>().apply {
    setId(id)
    layout { it.minWidth(80f).height(20f).minHeight(20f).flexGrow(1f).flexShrink(0f) }
    setCandidateUIProvider { item ->
        Label().apply {
            addClass("skill-label")
            // A null candidate shows the "select" placeholder text instead of calling label.
            setText(if (item == null) skillText("select", "请选择") else label(item))
            layout { it.height(16f).minHeight(16f).widthPercent(100f).minWidth(0f) }
            textStyle { it.textAlignVertical(Vertical.CENTER) }
            leftAlignEditorText()
        }
    }
    setCandidates(candidates)
    // The listener is attached only after this line, so the initial value never reaches changed.
    if (value != null) setValue(value, false)
    // Null selections are dropped, so changed only ever receives real items.
    setOnValueChanged { it?.let(changed) }
}

internal fun skillWorkbench(
    list: UIElement,
    details: UIElement,
    tools: UIElement? = null,
    detailActions: UIElement? = null,
): UIElement = SplitView.Horizontal().apply {
    addClass("skill-workbench")
    layout { it.widthPercent(100f).flex(1f).minHeight(0f).minWidth(0f) }
    // The list pane gets 32% of the width and the details pane gets the rest.
    setPercentage(32f)
    listOf(first, second).forEach { pane ->
        pane.layout { it.minWidth(0f).minHeight(0f) }
        pane.addClass("skill-pane")
    }
    first.addChild(skillScroll(list))
    second.addChild(skillScroll(details))
    // The actions are added to the pane beside the scroller, not inside it, so they stay outside
    // the scrolling region.
    if (detailActions != null) second.addChild(detailActions)
}.let { split ->
    if (tools == null) split else UIElement().apply {
        layout {
            it.widthPercent(100f).flex(1f).minHeight(0f).minWidth(0f)
                .flexDirection(FlexDirection.ROW).gapAll(4f)
        }
        tools.layout { it.width(64f).minWidth(64f).flexShrink(0f) }
        tools.children.forEach { child -> child.layout { it.widthPercent(100f).minWidth(0f) } }
        tools.addClass("skill-tool-rail")
        // The split loses its earlier 100% width, so with flex 1 it takes only the width left
        // beside the rail instead of overflowing.
        split.layout { it.widthAuto() }
        addChild(tools)
        addChild(split)
    }
}

internal fun skillHeading(key: String, text: String): Label = skillLabel(key, text).apply {
    addClass("skill-section-heading")
    // The full width replaces the text-measured width that skillLabel set.
    layout { it.widthPercent(100f).height(22f) }
}

internal fun skillFormField(
    key: String,
    label: String,
    field: UIElement,
): UIElement = skillColumn("$key-field").apply {
    addClass("skill-form-field")
    layout { it.gapAll(2f) }
    // flexGrow 0 cancels the growth that skillField sets, which in this column would stretch the
    // field vertically.
    field.layout { it.widthPercent(100f).flexGrow(0f) }
    addChild(skillLabel(key, label))
    addChild(field)
}

internal fun skillFieldPair(first: UIElement, second: UIElement): UIElement =
    skillRow(first, second).apply {
        // Two 48% widths plus the 4 px row gap fit on one line. When a field would drop below 100
        // px, the row wraps the second field onto its own line.
        listOf(first, second).forEach { field -> field.layout { it.widthPercent(48f).minWidth(100f).flexGrow(1f) } }
    }
