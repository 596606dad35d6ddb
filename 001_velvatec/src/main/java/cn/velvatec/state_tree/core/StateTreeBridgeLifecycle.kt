/*
 * Enum of the two lifecycle phases, STARTED and STOPPED.
 */
package cn.velvatec.state_tree.core

enum class StateTreeBridgeLifecycle {
    STARTED,
    STOPPED,
}
