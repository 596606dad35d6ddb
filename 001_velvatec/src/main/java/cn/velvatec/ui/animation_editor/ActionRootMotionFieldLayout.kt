package cn.velvatec.ui.animation_editor

/** Where the action inspector draws its blend and root motion controls: title and toggle rows by y, fields by rect. */
internal data class ActionRootMotionFieldLayout(
    val blendTitleY: Int,
    val enterTime: Rect,
    val exitTime: Rect,
    val sectionTitleY: Int,
    val enabledY: Int,
    val axesY: Int,
    val weight: Rect,
    val yawScale: Rect,
    val vanillaRetention: Rect,
    val rootBone: Rect,
)
