package cn.velvatec.ui.animation_editor

/** A navigator row lookup: the list it used, the clamped scroll and the row hit, if any. */
data class NavigatorRowHit(
    val list: NavigatorListLayout,
    val scroll: Int,
    val rowIndex: Int?,
)
