package cn.velvatec.tools.blueprint.animation_graph

import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import net.minecraft.resources.ResourceLocation

// This file shows part of the class NpcAnimationGraphAuthoringService. This part collects, checks,
// strips and rewrites the graph references and sync markers held in a JSON tree.
// Used here, declared in other parts:
//   private fun JsonObject.getAsStringOrNull(key: String): String?
//   private fun JsonObject.getAsJsonObjectOrNull(key: String): JsonObject?
//   private fun JsonObject.getAsJsonArrayOrNull(key: String): JsonArray?
//   private class PendingGraphRename
object NpcAnimationGraphAuthoringService {
    private val graphReferenceKeys: Set<String>

    private fun collectPendingGraphRenames(root: JsonObject, ownerGraphId: ResourceLocation): List<PendingGraphRename> {
        val owner = AnimationGraphFileStore.ownerGraphId(ownerGraphId)
        // The linked set drops duplicate renames found at several depths and keeps them in
        // first-seen order, which assumes PendingGraphRename defines equality.
        val results = linkedSetOf<PendingGraphRename>()

        fun visit(element: JsonElement?) {
            when {
                element == null || element.isJsonNull -> Unit
                element.isJsonObject -> {
                    val objectValue = element.asJsonObject
                    val oldGraphId = objectValue.getAsStringOrNull("_renamed_from_graph")
                    if (oldGraphId != null) {
                        val oldId = ResourceLocation.tryParse(oldGraphId)
                        // For the singular marker, the owner itself is the rename target.
                        if (oldId != null && acceptsPendingGraphRenameForOwner(owner, oldId, owner)) {
                            results.add(
                                PendingGraphRename(
                                    ownerGraphId = owner,
                                    oldGraphId = oldId,
                                    newGraphId = owner,
                                )
                            )
                        }
                    }
                    val renamedGraphs = objectValue.getAsJsonObjectOrNull("_renamed_from_graphs")
                    renamedGraphs?.entrySet()?.forEach { entry ->
                        val oldId = ResourceLocation.tryParse(entry.key) ?: return@forEach
                        // entry.value.asString throws if the value is an object or an array; only
                        // a string that fails to parse is skipped quietly.
                        val newId = ResourceLocation.tryParse(entry.value.asString) ?: return@forEach
                        if (acceptsPendingGraphRenameForOwner(owner, oldId, newId)) {
                            results.add(
                                PendingGraphRename(
                                    ownerGraphId = owner,
                                    oldGraphId = oldId,
                                    newGraphId = newId,
                                )
                            )
                        }
                    }
                    // The walk recurses into every value, marker objects included, so the whole
                    // tree is searched.
                    objectValue.entrySet().forEach { entry -> visit(entry.value) }
                }
                element.isJsonArray -> element.asJsonArray.forEach(::visit)
            }
        }

        visit(root)
        return results.toList()
    }

    internal fun acceptsPendingGraphRenameForOwner(
        ownerGraphId: ResourceLocation,
        oldGraphId: ResourceLocation,
        newGraphId: ResourceLocation,
    ): Boolean {
        val owner = AnimationGraphFileStore.ownerGraphId(ownerGraphId)
        // A rename is only accepted when its target is an internal graph under the same owner. An
        // old id that is already internal to this owner is accepted without further checks; any
        // other old id has to pass the detached-graph path test.
        if (!AnimationGraphFileStore.isInternalGraphId(newGraphId)) {
            return false
        }
        if (AnimationGraphFileStore.ownerGraphId(newGraphId) != owner) {
            return false
        }
        if (
            AnimationGraphFileStore.isInternalGraphId(oldGraphId) &&
            AnimationGraphFileStore.ownerGraphId(oldGraphId) == owner
        ) {
            return true
        }
        return isDetachedStateGraphForNewOwner(owner, oldGraphId, newGraphId)
    }

