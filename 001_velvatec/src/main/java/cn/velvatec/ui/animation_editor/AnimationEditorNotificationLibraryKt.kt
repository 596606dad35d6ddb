/*
 * Converts one-to-one between the editor's notification types and the registry's action entry
 * kinds, and defines two marker type id constants.
 */
@file:JvmName("AnimationEditorNotificationLibraryKt")

package cn.velvatec.ui.animation_editor

import cn.velvatec.action.notifications.registry.ActionEntryKind

/**
 * Both when expressions are exhaustive, so a new constant in either enum fails compilation until
 * it is mapped here.
 */
internal fun libraryKind(
    type: AnimationEditorNotificationType,
): ActionEntryKind = when (type) {
    AnimationEditorNotificationType.WINDOW -> ActionEntryKind.WINDOW
    AnimationEditorNotificationType.MARKER -> ActionEntryKind.MARKER
}

internal fun editorType(
    kind: ActionEntryKind,
): AnimationEditorNotificationType = when (kind) {
    ActionEntryKind.WINDOW -> AnimationEditorNotificationType.WINDOW
    ActionEntryKind.MARKER -> AnimationEditorNotificationType.MARKER
}

const val FOOTSTEP_MARKER_TYPE_ID: String = "dbe:footstep"
const val CUSTOM_MARKER_TYPE_ID: String = "dbe:custom_marker"
