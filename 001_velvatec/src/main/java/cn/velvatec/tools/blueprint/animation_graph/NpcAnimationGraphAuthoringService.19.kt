package cn.velvatec.tools.blueprint.animation_graph

import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import kotlin.Pair
import net.minecraft.resources.ResourceLocation

object NpcAnimationGraphAuthoringService {
    // Assigned in the object's initializer.
    private val graphReferenceKeys: Set<String>

    // Walks the JSON tree and records pending target -> source graph copies owned by the given graph.
    private fun collectPendingGraphCopiesVisit(
        owner: ResourceLocation,
        result: LinkedHashMap<ResourceLocation, ResourceLocation>,
        element: JsonElement?
    ) {
        when {
            // Null and JSON null contribute nothing; primitives also fall through with no effect.
            element == null || element.isJsonNull -> Unit
            element.isJsonObject -> {
                val obj = element.asJsonObject
                // Each entry maps a target graph id to its source; entries whose id fails to
                // parse, that copy a graph onto itself, or that cross into another owner's graphs
                // are skipped.
                getAsJsonObjectOrNull(obj, "_copied_from_graphs")?.entrySet()?.forEach { (targetText, sourceElement) ->
                    ResourceLocation.tryParse(targetText)?.let { targetGraph ->
                        graphReferenceString(sourceElement)?.let { ResourceLocation.tryParse(it) }?.let { sourceGraph ->
                            if (targetGraph != sourceGraph
                                && AnimationGraphFileStore.ownerGraphId(targetGraph) == owner
                                && AnimationGraphFileStore.ownerGraphId(sourceGraph) == owner
                            ) {
                                // putIfAbsent keeps the first source found in traversal order, so
                                // a later duplicate target never overrides an earlier one.
                                result.putIfAbsent(targetGraph, sourceGraph)
                            }
                        }
                    }
                }

                // A node marked as copied from a graph of this owner maps each graph-reference
                // key's value back to that source, so references in the copied node are treated as
                // copies of the source graph.
                getAsStringOrNull(obj, "_copied_from_graph")?.let { ResourceLocation.tryParse(it) }?.let { sourceGraph ->
                    if (AnimationGraphFileStore.ownerGraphId(sourceGraph) == owner) {
                        obj.entrySet().forEach { (key, value) ->
                            if (key in graphReferenceKeys) {
                                graphReferenceString(value)?.let { ResourceLocation.tryParse(it) }?.let { targetGraph ->
                                    if (targetGraph != sourceGraph && AnimationGraphFileStore.ownerGraphId(targetGraph) == owner) {
                                        result.putIfAbsent(targetGraph, sourceGraph)
                                    }
                                }
                            }
                        }
                    }
                }

                // Recursion continues into every child, including the marker maps already read, so
                // nested markers at any depth are collected.
                obj.entrySet().forEach { (_, value) -> collectPendingGraphCopiesVisit(owner, result, value) }
            }
            element.isJsonArray -> element.asJsonArray.forEach { collectPendingGraphCopiesVisit(owner, result, it) }
        }
    }

    // Walks the JSON tree and records deleted graph references owned by the given graph.
    private fun collectPendingGraphDeletesVisit(
        result: LinkedHashSet<ResourceLocation>,
        owner: ResourceLocation,
        element: JsonElement?
    ) {
        when {
            element == null || element.isJsonNull -> Unit
            element.isJsonObject -> {
                val obj = element.asJsonObject
                // Deleted references outside this owner are ignored, and the set drops duplicates
                // while keeping first-seen order.
                getAsJsonArrayOrNull(obj, "_deleted_graph_refs")?.forEach { ref ->
                    graphReferenceString(ref)?.let { ResourceLocation.tryParse(it) }?.let { graph ->
                        if (AnimationGraphFileStore.ownerGraphId(graph) == owner) {
                            result.add(graph)
                        }
                    }
                }
                obj.entrySet().forEach { (_, value) -> collectPendingGraphDeletesVisit(result, owner, value) }
            }
            element.isJsonArray -> element.asJsonArray.forEach { collectPendingGraphDeletesVisit(result, owner, it) }
        }
    }

    private data class BlueprintSaveStatus(
        val success: Boolean,
        val message: String
    )
    private data class BlueprintDeleteStatus(
        val success: Boolean,
        val message: String
    )
    private data class BlueprintScanIndex(
        val byGraphId: Map<ResourceLocation, Pair<String, JsonObject>>
    ) {
        fun find(graphId: ResourceLocation): Pair<String, JsonObject>? = byGraphId[graphId]
    }

    /**
     * Identity hash codes plus game time mean a cached scan is reused only within the same tick
     * for the same level and manager objects.
     */
    private data class BlueprintScanCacheKey(
        val levelIdentity: Int,
        val managerIdentity: Int,
        val gameTime: Long
    )

    private data class BlueprintScanCacheEntry(
        val key: BlueprintScanCacheKey,
        val index: BlueprintScanIndex
    )
}
