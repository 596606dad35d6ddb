/*
 * Holds one notification entry's kind, name, type, default duration, parameters and optional graph
 * JSON. independentCopy deep-copies the Gson parameters, so editing the copy's parameters leaves
 * the original's unchanged.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.notifications.registry.ActionEntryKind
import com.google.gson.JsonObject

internal data class AnimationEditorNotificationTransfer(
    val kind: ActionEntryKind,
    val displayName: String,
    val typeId: String,
    val defaultDuration: Double,
    val parameters: JsonObject,
    val graphJson: String?
) {
    fun independentCopy(): AnimationEditorNotificationTransfer =
        copy(parameters = parameters.deepCopy(), graphJson = graphJson?.toString())
}
