/*
 * Pairs a library asset with its optional graph JSON text.
 */
package cn.velvatec.action.notifications.asset

data class NotificationLibraryEntry(
    val asset: NotificationLibraryAsset,
    val graphJson: String?,
)
