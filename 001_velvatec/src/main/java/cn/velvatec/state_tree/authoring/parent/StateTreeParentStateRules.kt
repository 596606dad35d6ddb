/*
 * Keeps the parent-state hierarchy of a mutable authoring document consistent. Membership lives in
 * each node's parentId, the tree entry in initialStateId and each composite's entry in
 * initialChildId. Creating, moving and deleting nodes change those fields first and then call
 * repairParentState or repairDocument, which restore the rules: a composite holds no blueprint and
 * points its entry at a direct, preferably non-final child, and non-composites hold no
 * initialChildId. When states move, their parent is chosen by geometry through containingParent,
 * using rectangles widened to a minimum size and skipping candidates that would form a cycle.
 */
package cn.velvatec.state_tree.authoring.parent

import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeNodeKind

/**
 * 父状态层级的规则：父状态成员、父状态入口、父状态选择以及删除父状态时的层级修复。
 */
object StateTreeParentStateRules {
    /**
     * A candidate parent is accepted once its overlap covers at least this share of the state's
     * area; a 140x56 state overlapping by 63x56 gives 3528/7840 = 0.45, which qualifies because
     * the test is >=.
     */
    private const val PARENT_ATTACH_OVERLAP_RATIO = 0.45
    /**
     * rectOf raises width and height to these floors, so a state stored with width 0 still
     * measures 140 wide and its area is never zero when coverage divides by it.
     */
    private const val MIN_STATE_WIDTH = 140.0
    private const val MIN_STATE_HEIGHT = 56.0

    /**
     * changed reports whether the stored entry differed before the write; ok is false only when a
     * final state is rejected.
     */
    data class EntryResult(val changed: Boolean, val message: String, val ok: Boolean)

    /** 判断节点是否具备父状态能力。 */
    fun isParentState(node: StateTreeEditorNode): Boolean =
        node.kind == StateTreeNodeKind.COMPOSITE

    /** 查询指定父状态的直接子状态。 */
    fun childStates(document: StateTreeAuthoringDocument, parentId: String): List<StateTreeEditorNode> =
        document.nodes.filter { it.parentId == parentId }

    /** 收集父状态的全部递归后代，并通过 visited 防止异常层级形成循环。 */
    fun descendantIds(document: StateTreeAuthoringDocument, parentId: String): Set<String> {
        // A linked set keeps descendants in discovery order; parents already expanded are tracked
        // in a separate set.
        val result = linkedSetOf<String>()
        collectDescendantIds(document, parentId, result, linkedSetOf())
        return result
    }

    /** 把父状态选择扩展为“父状态 + 递归子状态”。 */
    fun selectionIds(document: StateTreeAuthoringDocument, node: StateTreeEditorNode): Set<String> =
        if (isParentState(node)) setOf(node.id) + descendantIds(document, node.id) else setOf(node.id)

    /** 判断状态是否同时是状态树入口。 */
    fun isStateTreeEntry(document: StateTreeAuthoringDocument, node: StateTreeEditorNode): Boolean =
        document.initialStateId == node.id

    /** 判断状态是否同时是父状态内部入口。 */
    fun isParentEntry(document: StateTreeAuthoringDocument, node: StateTreeEditorNode): Boolean =
        parentOf(document, node)?.initialChildId == node.id

    /** 判断状态是否处于状态树入口或父状态入口中的任一层级。 */
    fun isAnyEntry(document: StateTreeAuthoringDocument, node: StateTreeEditorNode): Boolean =
        isStateTreeEntry(document, node) || isParentEntry(document, node)

    /** 根据状态所在层级给出检视器入口按钮文案。 */
    fun entryButtonLabel(document: StateTreeAuthoringDocument, node: StateTreeEditorNode): String =
        if (parentOf(document, node) != null) "父状态入口" else "状态树入口"

