/*
 * Shared constants for splitter width, highlight color and editor screen scale.
 */
@file:JvmName("SparkEditorKt")

package cn.velvatec.tools.editor

internal const val SPLITTER_HIGHLIGHT_COLOR = 0xFF8CC6F2.toInt()

internal const val DEFAULT_SCREEN_SCALE = 2

internal const val UNSET_SCREEN_SCALE = -1

const val SPARK_SPLITTER_WIDTH = 4
