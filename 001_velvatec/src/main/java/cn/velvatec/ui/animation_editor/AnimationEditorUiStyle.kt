/*
 * Top-level constants used directly by the drawing code: row and hit sizes, text scales, a
 * double-click window, and ARGB colours for the window, panels, timeline, curves, notify markers,
 * action segments and toggles. The viewport host reads COLOR_PANEL, COLOR_BORDER and UI_TEXT_SCALE
 * from here. Two IntArray palettes hold colours chosen by position rather than by name.
 */
package cn.velvatec.ui.animation_editor

const val RAIL_BUTTON_H: Int = 18

const val RAIL_BUTTON_STEP: Int = 24

const val TAB_H: Int = 18

const val CURVE_KEY_HIT_RADIUS: Int = 5

const val CURVE_KEY_HIT_SECONDS: Float = 0.017f

const val CURVE_POINT_HIT_RADIUS: Int = 4

const val CURVE_POINT_MIN_SPACING: Int = 14

/**
 * FIELD_H, DETAILS_ROW_H, DETAILS_SUMMARY_ROW_H, DETAILS_LABEL_OFFSET and CONTROL_BUTTON_H repeat
 * values from AnimationEditorUiMetrics as independent constants.
 */
const val FIELD_H: Int = 16

const val DETAILS_ROW_H: Int = 36

const val DETAILS_SUMMARY_ROW_H: Int = 12

const val DETAILS_LABEL_OFFSET: Int = 11

const val TIMELINE_TEXT_SCALE: Float = 1.0f

/**
 * At scale 1, drawScaledString scales the pose by 1 and divides coordinates by 1, so text draws at
 * the font's own size.
 */
const val UI_TEXT_SCALE: Float = 1.0f

const val FIELD_TEXT_SCALE: Float = 1.0f

const val CONTROL_BUTTON_H: Int = 16

const val VIEWPORT_TOAST_H: Int = 13

const val VIEWPORT_TOAST_MAX_W: Int = 180

const val MAX_TIMELINE_NAME_ACTIONS: Int = 3

const val DOUBLE_CLICK_MS: Long = 350L

/**
 * Colours are ARGB with alpha in the top byte. A literal starting 0xFF exceeds Int.MAX_VALUE, so
 * Kotlin types it as Long, and toInt() keeps the same bits as a negative Int.
 */
const val COLOR_WINDOW: Int = 0xFF1E1E1E.toInt()
const val COLOR_PANEL: Int = 0xFF252526.toInt()
const val COLOR_ELEVATED: Int = 0xFF2D2D30.toInt()
const val COLOR_FIELD_BG: Int = 0xFF080808.toInt()
const val COLOR_BORDER: Int = 0xFF3A3A3D.toInt()
const val COLOR_TEXT: Int = 0xFFD7D7D7.toInt()
const val COLOR_MUTED: Int = 0xFFA8A8A8.toInt()
const val COLOR_DISABLED: Int = 0xFF6F6F6F.toInt()
const val COLOR_SELECTION: Int = 0xFF55585E.toInt()

/**
 * The top byte 0x66 is below 0x80, so this literal already fits in an Int and needs no toInt();
 * its alpha makes it translucent.
 */
const val COLOR_SEARCH_HIT: Int = 0x663D3320

const val COLOR_HOVER: Int = 0xFF343A40.toInt()
const val COLOR_PLAYHEAD: Int = 0xFFF0B35A.toInt()

const val COLOR_TIMELINE_CANVAS: Int = 0xFF101216.toInt()

const val COLOR_TIMELINE_OUTLINER: Int = 0xFF17191E.toInt()

const val COLOR_TIMELINE_RULER: Int = 0xFF0D0F12.toInt()

/**
 * The divider and grid colours are also translucent Int literals, with alpha 0x55, 0x33 and 0x22.
 */
const val COLOR_TIMELINE_ROW_DIVIDER: Int = 0x55343A44

const val COLOR_TIMELINE_GRID_MAJOR: Int = 0x333A424D

const val COLOR_TIMELINE_GRID_MINOR: Int = 0x22404752

const val COLOR_TIMELINE_EXTENT: Int = 0xFF4C7FB8.toInt()

const val COLOR_TIMELINE_END: Int = 0xFF78818D.toInt()

