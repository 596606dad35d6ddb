/*
 * Pairs a list of camera tracks with diagnostic message strings.
 */
package cn.velvatec.animation.camera

internal data class CameraBlockbenchParseResult(
    val tracks: List<CameraBlockbenchTrack>,
    val diagnostics: List<String>,
)
