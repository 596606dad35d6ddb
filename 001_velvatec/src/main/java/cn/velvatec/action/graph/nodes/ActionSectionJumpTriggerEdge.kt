/*
 * Names which trigger transition fires a section jump; parsing is case-insensitive, and anything
 * unrecognized, blank included, falls back to RISING.
 */
package cn.velvatec.action.graph.nodes

import java.util.Locale

enum class ActionSectionJumpTriggerEdge {
    RISING,
    FALLING,
    ;

    companion object {
        fun parse(value: String): ActionSectionJumpTriggerEdge =
            when (value.trim().lowercase(Locale.ROOT)) {
                "falling", "离开", "exit", "下降沿" -> FALLING
                else -> RISING
            }
    }
}