    private fun isDetachedStateGraphForNewOwner(
        ownerGraphId: ResourceLocation,
        oldGraphId: ResourceLocation,
        newGraphId: ResourceLocation,
    ): Boolean {
        if (oldGraphId.namespace != ownerGraphId.namespace) {
            return false
        }
        val ownerSegments = graphPathSegmentsForRename(ownerGraphId)
        val newSegments = graphPathSegmentsForRename(newGraphId)
        val oldSegments = graphPathSegmentsForRename(oldGraphId)
        // A detached old id needs at least two path segments. For example, with owner a:npc and
        // new id a:npc/states/idle, the old id a:states/idle passes because its segments [states,
        // idle] equal what is left of the new path after the owner's [npc].
        if (oldSegments.size < 2) {
            return false
        }
        // The new id has to be strictly deeper than the owner. An id equal to the owner leaves no
        // suffix, so it cannot describe a detached graph.
        if (newSegments.size <= ownerSegments.size) {
            return false
        }
        if (newSegments.take(ownerSegments.size) != ownerSegments) {
            return false
        }
        return oldSegments == newSegments.drop(ownerSegments.size)
    }

    /**
     * Empty and blank segments are dropped, so "a//b/" and "a/b" give the same segments and
     * compare as equal.
     */
    private fun graphPathSegmentsForRename(graphId: ResourceLocation): List<String> =
        graphId.path
            .split('/')
            .map(String::trim)
            .filter(String::isNotBlank)

    private fun collectPendingGraphCopies(root: JsonObject, ownerGraphId: ResourceLocation): Map<ResourceLocation, ResourceLocation> {
        val owner = AnimationGraphFileStore.ownerGraphId(ownerGraphId)
        val results = linkedMapOf<ResourceLocation, ResourceLocation>()

        fun visit(element: JsonElement?) {
            when {
                element == null || element.isJsonNull -> Unit
                element.isJsonObject -> {
                    val objectValue = element.asJsonObject
                    val sourceGraphId = objectValue.getAsStringOrNull("_copied_from_graph")
                    if (sourceGraphId != null) {
                        val sourceId = ResourceLocation.tryParse(sourceGraphId)
                        if (sourceId != null && isPendingGraphCopyForOwner(owner, owner, sourceId)) {
                            // This map is keyed by target, so a later marker for the same target
                            // overwrites an earlier one during the depth-first walk.
                            results[owner] = sourceId
                        }
                    }
                    val copiedGraphs = objectValue.getAsJsonObjectOrNull("_copied_from_graphs")
                    copiedGraphs?.entrySet()?.forEach { entry ->
                        val targetGraphId = ResourceLocation.tryParse(entry.key) ?: return@forEach
                        // entry.value.asString throws if the value is not a primitive. Keys that
                        // fail to parse are skipped.
                        val copiedSource = ResourceLocation.tryParse(entry.value.asString) ?: return@forEach
                        if (isPendingGraphCopyForOwner(owner, targetGraphId, copiedSource)) {
                            results[targetGraphId] = copiedSource
                        }
                    }
                    objectValue.entrySet().forEach { entry -> visit(entry.value) }
                }

                element.isJsonArray -> element.asJsonArray.forEach(::visit)
            }
        }

        visit(root)
        return results
    }

    private fun collectPendingGraphDeletes(root: JsonObject, ownerGraphId: ResourceLocation): Set<ResourceLocation> {
        val owner = AnimationGraphFileStore.ownerGraphId(ownerGraphId)
        val results = linkedSetOf<ResourceLocation>()

        fun visit(element: JsonElement?) {
            when {
                element == null || element.isJsonNull -> Unit
                element.isJsonObject -> {
                    val objectValue = element.asJsonObject
                    val deletedRefs = objectValue.getAsJsonArrayOrNull("_deleted_graph_refs")
                    deletedRefs?.forEach { ref ->
                        val deletedId = graphReferenceString(ref)?.let { ResourceLocation.tryParse(it) } ?: return@forEach
                        if (isPendingGraphDeleteForOwner(owner, deletedId)) {
                            results.add(deletedId)
                        }
                    }
                    objectValue.entrySet().forEach { entry -> visit(entry.value) }
                }

                element.isJsonArray -> element.asJsonArray.forEach(::visit)
            }
        }

        visit(root)
        return results
    }

