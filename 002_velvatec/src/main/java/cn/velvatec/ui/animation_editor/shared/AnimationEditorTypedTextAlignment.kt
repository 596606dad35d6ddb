/*
 * Makes editor button and label text left-aligned, clipped, and rolling on hover instead of
 * widening the widget. Both helpers return the receiver so calls can be chained.
 */
package cn.velvatec.ui.animation_editor.shared

import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label

fun Button.leftAlignEditorText(): Button {
    text.layout { layout ->
        layout.flex(1f).minWidth(0f)
    }
    text.setOverflowVisible(false)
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
