package cn.velvatec.ui.animation_editor

/**
 * The pages of the document area: the timeline, or the find and replace panel.
 */
enum class DocumentTab {
    /**
     * entries and ordinal follow this order; a new page changes later ordinals.
     */
    TIMELINE,
    FIND_REPLACE,
}
