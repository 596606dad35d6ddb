/*
 * Four view-relative movement directions picked from a yaw angle.
 */
package cn.velvatec.animation_graph.input

enum class AlsMovementDirection {
    FORWARD,
    BACKWARD,
    LEFT,
    RIGHT,
}
