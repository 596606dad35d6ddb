/*
 * Identifies a library item by source, entry kind and local id, and converts it to and from a
 * slash-joined storage id.
 */
package cn.velvatec.action.notifications.asset

import cn.velvatec.action.notifications.registry.ActionEntryKind

data class NotificationLibraryLocation(
    val source: NotificationLibrarySource,
    val kind: ActionEntryKind,
    val localId: String,
) {
    val storageId: String
        get() = "${source.directoryName}/${kind.serializedName}/$localId"

    companion object {
        /**
         * Returns null unless the first two segments name a known source and kind; all later
         * segments form the local id, so "<dir>/<kind>/a/b" gives "a/b".
         */
        fun parse(storageId: String): NotificationLibraryLocation? {
            val normalized = storageId.replace('\\', '/').trim('/')
            val parts = normalized.split('/')
            if (parts.size < 3) return null
            val source = NotificationLibrarySource.entries.firstOrNull { it.directoryName == parts[0] } ?: return null
            val kind = ActionEntryKind.entries.firstOrNull { it.serializedName == parts[1] } ?: return null
            val localId = parts.drop(2).joinToString("/")
            // Catches a whitespace-only remainder, because empty segments at either end were
            // already trimmed away.
            if (localId.isBlank()) return null
            return NotificationLibraryLocation(
                source = source,
                kind = kind,
                localId = localId,
            )
        }

        /**
         * Treats the whole normalized id as a custom window's local id, without reading a source
         * or kind from it.
         */
        fun legacyCustomWindow(storageId: String): NotificationLibraryLocation = NotificationLibraryLocation(
            source = NotificationLibrarySource.CUSTOM,
            kind = ActionEntryKind.WINDOW,
            localId = storageId.replace('\\', '/').trim('/'),
        )
    }
}
