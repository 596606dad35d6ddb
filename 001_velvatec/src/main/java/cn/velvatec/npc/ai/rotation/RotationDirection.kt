package cn.velvatec.npc.ai.rotation

/**
 * The way a yaw turns toward its target: clockwise is a positive yaw delta, counterclockwise a
 * negative one; NONE when there is nothing to turn.
 */
enum class RotationDirection {
    CLOCKWISE,
    COUNTERCLOCKWISE,
    NONE,
}
