/*
 * Warning kinds; its single constant flags a leaf with no completion transition.
 */
package cn.velvatec.state_tree.model

enum class WarningCode {
    LEAF_NO_COMPLETION_TRANSITION
}
