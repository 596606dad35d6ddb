package cn.velvatec.ui.animation_editor

/** A curve waiting for its target bone, with the navigator state to return to afterwards. */
data class CurveCopySelection(
    val curveName: String,
    val displayName: String,
    val returnTab: NavigatorTab,
    val returnDrawerOpen: Boolean,
    val returnSkeletonScroll: Int,
)
