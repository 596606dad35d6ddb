package cn.velvatec.animation.camera.shake

/** The game's one camera shaker. */
object CameraShakeRuntime {
    @JvmField
    val CAMERA_SHAKE: CameraShaker = CameraShaker()

    /** Client start: begins with no shake running. */
    @JvmStatic
    fun register() {
        // Any shakes still held are dropped, so registering always starts from none.
        CAMERA_SHAKE.clear()
    }
}
