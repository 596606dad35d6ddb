package cn.velvatec.state_tree.authoring

import kotlinx.serialization.Serializable

/**
 * 画布视口状态。
 */
@Serializable
data class StateTreeEditorViewport(
    var offsetX: Double = 0.0,
    var offsetY: Double = 0.0,
    var zoom: Double = 1.0,
    var entryX: Double? = null,
    var entryY: Double? = null,
)