const val COLOR_CURVE_LANE_SURFACE: Int = 0xFF17191E.toInt()

const val COLOR_CURVE_GRAPH_SURFACE: Int = 0xFF101216.toInt()

const val COLOR_CURVE_GRAPH_BORDER: Int = 0xFF343A43.toInt()

const val COLOR_CURVE_GRID_MAJOR: Int = 0x443A424C

const val COLOR_CURVE_GRID_MINOR: Int = 0x26383F49

const val COLOR_CURVE_ZERO_LINE: Int = 0x66526F8F

/**
 * The alpha 0xCC is above 0x7F, so toInt() is still needed even though the colour is partly
 * translucent.
 */
const val COLOR_CURVE_SCALE_BADGE: Int = 0xCC17191E.toInt()

const val COLOR_CURVE_RANGE_TRACK: Int = 0xFF1D2026.toInt()

const val COLOR_CURVE_RANGE_VISIBLE: Int = 0xFF4B688B.toInt()

const val COLOR_CURVE_POINT: Int = 0xFFD8D8D8.toInt()

const val COLOR_NOTIFY: Int = 0xFF7AA2F7.toInt()
const val COLOR_NOTIFY_STATE: Int = 0xFF89B482.toInt()

const val COLOR_SYNC_MARKER: Int = 0xFFD9A65F.toInt()
const val COLOR_NOTIFY_SURFACE: Int = 0xFF252C38.toInt()
const val COLOR_NOTIFY_STATE_SURFACE: Int = 0xFF273229.toInt()

/**
 * The upper-case 0X prefix is the same hex literal form as 0x.
 */
const val COLOR_ACTION_SEGMENT_SURFACE: Int = 0XFFD7DBE1.toInt()
const val COLOR_ACTION_SEGMENT_SURFACE_ALT: Int = 0XFFC9CED6.toInt()
const val COLOR_ACTION_SEGMENT_KEYFRAME: Int = 0XFF9AA1AD.toInt()
const val COLOR_ACTION_SEGMENT_TEXT: Int = 0XFF202124.toInt()

const val COLOR_CLIP_SELECTED_SURFACE: Int = 0XFF303A46.toInt()
const val COLOR_CLIP_BORDER: Int = 0XFF555B65.toInt()
const val COLOR_ACTION_SELECTED_SURFACE: Int = 0XFFFFD54F.toInt()
const val COLOR_ACTION_SELECTED_BORDER: Int = 0XFFFFF08A.toInt()
const val COLOR_ACTION_SELECTED_TEXT: Int = 0XFF201B12.toInt()

const val COLOR_WARNING: Int = 0xFFC58A3A.toInt()

const val COLOR_ERROR: Int = 0xFFC65A5A.toInt()

const val COLOR_SELECTED_BORDER: Int = 0xFFC5C7CA.toInt()

const val COLOR_BUTTON_DISABLED: Int = 0xFF242426.toInt()

const val COLOR_TOGGLE_ACTIVE: Int = 0xFF4C8CC5.toInt()
const val COLOR_TOGGLE_ACTIVE_HOVER: Int = 0xFF5A9AD2.toInt()
const val COLOR_TOGGLE_ACTIVE_BORDER: Int = 0xFF8CC6F2.toInt()

/**
 * The first four entries equal COLOR_NOTIFY, COLOR_NOTIFY_STATE, COLOR_SYNC_MARKER and
 * COLOR_ERROR, but they are separate literals, so changing those constants leaves this array as it
 * is.
 */
val CURVE_COLORS: IntArray = intArrayOf(0xFF7AA2F7.toInt(), 0xFF89B482.toInt(), 0xFFD9A65F.toInt(), 0xFFC65A5A.toInt(), 0xFF9CDCFE.toInt())

/**
 * This palette has six entries: its first three match CURVE_COLORS, its fourth matches that
 * array's fifth, and its last equals COLOR_WARNING.
 */
val NOTIFY_CLASS_COLORS: IntArray = intArrayOf(0xFF7AA2F7.toInt(), 0xFF89B482.toInt(), 0xFFD9A65F.toInt(), 0xFF9CDCFE.toInt(), 0xFFB8A2F7.toInt(), 0xFFC58A3A.toInt())
