/*
 * Decides whether an editor element may open a blueprint, and supplies the text shown when it may
 * not. A state qualifies only if its node exists and has kind STATE. A transition qualifies
 * whenever the document finds it. The refusal message is chosen from the node's kind, or from the
 * element being missing.
 */
package cn.velvatec.state_tree.authoring

/**
 * 状态树编辑元素的统一规则入口。
 */
object StateTreeElementRules {
    fun supportsBlueprint(
        document: StateTreeAuthoringDocument,
        elementKind: StateTreeEditorElementKind,
        elementId: String,
    ): Boolean = when (elementKind) {
        StateTreeEditorElementKind.STATE -> {
            // A missing node yields null, and null == true is false, so an unknown state id is
            // rejected.
            document.node(elementId)?.let(::nodeSupportsBlueprint) == true
        }

        StateTreeEditorElementKind.TRANSITION -> document.transition(elementId) != null
    }

    fun nodeSupportsBlueprint(node: StateTreeEditorNode): Boolean = node.kind == StateTreeNodeKind.STATE

    fun unsupportedBlueprintMessage(
        document: StateTreeAuthoringDocument,
        elementKind: StateTreeEditorElementKind,
        elementId: String,
    ): String = when (elementKind) {
        StateTreeEditorElementKind.STATE -> {
            when (document.node(elementId)?.kind) {
                StateTreeNodeKind.COMPOSITE -> "父状态只组织子状态，没有独立蓝图。"
                StateTreeNodeKind.CONDUIT -> "中转节点只负责路由转换，没有独立蓝图。"
                StateTreeNodeKind.PARALLEL -> "并行状态暂不支持独立蓝图编辑，已有内容会原样保留。"
                StateTreeNodeKind.FINAL -> "终止节点没有独立蓝图。"
                StateTreeNodeKind.STATE -> "当前状态无法打开蓝图。"
                null -> "状态不存在，无法打开蓝图。"
            }
        }

        StateTreeEditorElementKind.TRANSITION -> "连线不存在，无法打开蓝图。"
    }
}
