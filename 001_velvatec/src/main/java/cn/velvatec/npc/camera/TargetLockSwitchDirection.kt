/*
 * Side a target switch turns toward from the current lock.
 */
package cn.velvatec.npc.camera

enum class TargetLockSwitchDirection {
    LEFT,
    RIGHT
}
