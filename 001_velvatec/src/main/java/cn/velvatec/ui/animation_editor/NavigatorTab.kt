package cn.velvatec.ui.animation_editor

/**
 * The pages of the navigator drawer.
 */
enum class NavigatorTab {
    /**
     * Declaration order fixes entries and ordinals; a new tab shifts those after it.
     */
    ASSETS,
    ACTIONS,
    SKELETON,
    NOTIFIES,
    CURVES,
}
