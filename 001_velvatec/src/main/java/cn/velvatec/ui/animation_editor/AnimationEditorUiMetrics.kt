/*
 * Holds the pixel sizes, gaps and limits for the editor shell: the command bar, status bar, docks,
 * workspace split, details fields, timeline, viewport, navigator rows and curve graph bands. Every
 * value is a const, so Kotlin inlines it at each use, and readers pick up a change only when
 * recompiled. Several groups form minimum, default and maximum sets whose defaults lie inside
 * their ranges; keep that ordering when editing.
 */
package cn.velvatec.ui.animation_editor

/**
 * Animation editor document shell metrics.
 */
object AnimationEditorUiMetrics {
    const val COMMAND_BAR_H: Int = 22
    const val COMMAND_BUTTON_H: Int = 18
    const val COMMAND_PAD_X: Int = 8
    /**
     * Command buttons start at y 2 and are 18 high, so they end at 20, inside the 22-pixel bar.
     */
    const val COMMAND_BUTTON_Y: Int = 2
    const val COMMAND_TITLE_Y: Int = 7
    const val COMMAND_TITLE_X: Int = 188
    const val COMMAND_TITLE_NAME_GAP: Int = 16
    const val COMMAND_MORE_W: Int = 54
    const val COMMAND_MORE_GAP: Int = 5
    const val COMMAND_SAVE_TEXT_PAD: Int = 16
    /**
     * The save width is bounded between 44 and 64; the minimum must stay at or below the maximum.
     */
    const val COMMAND_SAVE_MIN_W: Int = 44
    const val COMMAND_SAVE_MAX_W: Int = 64
    const val COMMAND_SAVE_GAP: Int = 6
    const val COMMAND_NAME_GAP: Int = 24
    const val COMMAND_SAVE_MIN_TITLE_GAP: Int = 28
    const val STATUS_H: Int = 18
    const val DOCK_SPLITTER_W: Int = 4
    /**
     * The navigator dock width runs from 73 to 220, and the default 180 lies inside that range.
     */
    const val NAVIGATOR_DOCK_MIN_W: Int = 73
    const val NAVIGATOR_DOCK_DEFAULT_W: Int = 180
    const val NAVIGATOR_DOCK_MAX_W: Int = 220
    const val WORKSPACE_SPLITTER_H: Int = 4
    /**
     * The two minimum heights plus the 4-pixel workspace splitter add up to 130 + 170 + 4 = 304.
     */
    const val MIN_VIEWPORT_H: Int = 130
    const val MIN_TIMELINE_H: Int = 170
    /**
     * The viewport's share of the split is bounded to 0.36 to 0.78, with the default 0.58 between
     * them.
     */
    const val MIN_VIEWPORT_SPLIT: Float = 0.36f
    const val MAX_VIEWPORT_SPLIT: Float = 0.78f
    const val DEFAULT_WORKSPACE_VIEWPORT_RATIO: Float = 0.58f
    const val INSPECTOR_POPUP_W: Int = 240
    /**
     * The inspector dock uses a minimum of 73, a preferred 110 and a maximum of 220, the same
     * bounds as the navigator dock.
     */
    const val INSPECTOR_DOCK_MIN_W: Int = 73
    const val INSPECTOR_DOCK_PREFERRED_W: Int = 110
    const val INSPECTOR_DOCK_MAX_W: Int = 220
    const val INSPECTOR_DOCK_GAP: Int = 7
    /**
     * These hold the same values as the top-level CONTROL_BUTTON_H, FIELD_H, DETAILS_ROW_H,
     * DETAILS_SUMMARY_ROW_H and DETAILS_LABEL_OFFSET in AnimationEditorUiStyle. They are separate
     * constants, so a change here does not reach those.
     */
    const val CONTROL_BUTTON_H: Int = 16
    const val FIELD_H: Int = 16
    const val DETAILS_ROW_H: Int = 36
    const val DETAILS_SUMMARY_ROW_H: Int = 12
    const val DETAILS_LABEL_OFFSET: Int = 11
    const val DETAILS_TYPED_LABEL_H: Int = 9
    const val DETAILS_TYPED_LABEL_GAP: Int = 3
    const val DETAILS_VEC3_AXIS_LABEL_H: Int = 9
    const val DETAILS_VEC3_AXIS_LABEL_GAP: Int = 2
    const val DETAILS_TYPED_BLOCK_GAP: Int = 8
    const val DETAILS_PAD_X: Int = 8
    const val DETAILS_FIELD_GAP: Int = 6
    const val DETAILS_SCROLL_W: Int = 6
    const val DETAILS_MIN_THIRD_FIELD_W: Int = 38
    const val DETAILS_MIN_HALF_FIELD_W: Int = 48
    const val TIMELINE_BOTTOM_H: Int = 8
    const val TIMELINE_TOOLBAR_H: Int = 14
    const val TIMELINE_BUTTON_H: Int = 12
    const val TIMELINE_SPLITTER_W: Int = 4
    const val TIMELINE_SECTION_BAND_H: Int = 9
    const val TIMELINE_TIME_RULER_H: Int = 14
    /**
     * This value is derived: a 9-pixel section band plus a 14-pixel time ruler gives 23, so
     * changing either one changes it.
     */
    const val TIMELINE_RULER_H: Int = TIMELINE_SECTION_BAND_H + TIMELINE_TIME_RULER_H
    const val TIMELINE_ROW_H: Int = 18
    const val TIMELINE_BUTTON_W: Int = 24
    const val TIMELINE_BUTTON_GAP: Int = 2
    const val TIMELINE_NODE_H: Int = 13
    const val MIN_NOTIFY_LABEL_W: Int = 30
    const val MAX_NOTIFY_NODE_W: Int = 96
    const val MAX_PERSISTENT_NOTIFY_LABEL_W: Int = 72
    const val TIMELINE_TIME_EPSILON: Float = 0.0001f
    const val TIMELINE_RANGE_HIT_PAD_Y: Int = 6
    /**
     * The outliner ratio defaults to 0.22, between 0.10 and 0.40. Its width limits are 72 to 240,
     * and MIN_TIMELINE_TRACK_W is 96.
     */
    const val DEFAULT_TIMELINE_OUTLINER_RATIO: Float = 0.22f
    const val MIN_TIMELINE_OUTLINER_W: Int = 72
    const val MAX_TIMELINE_OUTLINER_W: Int = 240
    const val MIN_TIMELINE_TRACK_W: Int = 96
    const val MIN_TIMELINE_OUTLINER_RATIO: Float = 0.10f
    const val MAX_TIMELINE_OUTLINER_RATIO: Float = 0.40f
    const val VIEWPORT_PADDING_X: Int = 8
    const val VIEWPORT_TOOLBAR_Y_OFFSET: Int = 5
    const val VIEWPORT_STAGE_Y_OFFSET: Int = 23
    const val VIEWPORT_STAGE_BOTTOM_RESERVE: Int = 8
    const val VIEWPORT_SCRUB_MIN_W: Int = 56
    const val VIEWPORT_SCRUB_MIN_H: Int = 26
    const val VIEWPORT_SCRUB_SIDE_INSET: Int = 24
    const val VIEWPORT_SCRUB_BOTTOM_INSET: Int = 11
    const val VIEWPORT_SCRUB_H: Int = 5
    const val VIEWPORT_SCRUB_HIT_PAD_Y: Int = 5
    const val NAV_CONNECTED_CONTENT_H: Int = 13
    const val NAV_SKELETON_ROW_TOP: Int = 48
    const val NAV_SKELETON_ROW_H: Int = 14
    const val NAV_ASSET_ROW_TOP: Int = 48
    const val NAV_ACTION_ROW_TOP: Int = 38
    const val NAV_ASSET_ROW_H: Int = 16
    const val NAV_NOTIFY_ROW_TOP: Int = 84
    const val NAV_NOTIFY_ROW_H: Int = 14
    const val NAV_NOTIFY_BOTTOM_INSET: Int = 26
    const val NAV_CURVE_ROW_TOP: Int = 40
    const val NAV_CURVE_ROW_H: Int = 13
    /**
     * Together the top and bottom curve graph bands take 22 + 14 = 36 pixels.
     */
    const val CURVE_GRAPH_TOP_H: Int = 22
    const val CURVE_GRAPH_BOTTOM_H: Int = 14
}
