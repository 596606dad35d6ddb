/*
 * Enumerates editor view states, each holding a translation key for its message, or null for
 * READY.
 */
package cn.velvatec.ui.npc

enum class BasicEditorViewState(val messageKey: String?) {
    READY(null),
    EMPTY("screen.dbe_npc.workspace.npc.empty.title"),
    LOADING("screen.dbe_npc.workspace.common.loading"),
    ERROR("screen.dbe_npc.workspace.npc.error.invalid_settings"),
    PERMISSION_DENIED("commands.generic.permission")
}
