package cn.velvatec.tools.blueprint.subgraph.transform

import cn.velvatec.state_tree.authoring.StateTreeBlueprintEventExtractor
import cn.velvatec.tools.blueprint.subgraph.core.BlueprintSubGraphOwnerType
import cn.velvatec.tools.blueprint.subgraph.validation.BlueprintSubGraphReferenceRules
import cn.velvatec.tools.storage.state_tree.StateTreeGeneratedBlueprintStore
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import net.minecraft.resources.ResourceLocation

/**
 * Turns selected nodes of a state tree blueprint into a sub graph: the nodes move into a new child
 * blueprint between a sub graph entry and exit, and one sub graph node takes their place in the
 * parent, carrying the exec links that entered and left the selection.
 *
 * Also keeps the sub graph nodes of a parent blueprint bound to their own child blueprints: each
 * sub graph of an owner (state or transition) lives at the generated ref of its sub graph id, so
 * pasted and duplicated nodes get copies of their own, moved nodes take their content along, and a
 * rename changes the node and the child together.
 */
object StateTreeMgmcSubGraphWrapper {
    /**
     * Pretty printing applies to every parent and child JSON this object returns.
     */
    private val gson = GsonBuilder().setPrettyPrinting().create()
    private const val EXEC = "exec"
    private const val SUBGRAPH_NODE = "dbe_npc:state_tree_subgraph"
    private const val ENTRY_NODE = "dbe_npc:on_state_tree_subgraph"
    private const val EXIT_NODE = "dbe_npc:state_tree_subgraph_exit"

    data class WrapResult(
        val ok: Boolean,
        val message: String,
        val parentJson: String = "",
        val subGraphRef: String = "",
        val subGraphJson: String = "",
    )

    /** A child blueprint to write at [ref]. */
    data class SubGraphBlueprintWrite(val ref: String, val json: String)

    /** A child blueprint that moves from [oldRef] to [newRef] with the content [json]. */
    data class SubGraphBlueprintRename(val oldRef: String, val newRef: String, val json: String)

    /**
     * The parent after a pass over its sub graph nodes, with the child blueprints to write or move.
     * When a source ref's content is missing nothing is changed and the refs are listed. Forked
     * nodes map to their new sub graph id and display name, by node id.
     */
    data class ParentForkResult(
        val changed: Boolean,
        val parentJson: String,
        val childWrites: List<SubGraphBlueprintWrite> = emptyList(),
        val childRenames: List<SubGraphBlueprintRename> = emptyList(),
        val missingSourceRefs: List<String> = emptyList(),
        val nodeSubGraphIds: Map<String, String> = emptyMap(),
        val nodeDisplayNames: Map<String, String> = emptyMap(),
    )

    data class BindingNormalizeResult(val changed: Boolean, val parentJson: String)

    data class RenameResult(
        val ok: Boolean,
        val message: String,
        val parentJson: String = "",
        val childJson: String = "",
        val oldRef: String = "",
        val newRef: String = "",
        val subGraphId: String = "",
        val displayName: String = "",
    )

    private data class Link(val fromNode: String, val fromSocket: String, val toNode: String, val toSocket: String)

    /**
     * Each type matches bare or after a namespace colon; see isSubGraphNodeType.
     */
    private val SUBGRAPH_NODE_TYPES = listOf("state_tree_subgraph", "state_tree_sub_graph", "state_tree_sub_state")
    /**
     * Read in list order, and the first non-blank value wins; writes go to every alias a node
     * already carries.
     */
    private val ID_INPUTS = listOf("sub_state_id", "subgraph_id", "sub_graph_id")
    private val REF_INPUTS = listOf("subgraph_ref", "sub_graph_ref", "state_tree_subgraph_ref")
    /**
     * Written when a node carries none of the aliases.
     */
    private const val ID_INPUT = "subgraph_id"
    private const val REF_INPUT = "subgraph_ref"
    private const val DISPLAY_NAME_INPUT = "display_name"

