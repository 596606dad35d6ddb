/*
 * Lists the points at which a state tree script can run. fromName maps loose text such as "
 * on-entry " to ON_ENTRY, and blank or unknown names to null.
 */
package cn.velvatec.state_tree.evaluator.adapter

import java.util.Locale

enum class StateTreeScriptPhase {
    ON_ENTRY,
    ON_EXIT,
    TRANSITION_ACTION,
    INTERNAL_EVENT_ACTION,
    CONDITION,
    ASSIGN,
    MANUAL;

    companion object {
        @JvmStatic
        fun fromName(raw: String?): StateTreeScriptPhase? {
            if (raw.isNullOrBlank()) return null
            val normalized = raw.trim()
                .replace('-', '_')
                .replace(' ', '_')
                .uppercase(Locale.ROOT)
            return entries.firstOrNull { it.name == normalized }
        }
    }
}
