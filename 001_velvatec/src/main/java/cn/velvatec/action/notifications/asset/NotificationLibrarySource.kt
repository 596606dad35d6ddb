/*
 * Library origins; each directoryName is the first segment of a storage id.
 */
package cn.velvatec.action.notifications.asset

enum class NotificationLibrarySource(val directoryName: String) {
    DEFAULT("default"),
    CUSTOM("custom"),
}