    private fun stripTransientGraphSyncMarkers(element: JsonElement?) {
        when {
            element == null || element.isJsonNull -> return
            element.isJsonObject -> {
                val objectValue = element.asJsonObject
                // Only sync markers are removed here. The "_renamed_from_graph" markers stay in
                // place, so the renames can still be collected from the same tree.
                objectValue.remove("_previous_pose_graph")
                objectValue.remove("_deleted_graph_refs")
                objectValue.remove("_copied_from_graph")
                objectValue.remove("_copied_from_graphs")
                // The children are snapshotted after the removals, so the loop never descends into
                // markers that were just deleted.
                objectValue.entrySet().map { it.value }.forEach(::stripTransientGraphSyncMarkers)
            }

            element.isJsonArray -> element.asJsonArray.forEach(::stripTransientGraphSyncMarkers)
        }
    }

    private fun collectGraphReferences(element: JsonElement?, references: MutableSet<ResourceLocation>) {
        when {
            element == null || element.isJsonNull -> return
            element.isJsonObject -> {
                element.asJsonObject.entrySet().forEach { entry ->
                    val key = entry.key
                    val value = entry.value
                    // A reference key is recorded, and its value is still descended into, so
                    // nested structures under reference keys are scanned as well.
                    if (key in graphReferenceKeys) {
                        graphReferenceString(value)?.let { text ->
                            ResourceLocation.tryParse(text)?.let(references::add)
                        }
                    }
                    collectGraphReferences(value, references)
                }
            }

            element.isJsonArray -> element.asJsonArray.forEach { child ->
                collectGraphReferences(child, references)
            }
        }
    }

    private fun collectGraphSyncMarkerReferences(element: JsonElement?, references: MutableSet<ResourceLocation>) {
        when {
            element == null || element.isJsonNull -> return
            element.isJsonObject -> {
                val objectValue = element.asJsonObject
                objectValue.getAsStringOrNull("_previous_pose_graph")?.let { text ->
                    ResourceLocation.tryParse(text)?.let(references::add)
                }
                objectValue.getAsStringOrNull("_copied_from_graph")?.let { text ->
                    ResourceLocation.tryParse(text)?.let(references::add)
                }
                objectValue.getAsJsonArrayOrNull("_deleted_graph_refs")?.forEach { ref ->
                    graphReferenceString(ref)?.let { text ->
                        ResourceLocation.tryParse(text)?.let(references::add)
                    }
                }
                objectValue.getAsJsonObjectOrNull("_copied_from_graphs")?.entrySet()?.forEach { entry ->
                    ResourceLocation.tryParse(entry.key)?.let(references::add)
                    graphReferenceString(entry.value)?.let { text ->
                        ResourceLocation.tryParse(text)?.let(references::add)
                    }
                }
                objectValue.entrySet().forEach { entry ->
                    collectGraphSyncMarkerReferences(entry.value, references)
                }
            }

            element.isJsonArray -> element.asJsonArray.forEach { child ->
                collectGraphSyncMarkerReferences(child, references)
            }
        }
    }

    private fun rewriteGraphReferencesInPlace(
        element: JsonElement?,
        graphIdRemap: Map<ResourceLocation, ResourceLocation>,
    ) {
        when {
            // An empty remap returns at once, which skips the whole walk.
            element == null || element.isJsonNull || graphIdRemap.isEmpty() -> return
            element.isJsonObject -> {
                val objectValue = element.asJsonObject
                // The key/value pairs are copied into a list first because objectValue.add
                // replaces entries while the loop runs, and changing the entry set during a live
                // iteration would be unsafe.
                objectValue.entrySet().map { entry -> entry.key to entry.value }.forEach { (key, value) ->
                    if (key in graphReferenceKeys) {
                        val rewritten = rewriteGraphReferenceElement(value, graphIdRemap)
                        if (rewritten != null) {
                            objectValue.add(key, rewritten)
                        }
                    }
                    // Refresh the current value instead of reusing the pre-rewrite snapshot.
                    rewriteGraphReferencesInPlace(objectValue.get(key), graphIdRemap)
                }
            }

            element.isJsonArray -> element.asJsonArray.forEach { child ->
                rewriteGraphReferencesInPlace(child, graphIdRemap)
            }
        }
    }

