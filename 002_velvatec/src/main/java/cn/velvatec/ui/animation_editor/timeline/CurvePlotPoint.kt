/*
 * Pairs a curve sample with its x and y screen position.
 */
package cn.velvatec.ui.animation_editor
import cn.velvatec.ui.animation_editor.AnimationEditorCurveSample

data class CurvePlotPoint(
    val sample: AnimationEditorCurveSample,
    val x: Int,
    val y: Int,
)