    @JvmStatic
    fun wrapSelection(
        parentJson: String,
        selectedIds: Set<String>,
        treeId: String,
        ownerKind: String,
        ownerId: String,
        ownerDisplayName: String,
    ): WrapResult {
        // Text that does not parse or is not a JSON object ends in a failure result with no
        // output.
        val root = runCatching { JsonParser.parseString(parentJson) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
            ?: return WrapResult(false, "无法读取当前蓝图")
        val execution = root.getAsJsonArray("execution") ?: JsonArray()
        val ui = root.getAsJsonObject("ui") ?: JsonObject()
        val uiNodes = ui.getAsJsonArray("nodes") ?: JsonArray()
        val links = (ui.getAsJsonArray("connections") ?: JsonArray()).map { it.asJsonObject }.map {
            Link(it.str("fromNode"), it.str("fromSocket"), it.str("toNode"), it.str("toSocket"))
        }
        val executionIds = execution.map { it.asJsonObject.str("id") }
        // Ids are trimmed and must name execution nodes. If any id is dropped the sizes differ and
        // the wrap is refused, so one unknown or editor-only id fails the whole selection.
        val selected = selectedIds.map(String::trim).filter { it in executionIds }.toSet()
        if (selected.isEmpty() || selected.size != selectedIds.size) return WrapResult(false, "请选择要放入子图的节点")
        val incoming = links.filter { it.toNode in selected && it.fromNode !in selected }
        val outgoing = links.filter { it.fromNode in selected && it.toNode !in selected }
        // Only exec links may cross the selection boundary, judged by the target socket; any other
        // crossing link refuses the wrap.
        if ((incoming + outgoing).any { it.toSocket != EXEC }) return WrapResult(false, "所选节点的数据连线不能跨出子图")
        val entryTargets = incoming.map { it.toNode }.distinct()
        // Several links may enter, but all must reach one node, which becomes the entry target.
        if (entryTargets.size > 1) return WrapResult(false, "子图只能有一个执行入口")
        // With no incoming link, the entry is the first selected node in execution order that no
        // selected node feeds by exec. Failing that, it is the first selected node.
        val entryTarget = entryTargets.singleOrNull()
            ?: executionIds.filter { it in selected }.let { ids ->
                ids.firstOrNull { id -> links.none { it.toNode == id && it.fromNode in selected && it.toSocket == EXEC } } ?: ids.first()
            }

        val tree = ResourceLocation.tryParse(treeId.trim())
        val existingIds = StateTreeBlueprintEventExtractor.extractSubGraphIds(parentJson).toSet()
        // The first free name among "subgraph", "subgraph_2", "subgraph_3", and so on, checked
        // against the parent's existing sub graph ids.
        val subGraphId = generateSequence(1) { it + 1 }.map { if (it == 1) "subgraph" else "subgraph_$it" }.first { it !in existingIds }
        if (tree == null || !BlueprintSubGraphReferenceRules.hasSafeOwnerAndId(ownerId, subGraphId)) {
            return WrapResult(false, "无法确定当前子图归属状态")
        }
        // The ref uses the lower-cased kind, with blank meaning "state"; the child's metadata
        // stores the upper-cased kind.
        val ownerType = BlueprintSubGraphOwnerType(ownerKind.trim().lowercase().ifBlank { "state" })
        val ref = StateTreeGeneratedBlueprintStore.generatedSubGraphRef(tree, ownerType, ownerId.trim(), subGraphId).toString()

        // Every id handed out is added here, so the call, entry and exit ids never collide; a
        // taken "subgraph_call" yields "subgraph_call_2".
        val usedIds = (executionIds + selected).toMutableSet()
        fun freshId(base: String): String = generateSequence(1) { it + 1 }.map { if (it == 1) base else "${base}_$it" }
            .first { it !in usedIds }.also { usedIds += it }
        val callId = freshId("subgraph_call")
        val entryId = freshId("subgraph_entry")
        val exitId = freshId("subgraph_exit")

        val selectedUi = uiNodes.map { it.asJsonObject }.filter { it.str("id") in selected }
        // A selection without editor nodes is laid out around the origin. The fallback also keeps
        // min, max and average off empty lists.
        val xs = selectedUi.map { it.num("x") }.ifEmpty { listOf(0.0) }
        val ys = selectedUi.map { it.num("y") }.ifEmpty { listOf(0.0) }
        // The display name starts out equal to the new id.
        val callInputs = linkedMapOf("subgraph_id" to subGraphId, "subgraph_ref" to ref, "display_name" to subGraphId)

        // Parent: the selection goes, the call node takes its links.
        val parentExecution = JsonArray()
        // Parent nodes that linked into the selection now link to the call node's exec socket.
        execution.map { it.asJsonObject }.filter { it.str("id") !in selected }.forEach { node ->
            parentExecution.add(node.deepCopy().also { copy -> retargetAll(copy) { id -> if (id in selected) callId else null } })
        }
        parentExecution.add(JsonObject().apply {
            addProperty("id", callId)
            addProperty("type", SUBGRAPH_NODE)
            add("inputs", JsonObject().apply {
                callInputs.forEach { (key, value) -> add(key, JsonObject().apply { addProperty("type", "value"); addProperty("value", value) }) }
            })
            add("outputs", JsonObject().apply {
                // The call node's single exec output fans out to every target a selected node used
                // to reach.
                add(EXEC, JsonArray().apply { outgoing.forEach { add(endpoint(it.toNode, it.toSocket)) } })
            })
        })
        val parentUiNodes = JsonArray()
        uiNodes.map { it.asJsonObject }.filter { it.str("id") !in selected }.forEach { parentUiNodes.add(it.deepCopy()) }
        parentUiNodes.add(uiNode(callId, SUBGRAPH_NODE, xs.average(), ys.average(), callInputs))
        // Collapsing the selection into one node can make links equal, and distinct keeps one of
        // each. Two selected nodes that both fed node A leave a single call-to-A link.
        val parentLinks = links.filter { it.fromNode !in selected && it.toNode !in selected } +
            incoming.map { it.copy(toNode = callId, toSocket = EXEC) }.distinct() +
            outgoing.map { it.copy(fromNode = callId, fromSocket = EXEC) }.distinct()
        val parent = root.deepCopy().apply {
            add("execution", parentExecution)
            add("ui", ui.deepCopy().apply { add("nodes", parentUiNodes); add("connections", connections(parentLinks)) })
        }

        // Child: the selection between an entry and an exit.
        val childExecution = JsonArray()
        childExecution.add(JsonObject().apply {
            addProperty("id", entryId)
            addProperty("type", ENTRY_NODE)
            // The entry feeds its target on the exec socket only.
            add("outputs", JsonObject().apply { add(EXEC, JsonArray().apply { add(endpoint(entryTarget, EXEC)) }) })
        })
        // Inside the child, links to outside nodes go to the exit and links from outside come from
        // the entry; links within the selection are untouched.
        execution.map { it.asJsonObject }.filter { it.str("id") in selected }.forEach { node ->
            childExecution.add(node.deepCopy().also { copy ->
                retarget(copy, outputs = { id -> if (id in selected) null else exitId }, inputs = { id -> if (id in selected) null else entryId })
            })
        }
        childExecution.add(JsonObject().apply {
            addProperty("id", exitId)
            addProperty("type", EXIT_NODE)
            add("inputs", JsonObject())
            add("outputs", JsonObject().apply { add(EXEC, JsonArray()) })
        })
        val childUiNodes = JsonArray()
        // The entry sits 280 units left of the leftmost selected node and the exit 280 right of
        // the rightmost, both on the top row. For xs 100..400 that gives -180 and 680.
        childUiNodes.add(uiNode(entryId, ENTRY_NODE, xs.min() - 280.0, ys.min(), emptyMap()))
        selectedUi.forEach { childUiNodes.add(it.deepCopy()) }
        childUiNodes.add(uiNode(exitId, EXIT_NODE, xs.max() + 280.0, ys.min(), emptyMap()))
        val childLinks = listOf(Link(entryId, EXEC, entryTarget, EXEC)) +
            links.filter { it.fromNode in selected && it.toNode in selected } +
            outgoing.map { it.copy(toNode = exitId, toSocket = EXEC) }.distinct()
        val child = JsonObject().apply {
            // The format version follows the parent, or 5 when it has none; the child starts at
            // _version 0.
            add("format_version", root.get("format_version") ?: JsonPrimitive(5))
            addProperty("_version", 0)
            add("metadata", JsonObject().apply {
                addProperty("title", subGraphId)
                addProperty("state_tree_ref", ref)
                addProperty("state_tree_subgraph_owner_kind", ownerKind.trim().uppercase().ifBlank { "STATE" })
                addProperty("state_tree_subgraph_owner", ownerId.trim())
                addProperty("state_tree_subgraph_id", subGraphId)
            })
            add("execution", childExecution)
            add("ui", JsonObject().apply { add("nodes", childUiNodes); add("connections", connections(childLinks)) })
        }
        return WrapResult(
            ok = true,
            message = "已在「${ownerDisplayName.ifBlank { ownerId }}」中创建子图 $subGraphId",
            parentJson = gson.toJson(parent),
            subGraphRef = ref,
            subGraphJson = gson.toJson(child),
        )
    }

    /**
     * The generated ref of a sub graph of the owner, or "" when the tree id does not parse or the
     * owner id or sub graph id is not a safe id.
     */
    @JvmStatic
    fun generatedSubGraphRef(treeId: String, ownerKind: String, ownerId: String, subGraphId: String): String {
        // A blank or unparseable tree id gives "".
        val tree = treeId.trim().takeIf(String::isNotBlank)?.let(ResourceLocation::tryParse) ?: return ""
        if (!BlueprintSubGraphReferenceRules.hasSafeOwnerAndId(ownerId, subGraphId)) return ""
        return StateTreeGeneratedBlueprintStore.generatedSubGraphRef(tree, ownerType(ownerKind), ownerId.trim(), subGraphId.trim()).toString()
    }

    /**
     * Gives each sub graph node pasted into the parent (a node id not in [prePasteNodeIds]) a sub
     * graph of its own: a fresh id, and a copy of the child it was copied from.
     */
    @JvmStatic
    fun forkCopiedSubGraphNodes(
        parentJson: String,
        prePasteNodeIds: Set<String>,
        treeId: String,
        ownerKind: String,
        ownerId: String,
        childJsonByRef: Map<String, String>,
    ): ParentForkResult {
        val root = parseObject(parentJson) ?: return ParentForkResult(false, parentJson)
        val nodes = subGraphNodes(root)
        // Pasted means absent before the paste and carrying a sub graph id.
        val pasted = nodes.filter { it.nodeId !in prePasteNodeIds && it.subGraphId().isNotBlank() }
        // A pasted node copies the child named by its stored ref, or by its own generated ref when
        // it stores none.
        return forkNodes(root, parentJson, nodes, pasted, treeId, ownerKind, ownerId, childJsonByRef) { node, ownRef ->
            node.ref().ifBlank { ownRef }
        }
    }

    /**
     * Moves child content to where the parent's sub graph nodes now point: a node whose stored ref
     * is not the generated ref of its sub graph id takes the stored child along, as a rename when
     * the old ref is this owner's and no other node uses it, else as a copy. Nodes whose generated
     * ref already has content are left to [normalizeSubGraphBindings].
     */
    @JvmStatic
    fun synchronizeParentSubGraphNodes(
        parentJson: String,
        treeId: String,
        ownerKind: String,
        ownerId: String,
        childJsonByRef: Map<String, String>,
    ): ParentForkResult {
        val root = parseObject(parentJson) ?: return ParentForkResult(false, parentJson)
        val nodes = subGraphNodes(root)
        val writes = mutableListOf<SubGraphBlueprintWrite>()
        val renames = mutableListOf<SubGraphBlueprintRename>()
        val missing = mutableListOf<String>()
        val filled = mutableSetOf<String>()
        nodes.forEach { node ->
            val subGraphId = node.subGraphId()
            val storedRef = node.ref()
            // Nodes missing an id or a stored ref are left alone.
            if (subGraphId.isBlank() || storedRef.isBlank()) return@forEach
            val expectedRef = generatedSubGraphRef(treeId, ownerKind, ownerId, subGraphId)
            if (expectedRef.isBlank() || storedRef == expectedRef) return@forEach
            // The target already has content, stored or written earlier in this pass. Nothing is
            // carried, so the first node moving to a ref wins.
            if (expectedRef in childJsonByRef || expectedRef in filled) return@forEach
            val ownRef = isOwnersRef(storedRef, treeId, ownerKind, ownerId)
            val source = childJsonByRef[storedRef]
            if (source == null) {
                // A ref of this owner without content was never built: there is nothing to carry.
                if (!ownRef) missing += storedRef
                return@forEach
            }
            val child = retargetChild(source, expectedRef, ownerKind, ownerId, subGraphId, node.displayName().ifBlank { subGraphId })
            if (child == null) {
                missing += storedRef
                return@forEach
            }
            // Another node still uses the old ref if it stores that ref or its own id generates
            // it.
            val stillUsed = nodes.any { other ->
                other !== node && (other.ref() == storedRef || generatedSubGraphRef(treeId, ownerKind, ownerId, other.subGraphId()) == storedRef)
            }
            // Each old ref is renamed at most once; later nodes leaving the same ref get copies.
            if (ownRef && !stillUsed && renames.none { it.oldRef == storedRef }) {
                renames += SubGraphBlueprintRename(storedRef, expectedRef, child)
            } else {
                writes += SubGraphBlueprintWrite(expectedRef, child)
            }
            filled += expectedRef
            node.write(REF_INPUTS, REF_INPUT, expectedRef)
        }
        // Any missing source voids the pass: the original parent text comes back unchanged, with
        // the refs listed.
        if (missing.isNotEmpty()) return ParentForkResult(false, parentJson, missingSourceRefs = missing.distinct())
        if (writes.isEmpty() && renames.isEmpty()) return ParentForkResult(false, parentJson)
        return ParentForkResult(true, gson.toJson(root), writes, renames)
    }

    /**
     * Points every sub graph node's ref at the generated ref of its sub graph id, the ref the
     * runtime resolves it to; a ref already naming this owner and id is kept.
     */
    @JvmStatic
    fun normalizeSubGraphBindings(parentJson: String, treeId: String, ownerKind: String, ownerId: String): BindingNormalizeResult {
        val root = parseObject(parentJson) ?: return BindingNormalizeResult(false, parentJson)
        var changed = false
        subGraphNodes(root).forEach { node ->
            val subGraphId = node.subGraphId()
            if (subGraphId.isBlank()) return@forEach
            val expectedRef = generatedSubGraphRef(treeId, ownerKind, ownerId, subGraphId)
            // Only the ref is rewritten; child content is neither read nor written here.
            if (expectedRef.isBlank() || refMatches(node.ref(), treeId, ownerKind, ownerId, subGraphId)) return@forEach
            node.write(REF_INPUTS, REF_INPUT, expectedRef)
            changed = true
        }
        return if (changed) BindingNormalizeResult(true, gson.toJson(root)) else BindingNormalizeResult(false, parentJson)
    }

    /**
     * Gives every sub graph node after the first that names the same sub graph a sub graph of its
     * own: a fresh id and a copy of the shared child.
     */
    @JvmStatic
    fun forkDuplicateSubGraphNodes(
        parentJson: String,
        treeId: String,
        ownerKind: String,
        ownerId: String,
        childJsonByRef: Map<String, String>,
    ): ParentForkResult {
        val root = parseObject(parentJson) ?: return ParentForkResult(false, parentJson)
        val nodes = subGraphNodes(root)
        // Nodes are grouped by generated ref. The first of each group in execution order keeps its
        // id and the rest fork; ids that yield no ref are ignored.
        val duplicates = nodes.filter { it.subGraphId().isNotBlank() }
            .groupBy { generatedSubGraphRef(treeId, ownerKind, ownerId, it.subGraphId()) }
            .filterKeys(String::isNotBlank)
            .values.flatMap { it.drop(1) }
        // Forked duplicates copy the child at the shared generated ref.
        return forkNodes(root, parentJson, nodes, duplicates, treeId, ownerKind, ownerId, childJsonByRef) { _, ownRef -> ownRef }
    }

    /**
     * Renames a sub graph: its node in the parent (the node [parentSubGraphNodeId], else the nodes
     * bound to the old id or ref) and the child's metadata move to the new id, ref and display
     * name together.
     */
    @JvmStatic
    fun renameSubGraph(
        parentJson: String,
        childJson: String,
        treeId: String,
        ownerKind: String,
        ownerId: String,
        oldSubGraphId: String,
        oldRef: String,
        newSubGraphId: String,
        newDisplayName: String,
        parentSubGraphNodeId: String,
    ): RenameResult {
        val newId = newSubGraphId.trim()
        val newRef = generatedSubGraphRef(treeId, ownerKind, ownerId, newId)
        // Checked first: an id the rules reject yields no ref, and nothing is touched.
        if (newRef.isBlank()) return RenameResult(false, "子图 ID 只能使用小写字母、数字、下划线或横线")
        val root = parseObject(parentJson) ?: return RenameResult(false, "无法读取父图")
        val oldId = oldSubGraphId.trim()
        // With no old ref given, the old id's generated ref stands in. It is empty when the old id
        // is not safe, which leaves only id matches.
        val previousRef = oldRef.trim().ifBlank { generatedSubGraphRef(treeId, ownerKind, ownerId, oldId) }
        val nodes = subGraphNodes(root)
        // The named node wins; only when it is absent are nodes matched by old id or old ref.
        val targets = nodes.filter { it.nodeId == parentSubGraphNodeId.trim() }.ifEmpty {
            nodes.filter { it.subGraphId() == oldId || (previousRef.isNotBlank() && it.ref() == previousRef) }
        }
        if (targets.isEmpty()) return RenameResult(false, "父图中找不到该子图节点")
        val targetIds = targets.map { it.nodeId }.toSet()
        // Only other nodes count, so keeping the id while changing the display name is allowed.
        if (nodes.any { it.nodeId !in targetIds && it.subGraphId() == newId }) return RenameResult(false, "子图 ID 已存在，请换一个 ID")
        val displayName = newDisplayName.trim().ifBlank { newId }
        // The child is rebuilt before any node is rebound, so a child that does not read leaves
        // the parent unchanged.
        val child = retargetChild(childJson, newRef, ownerKind, ownerId, newId, displayName)
            ?: return RenameResult(false, "无法读取子图")
        targets.forEach { node -> node.bind(newId, newRef, displayName) }
        return RenameResult(
            ok = true,
            message = "已更新子图「$displayName」",
            parentJson = gson.toJson(root),
            childJson = child,
            oldRef = previousRef,
            newRef = newRef,
            subGraphId = newId,
            displayName = displayName,
        )
    }

    /**
     * Rebinds [forked] nodes to fresh sub graph ids (the old id with the first free "_N" suffix,
     * free in the parent and in stored content) and copies the child read from [sourceRef] to each
     * new ref. A missing source of this owner was never built, so the node is only rebound; a
     * missing source elsewhere, or one that does not read, aborts the whole fork.
     */
    private fun forkNodes(
        root: JsonObject,
        parentJson: String,
        nodes: List<SubGraphNode>,
        forked: List<SubGraphNode>,
        treeId: String,
        ownerKind: String,
        ownerId: String,
        childJsonByRef: Map<String, String>,
        sourceRef: (SubGraphNode, String) -> String,
    ): ParentForkResult {
        if (forked.isEmpty()) return ParentForkResult(false, parentJson)
        val forkedIds = forked.map { it.nodeId }.toSet()
        // Ids of the nodes that stay put are reserved from the start; forked nodes reserve theirs
        // as they are assigned.
        val takenIds = nodes.filter { it.nodeId !in forkedIds }.map { it.subGraphId() }.toMutableSet()
        val writes = mutableListOf<SubGraphBlueprintWrite>()
        val missing = mutableListOf<String>()
        val nodeSubGraphIds = linkedMapOf<String, String>()
        val nodeDisplayNames = linkedMapOf<String, String>()
        fun taken(id: String): Boolean {
            if (id in takenIds) return true
            val ref = generatedSubGraphRef(treeId, ownerKind, ownerId, id)
            // An id whose generated ref already has content, passed in or stored, also counts as
            // taken, so no existing child is overwritten.
            return ref in childJsonByRef || StateTreeStorageService.readGenerated(ref) != null
        }
        forked.forEach { node ->
            val oldId = node.subGraphId()
            val ownRef = generatedSubGraphRef(treeId, ownerKind, ownerId, oldId)
            // An unsafe id gives no ref, and such a node is skipped rather than forked.
            if (ownRef.isBlank()) return@forEach
            val source = sourceRef(node, ownRef)
            val sourceJson = childJsonByRef[source]
            if (sourceJson == null && !isOwnersRef(source, treeId, ownerKind, ownerId)) {
                missing += source
                return@forEach
            }
            // The old id is tried first and stays when free; otherwise "subgraph" becomes
            // "subgraph_2", then "subgraph_3".
            val newId = generateSequence(1) { it + 1 }.map { if (it == 1) oldId else "${oldId}_$it" }.first { !taken(it) }
            val newRef = generatedSubGraphRef(treeId, ownerKind, ownerId, newId)
            // A custom display name is kept. A blank one, or one equal to the old id, follows the
            // new id.
            val displayName = node.displayName().takeUnless { it.isBlank() || it == oldId } ?: newId
            if (sourceJson != null) {
                val child = retargetChild(sourceJson, newRef, ownerKind, ownerId, newId, displayName)
                if (child == null) {
                    missing += source
                    return@forEach
                }
                writes += SubGraphBlueprintWrite(newRef, child)
            }
            node.bind(newId, newRef, displayName)
            // Reserved so the next forked node picks a later suffix.
            takenIds += newId
            nodeSubGraphIds[node.nodeId] = newId
            nodeDisplayNames[node.nodeId] = displayName
        }
        // Any missing or unreadable source aborts the whole fork and returns the parent text
        // unchanged.
        if (missing.isNotEmpty()) return ParentForkResult(false, parentJson, missingSourceRefs = missing.distinct())
        if (nodeSubGraphIds.isEmpty()) return ParentForkResult(false, parentJson)
        return ParentForkResult(
            changed = true,
            parentJson = gson.toJson(root),
            childWrites = writes,
            nodeSubGraphIds = nodeSubGraphIds,
            nodeDisplayNames = nodeDisplayNames,
        )
    }

    /** One sub graph node of a parent blueprint: its execution entry and its editor entry, by node id. */
    private class SubGraphNode(val nodeId: String, val execution: JsonObject?, val ui: JsonObject?) {
        /**
         * Reads names in list order, the execution node before the editor node, then the "inputs"
         * value, the "inputValues" entry, and finally a plain property.
         */
        fun subGraphId(): String = read(ID_INPUTS)

        fun ref(): String = read(REF_INPUTS)

        fun displayName(): String = read(listOf(DISPLAY_NAME_INPUT))

        fun bind(subGraphId: String, ref: String, displayName: String) {
            write(ID_INPUTS, ID_INPUT, subGraphId)
            write(REF_INPUTS, REF_INPUT, ref)
            write(listOf(DISPLAY_NAME_INPUT), DISPLAY_NAME_INPUT, displayName)
        }

        /** The first non-blank value among [names], read as the extractor reads node inputs. */
        private fun read(names: List<String>): String = names.firstNotNullOfOrNull { name ->
            listOfNotNull(execution, ui).firstNotNullOfOrNull { node ->
                node.obj("inputs")?.obj(name)?.let { input -> input.str("value").takeIf(String::isNotBlank) }
                    ?: node.obj("inputValues")?.str(name)?.takeIf(String::isNotBlank)
                    ?: node.str(name).takeIf(String::isNotBlank)
            }
        }.orEmpty()

        /** Sets the value under each of [names] the node carries, or under [canonical] when it carries none. */
        fun write(names: List<String>, canonical: String, value: String) {
            // Every alias the node already carries is written, so any reader sees the same value.
            val carried = names.filter { name ->
                listOfNotNull(execution, ui).any { it.obj("inputs")?.has(name) == true || it.obj("inputValues")?.has(name) == true }
            }.ifEmpty { listOf(canonical) }
            carried.forEach { name ->
                execution?.let { node ->
                    val inputs = node.obj("inputs") ?: JsonObject().also { node.add("inputs", it) }
                    // A linked input keeps its link.
                    if (inputs.obj(name)?.str("type") != "link") {
                        inputs.add(name, JsonObject().apply { addProperty("type", "value"); addProperty("value", value) })
                    }
                }
                ui?.let { node ->
                    val inputValues = node.obj("inputValues") ?: JsonObject().also { node.add("inputValues", it) }
                    // The editor value is written even when the execution input is linked.
                    inputValues.addProperty(name, value)
                }
            }
        }
    }

    /** The sub graph nodes of a parent, in execution order, each joined with its editor node. */
    private fun subGraphNodes(root: JsonObject): List<SubGraphNode> {
        // A node counts by its "type" or its "defId". Nodes with a blank id are dropped, and for a
        // repeated id the last one wins.
        fun byId(nodes: JsonArray?): Map<String, JsonObject> = (nodes ?: JsonArray())
            .filter(JsonElement::isJsonObject).map { it.asJsonObject }
            .filter { node -> listOf(node.str("type"), node.str("defId")).any(::isSubGraphNodeType) }
            .associateBy { it.str("id") }
            .filterKeys(String::isNotBlank)
        val execution = byId(root.get("execution")?.takeIf(JsonElement::isJsonArray)?.asJsonArray)
        val ui = byId(root.obj("ui")?.get("nodes")?.takeIf(JsonElement::isJsonArray)?.asJsonArray)
        // Execution ids come first, in their order, then ids found only among editor nodes; either
        // side may be null.
        return (execution.keys + ui.keys).map { id -> SubGraphNode(id, execution[id], ui[id]) }
    }

    /**
     * "state_tree_subgraph" and "ns:state_tree_subgraph" match; "xstate_tree_subgraph" does not.
     */
    private fun isSubGraphNodeType(type: String): Boolean = SUBGRAPH_NODE_TYPES.any { type == it || type.endsWith(":$it") }

    private fun ownerType(ownerKind: String) = BlueprintSubGraphOwnerType(ownerKind.trim().lowercase().ifBlank { "state" })

    /**
     * Null when the tree id or the ref does not parse, or the ref is not a generated sub graph ref
     * of the tree.
     */
    private fun reference(ref: String, treeId: String) =
        ResourceLocation.tryParse(treeId.trim())?.let { tree ->
            ref.trim().takeIf(String::isNotBlank)?.let(ResourceLocation::tryParse)
                ?.let { StateTreeGeneratedBlueprintStore.generatedSubGraphReferenceFromRef(it, tree) }
        }

    /** Whether [ref] is a generated sub graph ref of this tree and owner. */
    private fun isOwnersRef(ref: String, treeId: String, ownerKind: String, ownerId: String): Boolean {
        val owner = reference(ref, treeId)?.owner ?: return false
        // The kind is compared lower-cased with blank as "state", and the owner id after trimming.
        return owner.ownerType.id == ownerType(ownerKind).id && owner.ownerId == ownerId.trim()
    }

    /** Whether [ref] names the sub graph [subGraphId] of this tree and owner, by the reference rules. */
    private fun refMatches(ref: String, treeId: String, ownerKind: String, ownerId: String, subGraphId: String): Boolean =
        BlueprintSubGraphReferenceRules.matchesOwnerAndId(reference(ref, treeId), ownerType(ownerKind), ownerId, subGraphId)

    /** The child blueprint moved to a new ref: its metadata names the new ref, owner, id and title. */
    private fun retargetChild(childJson: String, ref: String, ownerKind: String, ownerId: String, subGraphId: String, title: String): String? {
        // Content that does not parse gives null. A missing metadata object is created, and
        // everything else is copied unchanged.
        val child = parseObject(childJson) ?: return null
        val metadata = child.obj("metadata") ?: JsonObject().also { child.add("metadata", it) }
        metadata.addProperty("title", title)
        metadata.addProperty("state_tree_ref", ref)
        metadata.addProperty("state_tree_subgraph_owner_kind", ownerKind.trim().uppercase().ifBlank { "STATE" })
        metadata.addProperty("state_tree_subgraph_owner", ownerId.trim())
        metadata.addProperty("state_tree_subgraph_id", subGraphId)
        return gson.toJson(child)
    }

    private fun parseObject(json: String): JsonObject? =
        runCatching { JsonParser.parseString(json) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonObject.obj(key: String): JsonObject? = get(key)?.takeIf(JsonElement::isJsonObject)?.asJsonObject

    /**
     * Points the exec links of an execution node elsewhere: output targets through [outputs], input
     * links through [inputs]; a null from either leaves the link as it is.
     */
    private fun retarget(node: JsonObject, inputs: (String) -> String?, outputs: (String) -> String?) {
        node.getAsJsonObject("outputs")?.entrySet()?.forEach { (_, targets) ->
            if (targets.isJsonArray) targets.asJsonArray.forEach { target ->
                val link = target.asJsonObject
                // A retargeted output link also moves to the exec socket.
                outputs(link.str("nodeId"))?.let { link.addProperty("nodeId", it); link.addProperty("socket", EXEC) }
            }
        }
        // Only inputs of type "link" are retargeted; value inputs stay as they are.
        node.getAsJsonObject("inputs")?.entrySet()?.forEach { (_, input) ->
            val link = input.takeIf { it.isJsonObject }?.asJsonObject?.takeIf { it.str("type") == "link" } ?: return@forEach
            inputs(link.str("nodeId"))?.let { link.addProperty("nodeId", it); link.addProperty("socket", EXEC) }
        }
    }

    private fun retargetAll(node: JsonObject, target: (String) -> String?) = retarget(node, target, target)

    private fun endpoint(nodeId: String, socket: String) = JsonObject().apply {
        addProperty("nodeId", nodeId)
        addProperty("socket", socket)
    }

    private fun uiNode(id: String, defId: String, x: Double, y: Double, inputValues: Map<String, String>) = JsonObject().apply {
        addProperty("id", id)
        addProperty("defId", defId)
        addProperty("x", x)
        addProperty("y", y)
        add("inputValues", JsonObject().apply { inputValues.forEach { (key, value) -> addProperty(key, value) } })
    }

    private fun connections(links: List<Link>) = JsonArray().apply {
        links.forEach { link ->
            add(JsonObject().apply {
                addProperty("fromNode", link.fromNode)
                addProperty("fromSocket", link.fromSocket)
                addProperty("toNode", link.toNode)
                addProperty("toSocket", link.toSocket)
            })
        }
    }

    /**
     * The value is trimmed; a missing or non-primitive value gives "".
     */
    private fun JsonObject.str(key: String): String = get(key)?.takeIf(JsonElement::isJsonPrimitive)?.asString?.trim().orEmpty()

    /**
     * A missing or non-primitive value gives 0.0.
     */
    private fun JsonObject.num(key: String): Double = get(key)?.takeIf(JsonElement::isJsonPrimitive)?.asDouble ?: 0.0
}
