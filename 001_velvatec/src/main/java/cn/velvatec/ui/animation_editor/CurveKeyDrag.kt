package cn.velvatec.ui.animation_editor

/**
 * A curve key being dragged. time follows the key as the document moves it; the value range is
 * the one captured when the drag started.
 */
data class CurveKeyDrag(
    val curveName: String,
    var time: Float,
    val valueRange: CurveValueRange,
)
