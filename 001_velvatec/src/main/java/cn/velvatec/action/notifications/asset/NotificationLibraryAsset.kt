/*
 * Holds one notification library entry; by default it has schema version 1, a window kind and
 * empty parameters.
 */
package cn.velvatec.action.notifications.asset

import cn.velvatec.action.notifications.registry.ActionEntryKind
import com.google.gson.JsonObject

data class NotificationLibraryAsset(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val displayName: String,
    val kind: ActionEntryKind = ActionEntryKind.WINDOW,
    val typeId: String,
    val defaultDuration: Double,
    val parameters: JsonObject = JsonObject(),
) {
    companion object {
        const val CURRENT_SCHEMA_VERSION = 1
    }
}