    /** 为状态设置所在层级的入口：顶层写 initialStateId，父状态内写 initialChildId。 */
    fun setEntry(document: StateTreeAuthoringDocument, node: StateTreeEditorNode): EntryResult {
        // The check runs before any write, so a rejected final state leaves the document
        // untouched.
        if (node.kind == StateTreeNodeKind.FINAL) {
            return EntryResult(false, "终止状态不能作为入口", false)
        }
        // parentOf ignores a parentId that points to a missing or non-composite node, so such a
        // node gets the top-level entry written instead.
        val parent = parentOf(document, node)
        if (parent != null) {
            // changed is taken before the assignment, so setting the same entry again reports
            // false.
            val changed = parent.initialChildId != node.id
            parent.initialChildId = node.id
            return EntryResult(changed, "已设为父状态入口 ${node.id}", true)
        }
        val changed = document.initialStateId != node.id
        document.initialStateId = node.id
        return EntryResult(changed, "已设为状态树入口 ${node.id}", true)
    }

    /** 从多选中筛出可作为父状态直接子状态的顶层普通状态。 */
    fun creatableChildrenFromSelection(
        document: StateTreeAuthoringDocument,
        selectedIds: Set<String>,
    ): List<StateTreeEditorNode> =
        selectedIds.mapNotNull(document::node)
            .filter { it.kind == StateTreeNodeKind.STATE && it.parentId.isNullOrBlank() }

    /** 用多选顶层状态创建父状态，并把首个选中子状态设为默认入口。 */
    fun createParentState(
        document: StateTreeAuthoringDocument,
        childIds: Collection<String>,
        x: Double,
        y: Double,
        width: Double,
        height: Double,
    ): StateTreeEditorNode? {
        // Uses the same filter as creatableChildrenFromSelection, removes duplicates and keeps the
        // caller's order, so the first eligible id becomes the entry.
        val children = childIds.mapNotNull(document::node)
            .filter { it.kind == StateTreeNodeKind.STATE && it.parentId.isNullOrBlank() }
            .distinctBy { it.id }
        // With fewer than two eligible states, nothing is added or changed.
        if (children.size < 2) return null
        val parent = StateTreeEditorNode(
            id = document.nextStateId("parent"),
            title = "父状态",
            kind = StateTreeNodeKind.COMPOSITE,
            x = x,
            y = y,
            width = width,
            height = height,
            initialChildId = children.first().id,
        )
        document.nodes.add(parent)
        children.forEach { it.parentId = parent.id }
        // 被收入父状态的子状态原本是状态树入口时，入口改为新父状态。
        if (children.any { it.id == document.initialStateId }) document.initialStateId = parent.id
        // The entry is already valid here, so the repair mainly clears the new parent's blueprint.
        repairParentState(document, parent)
        return parent
    }

    /** 修复单个父状态的 Blueprint 残留和内部入口。 */
    fun repairParentState(document: StateTreeAuthoringDocument, parent: StateTreeEditorNode) {
        // A non-composite only loses its initialChildId; its blueprint is left as it is.
        if (!isParentState(parent)) {
            parent.initialChildId = null
            return
        }
        // 父状态不保留 Blueprint。
        parent.blueprint = null
        val children = childStates(document, parent.id)
        val childIds = children.mapTo(linkedSetOf()) { it.id }
        // A stale or null entry is replaced by the first non-final child in document order, or by
        // null if there is none; for children [final F, A, B] the choice is A.
        if (parent.initialChildId?.let { it in childIds } != true) {
            parent.initialChildId = children.firstOrNull { it.kind != StateTreeNodeKind.FINAL }?.id
        }
    }

    /** 遍历并修复文档内所有父状态，同时清理非父状态上的无效结构字段。 */
    fun repairDocument(document: StateTreeAuthoringDocument) {
        // Nodes are repaired one at a time in list order; each repair reads only that parent's
        // direct children.
        document.nodes.forEach { node ->
            if (isParentState(node)) repairParentState(document, node) else node.initialChildId = null
        }
    }

