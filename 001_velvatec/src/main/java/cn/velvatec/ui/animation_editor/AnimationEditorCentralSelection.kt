/*
 * Tracks which action and notification assets are selected and which details pane has focus.
 * Selecting a non-null asset moves focus to that asset's pane. Clearing a selection with null
 * leaves the current focus unchanged.
 */
package cn.velvatec.ui.animation_editor

class AnimationEditorCentralSelection {
    var actionAssetId: String? = null
        private set
    var notificationAssetId: String? = null
        private set
    var detailsFocus: DetailsFocus = DetailsFocus.SELECTION
        private set

    fun selectActionAsset(id: String?) {
        actionAssetId = id
        if (id != null) {
            detailsFocus = DetailsFocus.SELECTION
        }
    }

    fun selectNotificationAsset(id: String?) {
        notificationAssetId = id
        if (id != null) {
            detailsFocus = DetailsFocus.NOTIFICATION_LIBRARY
        }
    }

    fun focusDetails(focus: DetailsFocus) {
        detailsFocus = focus
    }
}
