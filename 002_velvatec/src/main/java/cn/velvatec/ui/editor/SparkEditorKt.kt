@file:JvmName("SparkEditorKt")

package cn.velvatec.ui.editor

/**
 * This is a packed ARGB int, so the sign comes from the alpha byte.
 */
internal const val SPLITTER_HIGHLIGHT_COLOR = -0x73390e

/** Splitter width used by Spark editor panes. */
const val SPARK_SPLITTER_WIDTH: Int = 4

/** Stored screen scale meaning no scale was chosen. */
internal const val UNSET_SCREEN_SCALE = -1

/**
 * Used when no screen scale was stored.
 */
internal const val DEFAULT_SCREEN_SCALE = 2
