/*
 * Identifies a camera track by model index, animation name and camera uuid.
 */
package cn.velvatec.animation.camera

import cn.velvatec.model.ModelIndex

data class CameraTrackKey(
    val modelIndex: ModelIndex,
    val animationName: String,
    val cameraUuid: String = "",
)
