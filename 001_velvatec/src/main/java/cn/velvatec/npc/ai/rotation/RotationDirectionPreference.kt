package cn.velvatec.npc.ai.rotation

/**
 * The turn a request asks for: AUTO takes the shortest way, the others force their way round.
 */
enum class RotationDirectionPreference {
    AUTO,
    CLOCKWISE,
    COUNTERCLOCKWISE,
}
