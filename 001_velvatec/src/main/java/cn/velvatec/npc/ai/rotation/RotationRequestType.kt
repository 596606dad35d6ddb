/*
 * Tells one-shot rotation requests apart from continuous ones.
 */
package cn.velvatec.npc.ai.rotation

enum class RotationRequestType {
    ONE_SHOT,
    CONTINUOUS,
}
