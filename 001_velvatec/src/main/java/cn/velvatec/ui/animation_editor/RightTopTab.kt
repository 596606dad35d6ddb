package cn.velvatec.ui.animation_editor

/** The tabs of the editor's right-hand panel: the selection's details or the preview settings. */
enum class RightTopTab {
    /**
     * Declaration order fixes ordinals; a new tab shifts those after it.
     */
    DETAILS,
    PREVIEW_SETTINGS,
}
