/*
 * Lists the task states, with SUCCEEDED and FAILED treated as terminal, and parses loosely written
 * names.
 */
package cn.velvatec.state_tree.runtime

import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * Status of a State Tree lifecycle task.
 */
@Serializable
enum class StateTreeTaskStatus {
    RUNNING,
    SUCCEEDED,
    FAILED;

    val isTerminal: Boolean
        get() = this == SUCCEEDED || this == FAILED

    companion object {
        fun fromName(raw: String?): StateTreeTaskStatus? {
            if (raw.isNullOrBlank()) return null
            // Example: " in-progress " becomes "IN_PROGRESS" and matches nothing, giving null;
            // "Succeeded" becomes SUCCEEDED.
            val normalized = raw.trim().replace('-', '_').replace(' ', '_').uppercase(Locale.ROOT)
            return entries.firstOrNull { it.name == normalized }
        }
    }
}
