/*
 * Describes one local key binding: the input (device, key code, modifiers), the trigger kind and
 * the gameplay tag it outputs. normalized() tidies the id and tag text, signature() reduces the
 * binding to the fields that identify its input and trigger, and inputDescription() builds a
 * readable label for that input and trigger. The hold-time constants sit in the companion object.
 */
package cn.velvatec.input_mapping.asset

import cn.velvatec.tags.asset.GameplayTagNameRules
import java.util.UUID
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

/**
 * 单条本地按键绑定。
 */
data class InputMappingBinding(
    val id: String = UUID.randomUUID().toString(),
    val enabled: Boolean = false,
    val device: InputDeviceType = InputDeviceType.KEYBOARD,
    val keyCode: Int = GLFW.GLFW_KEY_SPACE,
    val modifiers: InputModifiers = InputModifiers(),
    val orderIndependent: Boolean = false,
    val trigger: InputTriggerType = InputTriggerType.PRESS,
    val holdSeconds: Double = DEFAULT_HOLD_SECONDS,
    val outputTag: String = "",
) {
    /**
     * Only id and outputTag change (trimmed, and cleaned by GameplayTagNameRules.clean);
     * holdSeconds is not clamped here and every other field is copied as is.
     */
    fun normalized(): InputMappingBinding = copy(
        id = id.trim(),
        outputTag = GameplayTagNameRules.clean(outputTag),
    )

    /**
     * id, enabled, orderIndependent, holdSeconds and outputTag are left out, so two bindings that
     * differ only in those fields get the same string. Example: keyboard Space with Ctrl, pressed,
     * gives "KEYBOARD|32|true|false|false|PRESS".
     */
    fun signature(): String = listOf(
        device.name,
        keyCode.toString(),
        modifiers.control.toString(),
        modifiers.shift.toString(),
        modifiers.alt.toString(),
        trigger.name,
    ).joinToString("|")

    /**
     * A non-null keyName result takes precedence for keyboard keys only; if it returns null, the
     * built-in naming below is used. Mouse devices never call it.
     */
    fun inputDescription(keyName: ((Int) -> String?)? = null): String {
        val modifierParts = buildList {
            if (modifiers.control) add("Ctrl")
            if (modifiers.shift) add("Shift")
            if (modifiers.alt) add("Alt")
        }
        val baseInput = when (device) {
            InputDeviceType.KEYBOARD -> keyName?.invoke(keyCode) ?: when {
                keyCode == GLFW.GLFW_KEY_SPACE -> Component.translatableWithFallback("message.dbe_npc.editor.space", "空格键").string
                // GLFW digit and letter key codes equal their ASCII codes, so toChar yields the
                // character itself, e.g. 65 gives "A".
                keyCode in GLFW.GLFW_KEY_0..GLFW.GLFW_KEY_9 -> keyCode.toChar().toString()
                keyCode in GLFW.GLFW_KEY_A..GLFW.GLFW_KEY_Z -> keyCode.toChar().toString()
                // F keys are numbered from F1: GLFW_KEY_F1 gives "F1" and GLFW_KEY_F1 + 11 gives
                // "F12".
                keyCode in GLFW.GLFW_KEY_F1..GLFW.GLFW_KEY_F25 -> "F${keyCode - GLFW.GLFW_KEY_F1 + 1}"
                keyCode in GLFW.GLFW_KEY_KP_0..GLFW.GLFW_KEY_KP_9 -> Component.translatableWithFallback("message.dbe_npc.editor.keypad", "小键盘 %s", keyCode - GLFW.GLFW_KEY_KP_0).string
                else -> Component.translatableWithFallback("message.dbe_npc.editor.keycode", "键盘键码 %s", keyCode).string
            }

            // Mouse button codes are zero-based but shown one-based: code 0 is shown as 1.
            InputDeviceType.MOUSE_BUTTON -> Component.translatableWithFallback("screen.dbe_npc.skill_editor.text.mouse_button", "鼠标键 %s", keyCode + 1).string
            // A positive code means scrolling up; zero or a negative code means scrolling down.
            InputDeviceType.MOUSE_WHEEL -> if (keyCode > 0) Component.translatableWithFallback("screen.dbe_npc.skill_editor.text.wheel_up", "向上滚动").string else Component.translatableWithFallback("screen.dbe_npc.skill_editor.text.wheel_down", "向下滚动").string
        }
        // Modifiers always come first in Ctrl, Shift, Alt order, e.g. "Ctrl+Shift+A".
        val full = (modifierParts + baseInput).joinToString("+")
        val triggerText = when (trigger) {
            InputTriggerType.PRESS -> Component.translatableWithFallback("screen.dbe_npc.skill_editor.text.press", "按下").string
            InputTriggerType.RELEASE -> Component.translatableWithFallback("screen.dbe_npc.skill_editor.text.release", "松开").string
            InputTriggerType.TAP -> Component.translatableWithFallback("screen.dbe_npc.skill_editor.text.tap", "短按").string
            InputTriggerType.HOLD -> Component.translatableWithFallback("screen.dbe_npc.skill_editor.text.hold", "长按").string
        }
        return "$full · $triggerText"
    }

    companion object {
        /**
         * MIN_HOLD_SECONDS and MAX_HOLD_SECONDS are not enforced anywhere in this class.
         */
        const val DEFAULT_HOLD_SECONDS = 0.35
        const val MIN_HOLD_SECONDS = 0.05
        const val MAX_HOLD_SECONDS = 10.0
    }
}
