/*
 * Editor node kinds; StateTreeElementRules grants a blueprint only to STATE.
 */
package cn.velvatec.state_tree.authoring

import kotlinx.serialization.Serializable

/**
 * 编辑态节点语义。
 */
@Serializable
enum class StateTreeNodeKind {
    STATE,
    COMPOSITE,
    CONDUIT,
    PARALLEL,
    FINAL,
}
