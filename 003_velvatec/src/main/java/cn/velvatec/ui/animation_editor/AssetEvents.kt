package cn.velvatec.ui.animation_editor

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Notices the editor's pages send each other: an asset of a pack was opened, and a skill tab is
 * to be shown again. Listeners run in the order they registered.
 */
internal object AssetEvents {
    /** An asset was opened: the pack id and the asset id. */
    val OPENED = Event<(String, String) -> Unit>()

    /** The skill tab with this id is to be selected again. */
    val RETRY_SKILL_TAB = Event<(String) -> Unit>()

    class Event<L> {
        // Each post iterates a snapshot, so a listener registered during a post first runs on the
        // next one.
        private val listeners = CopyOnWriteArrayList<L>()

        fun register(listener: L) {
            // Registering the same listener twice makes it run twice. Listeners are never removed.
            listeners += listener
        }

        /** Runs each registered listener through the given call. */
        fun post(call: (L) -> Unit) {
            listeners.forEach(call)
        }
    }
}
