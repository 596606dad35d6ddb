package cn.velvatec.animation.camera

/**
 * Looping policy of a camera track.
 */
enum class CameraTrackLoopMode {
    /**
     * Only the names are shown here; their playback behaviour is set where the mode is read.
     */
    ONCE,
    HOLD,
    LOOP,
}
