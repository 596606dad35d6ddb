package cn.velvatec.ui.npc

import cn.velvatec.model.equipment.binding.ModelEquipmentArmorSlot
import cn.velvatec.model.origin.ModelOriginBone
import cn.velvatec.npc.network.editor.animation_graph.NpcAnimationGraphListEntry
import net.minecraft.network.chat.Component
import kotlin.math.pow

private data class BoneBrowserRow(
    val bone: ModelOriginBone,
    val depth: Int,
)

private data class AnimationGraphCompatibility(
    val text: Component,
    val styleClass: String,
    val recommendedModelIndex: String? = null
)

private data class AnimationGraphListRow(
    val entry: NpcAnimationGraphListEntry,
    val depth: Int,
    val childCount: Int
) {
    val expandable: Boolean
        get() = childCount > 0
}

private enum class EditorTab(val titleKey: String) {
    BASIC("screen.dbe_npc.basic_editor.tab.basic"),
    MODEL("screen.dbe_npc.basic_editor.tab.model"),
    EQUIPMENT("screen.dbe_npc.basic_editor.tab.equipment"),
    STATE_TREES("screen.dbe_npc.basic_editor.tab.state_trees"),
    ANIMATION_GRAPH("screen.dbe_npc.basic_editor.tab.animation_graph");
}

private enum class EquipmentBindingEditorSlot(
    val label: String,
    val itemSlot: ItemBindingSlot? = null,
    val armorSlot: ModelEquipmentArmorSlot? = null,
) {
    MAIN_HAND("Main hand", ItemBindingSlot.MAIN, null),
    OFF_HAND("Off hand", ItemBindingSlot.OFF, null),
    HELMET("Helmet", null, ModelEquipmentArmorSlot.HELMET),
    CHEST("Chest", null, ModelEquipmentArmorSlot.CHEST),
    LEGGINGS("Leggings", null, ModelEquipmentArmorSlot.LEGGINGS),
    LEFT_ARM("Left arm", null, ModelEquipmentArmorSlot.LEFT_ARM),
    RIGHT_ARM("Right arm", null, ModelEquipmentArmorSlot.RIGHT_ARM),
    LEFT_LEG("Left leg", null, ModelEquipmentArmorSlot.LEFT_LEG),
    RIGHT_LEG("Right leg", null, ModelEquipmentArmorSlot.RIGHT_LEG),
    LEFT_BOOT("Left boot", null, ModelEquipmentArmorSlot.LEFT_BOOT),
    RIGHT_BOOT("Right boot", null, ModelEquipmentArmorSlot.RIGHT_BOOT);
}

private enum class ItemBindingSlot {
    MAIN,
    OFF
}

private data class EquipmentTrackpadProfile(
    val increment: Float,
    val normal: Float,
    val weak: Float,
    val strong: Float
)

// Recursive-descent evaluator for arithmetic input: + - * / % and right-associative ^.
private class EquipmentExpressionParser(private val text: String) {
    private var index = 0

    fun parse(): Double {
        val result = expression()
        skipWhitespace()
        // Trailing input such as "1 2" fails here with IllegalArgumentException instead of
        // silently returning 1.
        require(index == text.length)
        return result
    }

    private fun expression(): Double {
        var result = term()
        // Left-associative loop: "10 - 4 - 3" evaluates as (10 - 4) - 3 = 3.
        while (true) {
            skipWhitespace()
            result = when {
                consume('+') -> result + term()
                consume('-') -> result - term()
                else -> return result
            }
        }
    }

    private fun term(): Double {
        var result = power()
        while (true) {
            skipWhitespace()
            result = when {
                consume('*') -> result * power()
                // Division by zero is not rejected: "1/0" gives Infinity and "0/0" gives NaN, per
                // Double arithmetic.
                consume('/') -> result / power()
                // Double remainder keeps the sign of the dividend, so "-7 % 3" is -1.
                consume('%') -> result % power()
                else -> return result
            }
        }
    }

    private fun power(): Double {
        val base = unary()
        skipWhitespace()
        // Exponent binds tighter than * and looser than unary minus, so "-2^2" is (-2)^2 = 4;
        // recursion on the right makes "2^3^2" = 2^9 = 512.
        if (consume('^')) return base.pow(power())
        return base
    }

    private fun unary(): Double {
        skipWhitespace()
        // Repeated signs are allowed, so "--5" is 5.
        if (consume('+')) return unary()
        if (consume('-')) return -unary()
        return primary()
    }

    private fun primary(): Double {
        skipWhitespace()
        if (consume('(')) {
            val value = expression()
            // A missing closing parenthesis throws IllegalArgumentException.
            require(consume(')'))
            return value
        }
        return number()
    }

    private fun number(): Double {
        skipWhitespace()
        val start = index
        while (index < text.length && (text[index].isDigit() || text[index] == '.')) index++
        require(index > start)
        return text.substring(start, index).toDouble()
    }

    /**
     * Skips whitespace first, so operators may be surrounded by spaces.
     */
    private fun consume(char: Char): Boolean {
        skipWhitespace()
        if (index < text.length && text[index] == char) {
            index++
            return true
        }
        return false
    }

    private fun skipWhitespace() {
        while (index < text.length && text[index].isWhitespace()) index++
    }
}
