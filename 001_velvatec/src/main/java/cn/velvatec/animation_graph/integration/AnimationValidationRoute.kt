/*
 * Names the serial or parallel validation route, each carrying a lowercase label.
 */
package cn.velvatec.animation_graph.integration

enum class AnimationValidationRoute(val label: String) {
    SERIAL("serial"),
    PARALLEL("parallel"),
}
