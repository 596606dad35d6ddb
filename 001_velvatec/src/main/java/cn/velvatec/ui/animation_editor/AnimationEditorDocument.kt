package cn.velvatec.ui.animation_editor

/**
 * Exact-case sync marker names; the spelling must stay as is.
 */
internal const val SYNC_MARKER_LEFT_FOOT_DOWN = "LeftFootDown"

internal const val SYNC_MARKER_RIGHT_FOOT_DOWN = "RightFootDown"