    private fun rewriteGraphSyncMarkersInPlace(
        element: JsonElement?,
        graphIdRemap: Map<ResourceLocation, ResourceLocation>,
    ) {
        when {
            element == null || element.isJsonNull || graphIdRemap.isEmpty() -> return
            element.isJsonObject -> {
                val objectValue = element.asJsonObject
                val previousValue = objectValue.get("_previous_pose_graph")
                val rewrittenPrevious = rewriteGraphReferenceElement(previousValue, graphIdRemap)
                if (rewrittenPrevious != null) {
                    objectValue.add("_previous_pose_graph", rewrittenPrevious)
                }
                val copiedFromGraph = rewriteGraphReferenceElement(objectValue.get("_copied_from_graph"), graphIdRemap)
                if (copiedFromGraph != null) {
                    objectValue.add("_copied_from_graph", copiedFromGraph)
                }
                objectValue.getAsJsonArrayOrNull("_deleted_graph_refs")?.let { array ->
                    val rewrittenArray = JsonArray()
                    array.forEach { ref ->
                        rewrittenArray.add(
                            rewriteGraphReferenceElement(ref, graphIdRemap) ?: ref.deepCopy()
                        )
                    }
                    objectValue.add("_deleted_graph_refs", rewrittenArray)
                }
                objectValue.getAsJsonObjectOrNull("_copied_from_graphs")?.let { mapping ->
                    val rewrittenMapping = JsonObject()
                    mapping.entrySet().forEach { entry ->
                        // Unparseable target keys are kept as they are.
                        val target = ResourceLocation.tryParse(entry.key)
                            ?.let { (graphIdRemap[it] ?: it).toString() }
                            ?: entry.key
                        // When two keys map to the same target after the remap, the later entry
                        // overwrites the earlier one in rewrittenMapping.
                        rewrittenMapping.add(
                            target,
                            rewriteGraphReferenceElement(entry.value, graphIdRemap) ?: entry.value.deepCopy(),
                        )
                    }
                    objectValue.add("_copied_from_graphs", rewrittenMapping)
                }
                // Recurse only after the nested map has been replaced by its rewritten form.
                objectValue.entrySet().map { entry -> entry.value }.forEach { child ->
                    rewriteGraphSyncMarkersInPlace(child, graphIdRemap)
                }
            }

            element.isJsonArray -> element.asJsonArray.forEach { child ->
                rewriteGraphSyncMarkersInPlace(child, graphIdRemap)
            }
        }
    }

    private fun rewriteGraphReferenceElement(
        element: JsonElement?,
        graphIdRemap: Map<ResourceLocation, ResourceLocation>,
    ): JsonElement? {
        return when {
            element == null || element.isJsonNull -> null
            element.isJsonObject -> {
                // Objects are rewritten in place; no replacement element is returned.
                val objectValue = element.asJsonObject
                objectValue.get("value")?.let { nested ->
                    rewriteGraphReferenceElement(nested, graphIdRemap)?.let { rewritten ->
                        objectValue.add("value", rewritten)
                    }
                }
                // A null result tells the caller to leave the entry alone; any nested "value"
                // string has already been rewritten inside the object.
                null
            }

            element.isJsonPrimitive && element.asJsonPrimitive.isString -> {
                // The string is trimmed before parsing, so " a:b " matches the remap key a:b. The
                // trimmed, rewritten string replaces the original only when the id is present in
                // the remap.
                ResourceLocation.tryParse(element.asString.trim())
                    ?.let { graphIdRemap[it] }
                    ?.let { JsonPrimitive(it.toString()) }
            }

            else -> null
        }
    }

}
