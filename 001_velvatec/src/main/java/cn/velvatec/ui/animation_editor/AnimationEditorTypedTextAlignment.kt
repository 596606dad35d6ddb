/*
 * Extension functions that left-align the text of buttons and labels, turning off adaptive width,
 * rolling the text on hover and hiding overflow. The top-level functions forward to them under
 * separate JVM names.
 */
package cn.velvatec.ui.animation_editor

import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label

fun Button.leftAlignEditorText(): Button {
    // Flex 1 with a minimum width of 0 lets the text element fill the button and shrink below its
    // text's width.
    textElement.layout { it.flex(1f).minWidth(0f) }
    textElement.setOverflowVisible(false)
    textStyle {
        it.textAlignHorizontal(Horizontal.LEFT)
            .adaptiveWidth(false)
            .textWrap(TextWrap.HOVER_ROLL)
    }
    return this
}

fun Label.leftAlignEditorText(): Label {
    textStyle {
        it.textAlignHorizontal(Horizontal.LEFT)
            .adaptiveWidth(false)
            .textWrap(TextWrap.HOVER_ROLL)
    }
    setOverflowVisible(false)
    return this
}

@JvmName("leftAlignLabelText")
fun leftAlignEditorText(label: Label): Label = label.leftAlignEditorText()
@JvmName("leftAlignButtonText")
fun leftAlignEditorText(button: Button): Button = button.leftAlignEditorText()
