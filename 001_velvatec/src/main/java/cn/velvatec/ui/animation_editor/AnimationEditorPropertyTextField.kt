/*
 * Wraps an EditBox that never draws itself: callers read renderText and paint it, and configure
 * places the box on each layout pass and settles whether it is visible and active. In selector
 * mode the field is not editable, and a left click runs the stored callback instead of starting
 * text entry. setActive combines the active flag with selector mode, and configure goes through
 * it.
 */
package cn.velvatec.ui.animation_editor

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.network.chat.Component

/**
 * 属性面板文本框。
 *
 * 既可作为普通文本输入字段，也可切换为选择器模式：此时字段不可编辑，左键点击直接触发选择器回调。
 */
class AnimationEditorPropertyTextField(
    font: Font,
    maxLength: Int,
    onChanged: (String) -> Unit,
) : EditBox(font, 0, 0, 100, 16, Component.empty()) {
    private var selectorAction: (() -> Unit)? = null
    private var displayValue: String? = null

    /**
     * A non-null text from setDisplayText takes precedence; passing null falls back to the stored
     * value.
     */
    val renderText: String get() = displayValue ?: value

    var text: String
        get() = value
        set(value) = setValue(value)

    val hasSelectorAction: Boolean get() = selectorAction != null

    init {
        // A max length of zero or less becomes 1.
        setMaxLength(maxLength.coerceAtLeast(1))
        setBordered(false)
        setTextShadow(false)
        setTextColor(0xFFD7D7D7.toInt())
        setTextColorUneditable(0xFF6F6F6F.toInt())
        setResponder { onChanged(it) }
        // Starts hidden and inactive until configure is first called.
        visible = false
        active = false
    }

    /** 按给定区域摆放文本框。屏幕上可见但不可编辑的字段通过 [active] 表达。 */
    fun configure(rect: Rect, visible: Boolean, active: Boolean = visible) {
        x = rect.x
        y = rect.y
        width = rect.width.coerceAtLeast(1)
        height = rect.height.coerceAtLeast(1)
        // 宽度不超过 8px 的字段无法输入有意义内容，直接隐藏。
        isVisible = visible && width > 8
        // A field can only be active while visible, so an 8px-wide rect ends up hidden and
        // inactive even when active is true.
        setActive(isVisible && active)
        if (!isVisible) isFocused = false
    }

    /**
     * 选择器模式下，文本框相当于字段独占的按钮：左键点击直接触发选择器回调，不进入文字编辑。
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        selectorAction?.let {
            // Other buttons, and clicks outside the box, fall through to normal EditBox handling.
            if (isVisible && active && button == 0 && isMouseOver(mouseX, mouseY)) {
                it.invoke()
                return true
            }
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    /** 文本框自身不绘制任何内容；显示文字通过 [renderText] 提供给外部绘制。 */
    override fun renderWidget(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) = Unit

    /** 切换为选择器模式：字段不可编辑，点击时调用 [action]。 */
    fun useAsSelector(action: () -> Unit) {
        selectorAction = action
        setEditable(false)
        setTextColorUneditable(0xFFD7D7D7.toInt())
    }

    fun clearSelector() {
        selectorAction = null
        setEditable(active)
        setTextColorUneditable(0xFF6F6F6F.toInt())
    }

    /**
     * 设置只读展示文本，不改变文本框底层存储的值。
     */
    fun setDisplayText(value: String?) {
        displayValue = value
    }

    /**
     * 设置启用状态；选择器模式下字段始终不可编辑。
     */
    fun setActive(value: Boolean) {
        active = value
        setEditable(value && selectorAction == null)
    }
}
