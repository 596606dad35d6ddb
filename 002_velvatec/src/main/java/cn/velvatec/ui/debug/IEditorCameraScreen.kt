/*
 * Camera state a screen supplies for the editor camera; active by default.
 */
package cn.velvatec.ui.debug

import net.minecraft.world.phys.Vec3

interface IEditorCameraScreen {
    val cameraDistance: Float
    val cameraYaw: Float
    val cameraPitch: Float
    val cameraTarget: Vec3
    val targetEntityId: Int

    fun isEditorCameraActive(): Boolean = true
}
