package cn.velvatec.animation.camera.integration

import net.neoforged.fml.ModList

/** Reports whether the First-person Model mod, which then draws the player's own body in first person. */
object CameraFirstPersonModelBridge {
    const val MOD_ID = "firstperson"

    /**
     * The mod list is read once, on first access, and cached after that.
     */
    val isActive: Boolean by lazy { ModList.get().isLoaded(MOD_ID) }
}
