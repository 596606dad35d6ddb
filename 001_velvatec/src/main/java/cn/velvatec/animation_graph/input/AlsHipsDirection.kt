/*
 * Six hip facings: straight forward or back, or a side leaning forward or back.
 */
package cn.velvatec.animation_graph.input

enum class AlsHipsDirection {
    FORWARD,
    BACKWARD,
    LEFT_FORWARD,
    LEFT_BACKWARD,
    RIGHT_FORWARD,
    RIGHT_BACKWARD,
}