    /** 发生移动提交后重新推导普通状态归属，并兜底修复旧父状态和新父状态。 */
    fun repairMovedStateMembership(document: StateTreeAuthoringDocument, nodeIds: Collection<String>): Boolean {
        // Only a parentId change or a redirected tree entry sets changed; repairs of parent states
        // alone do not.
        var changed = false
        nodeIds.mapNotNull(document::node)
            .filter { it.kind == StateTreeNodeKind.STATE }
            .forEach { node ->
                val oldParentId = node.parentId?.takeIf { it.isNotBlank() }
                val oldParent = oldParentId?.let(document::node)
                // Only COMPOSITE nodes pass containingParent, so this branch is what keeps members
                // of a PARALLEL parent attached.
                val newParentId = if (oldParent?.kind == cn.velvatec.state_tree.authoring.StateTreeNodeKind.PARALLEL) {
                    // 并行区域的成员保持原归属，不按视觉位置重新推导。
                    oldParentId
                } else {
                    // Null when no candidate qualifies, which makes the state top-level.
                    containingParent(document, node)?.id
                }
                if (oldParentId != newParentId) {
                    node.parentId = newParentId
                    changed = true
                }
                // Both the old and new parents are repaired even when membership did not change,
                // so their entries stay valid.
                repairParentById(document, oldParentId)
                repairParentById(document, newParentId)
                // A tree entry that moves inside a parent hands the tree entry over to that
                // parent.
                if (document.initialStateId == node.id && newParentId != null) {
                    document.initialStateId = newParentId
                    changed = true
                }
            }
        // The full-document pass runs only if some field was rewritten.
        if (changed) repairDocument(document)
        return changed
    }

    /** 删除选择集合，并递归删除被删除父状态的全部后代、相关连线与入口引用。 */
    fun removeNodes(document: StateTreeAuthoringDocument, nodeIds: Collection<String>): Set<String> {
        // The requested ids are added even if they are absent from the document, and the children
        // of every listed node are expanded, whatever its kind.
        val removed = linkedSetOf<String>()
        nodeIds.forEach { id ->
            removed += id
            removed += descendantIds(document, id)
        }
        document.nodes.removeIf { it.id in removed }
        // Transitions are dropped if either end was removed.
        document.transitions.removeIf { it.sourceId in removed || it.targetId in removed }
        // Surviving children of removed parents become top-level, and entries that pointed at
        // removed nodes are cleared so that repairDocument can choose them again.
        document.nodes.forEach { node ->
            if (node.parentId in removed) node.parentId = null
            if (node.initialChildId in removed) node.initialChildId = null
        }
        // The replacement is the first remaining top-level non-final node in document order.
        if (document.initialStateId in removed) {
            // With no non-final top-level node left, the tree entry becomes an empty string.
            document.initialStateId = document.nodes.firstOrNull {
                it.kind != StateTreeNodeKind.FINAL && it.parentId.isNullOrBlank()
            }?.id.orEmpty()
        }
        // Runs after parentId and initialChildId are cleared, so composites that lost their entry
        // child get a new one.
        repairDocument(document)
        return removed
    }

    private fun collectDescendantIds(
        document: StateTreeAuthoringDocument,
        parentId: String,
        result: MutableSet<String>,
        visitedParents: MutableSet<String>,
    ) {
        // The visited set and the result.add check stop the recursion on a parentId loop.
        if (!visitedParents.add(parentId)) return
        childStates(document, parentId).forEach { child ->
            if (result.add(child.id)) collectDescendantIds(document, child.id, result, visitedParents)
        }
    }

    /** 解析节点所在的父状态；parentId 为空、找不到或指向的节点不是父状态时返回 null。 */
    private fun parentOf(document: StateTreeAuthoringDocument, node: StateTreeEditorNode): StateTreeEditorNode? {
        val parentId = node.parentId?.takeIf { it.isNotBlank() } ?: return null
        return document.node(parentId)?.takeIf(::isParentState)
    }

