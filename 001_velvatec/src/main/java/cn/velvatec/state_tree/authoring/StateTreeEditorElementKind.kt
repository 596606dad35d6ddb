/*
 * Tells the template factory whether a blueprint belongs to a state or a transition.
 */
package cn.velvatec.state_tree.authoring

enum class StateTreeEditorElementKind {
    STATE,
    TRANSITION
}
