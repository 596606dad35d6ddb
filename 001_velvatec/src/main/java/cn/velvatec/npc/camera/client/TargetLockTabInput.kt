package cn.velvatec.npc.camera.client

import cn.velvatec.npc.camera.TargetLockSwitchDirection
import org.lwjgl.glfw.GLFW

/**
 * Maps a Tab key press to a lock-switch direction: Shift+Tab gives LEFT and plain Tab gives RIGHT.
 * Any other key, or a release or repeat action, gives null.
 */
internal fun targetLockTabDirection(key: Int, action: Int, modifiers: Int): TargetLockSwitchDirection? {
    if (key != GLFW.GLFW_KEY_TAB || action != GLFW.GLFW_PRESS) {
        return null
    }
    return if ((modifiers and GLFW.GLFW_MOD_SHIFT) != 0) {
        TargetLockSwitchDirection.LEFT
    } else {
        TargetLockSwitchDirection.RIGHT
    }
}