    /** 按 id 查找并修复父状态；id 为空或找不到节点时不做处理。 */
    private fun repairParentById(document: StateTreeAuthoringDocument, parentId: String?) {
        val current = parentId?.takeIf { it.isNotBlank() }?.let(document::node) ?: return
        repairParentState(document, current)
    }

    /**
     * 按几何包含关系推导普通状态所属的父状态。
     *
     * 普通状态的中心点落在父状态框内，或重叠面积占普通状态面积的比例达到阈值时，该父状态成为候选。
     * 命中多个候选时，取重叠比例最大者，其次取面积更小者，最后按 id 排序。
     */
    private fun containingParent(
        document: StateTreeAuthoringDocument,
        node: StateTreeEditorNode,
    ): StateTreeEditorNode? {
        // nodeRect.area() is at least 140*56 because of the clamps, so the division below is
        // always defined.
        val nodeRect = rectOf(node)
        return document.nodes
            .asSequence()
            .filter(::isParentState)
            .filter { it.id != node.id }
            .filterNot { wouldCreateCycle(document, childId = node.id, parentId = it.id) }
            .mapNotNull { parent ->
                val parentRect = rectOf(parent)
                // Overlap cannot exceed the state's own area, so coverage stays within 0..1.
                val coverage = nodeRect.overlapArea(parentRect) / nodeRect.area()
                val shouldAttach = parentRect.contains(nodeRect.centerX(), nodeRect.centerY()) ||
                    coverage >= PARENT_ATTACH_OVERLAP_RATIO
                // When a state lies fully inside a parent of area 100000 nested in one of area
                // 40000, both reach coverage 1.0, and the smaller, inner one wins on area.
                if (shouldAttach) ParentCandidate(parent, coverage, parentRect.area()) else null
            }
            .sortedWith(compareByDescending<ParentCandidate> { it.overlapRatio }
                .thenBy { it.parentArea }
                .thenBy { it.parent.id })
            .firstOrNull()
            ?.parent
    }

    private data class ParentCandidate(
        val parent: StateTreeEditorNode,
        val overlapRatio: Double,
        val parentArea: Double,
    )

    private fun wouldCreateCycle(document: StateTreeAuthoringDocument, childId: String, parentId: String): Boolean {
        /**
         * Climbs parentId links from the candidate and returns true if the chain reaches childId.
         */
        var current: StateTreeEditorNode? = document.node(parentId)
        while (current != null) {
            if (current.id == childId) return true
            current = current.parentId?.takeIf { it.isNotBlank() }?.let(document::node)
        }
        return false
    }

    /**
     * Edges are inclusive, so a center lying exactly on a border counts as contained.
     */
    private data class NodeRect(val x: Double, val y: Double, val width: Double, val height: Double) {
        fun centerX(): Double = x + width / 2.0
        fun centerY(): Double = y + height / 2.0
        fun area(): Double = width * height
        fun contains(targetX: Double, targetY: Double): Boolean =
            targetX in x..(x + width) && targetY in y..(y + height)
        /**
         * Disjoint rectangles give a negative span that is clamped to 0, so their overlap is 0 and
         * not a negative area.
         */
        fun overlapArea(other: NodeRect): Double {
            val left = maxOf(x, other.x)
            val right = minOf(x + width, other.x + other.width)
            val top = maxOf(y, other.y)
            val bottom = minOf(y + height, other.y + other.height)
            return (right - left).coerceAtLeast(0.0) * (bottom - top).coerceAtLeast(0.0)
        }
    }

    /**
     * Only width and height are raised to the minimums; x and y are kept, so the rectangle grows
     * to the right and down.
     */
    private fun rectOf(node: StateTreeEditorNode): NodeRect = NodeRect(
        x = node.x,
        y = node.y,
        width = node.width.coerceAtLeast(MIN_STATE_WIDTH),
        height = node.height.coerceAtLeast(MIN_STATE_HEIGHT),
    )
}
