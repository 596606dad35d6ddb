/*
 * Bundles the callbacks that navigator rendering can invoke. They page between assets, create
 * actions, categories and notifications, open a notification, and set the notification source and
 * type filters.
 */
package cn.velvatec.ui.animation_editor

internal data class AnimationEditorNavigatorRenderActions(
    val openPreviousAsset: () -> Unit,
    val openNextAsset: () -> Unit,
    val createAction: () -> Unit,
    val createActionCategory: () -> Unit,
    val createNotification: () -> Unit,
    val createDefaultNotification: () -> Unit,
    val openNotification: () -> Unit,
    val setNotificationSourceFilter: (AnimationEditorNotificationSourceFilter) -> Unit,
    val setNotificationTypeFilter: (AnimationEditorNotificationTypeFilter) -> Unit,
)
