package cn.velvatec.animation.camera.integration

import net.neoforged.fml.ModList

/** Reports whether the Real Camera mod, which then places the first-person camera itself. */
object CameraRealCameraBridge {
    const val MOD_ID = "realcamera"

    /**
     * The mod list is read once, on first access, and cached after that.
     */
    val isActive: Boolean by lazy { ModList.get().isLoaded(MOD_ID) }
}
