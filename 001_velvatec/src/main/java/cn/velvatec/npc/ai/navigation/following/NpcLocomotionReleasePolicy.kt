/*
 * Hold windows, in game ticks, during which a released NPC is still reported as recently moving.
 */
package cn.velvatec.npc.ai.navigation.following

object NpcLocomotionReleasePolicy {

    const val STOP_RELEASE_HOLD_TICKS: Long = 0L
    const val VANILLA_PATH_RELEASE_HOLD_TICKS: Long = 4L
    const val ROOT_MOTION_PATH_RELEASE_HOLD_TICKS: Long = 16L

    /**
     * Root-motion paths hold for 16 ticks, vanilla paths for 4.
     */
    fun pathReleaseHoldTicks(rootMotionPlanar: Boolean): Long {
        return if (rootMotionPlanar) ROOT_MOTION_PATH_RELEASE_HOLD_TICKS else VANILLA_PATH_RELEASE_HOLD_TICKS
    }
}
