/*
 * Walking and sprinting gaits, with relative speeds used for facing smoothing.
 */
package cn.velvatec.npc.ai.navigation.following

enum class NpcLocomotionGait(val normalizedSpeed: Float) {
    WALK(1.0f),
    SPRINT(1.5f);

    val sprinting: Boolean
        get() = this == SPRINT
}
