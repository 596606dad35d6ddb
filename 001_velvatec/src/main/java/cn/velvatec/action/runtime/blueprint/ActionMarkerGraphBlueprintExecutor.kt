/*
 * Turns a marker's graph reference into a normalized graph and runs a copy of it through the
 * blueprint runner. The graph is read from a per-instance cache, or loaded and checked by
 * loadOfficialGraph on a miss. The call throws if the reference is blank, the graph is missing or
 * malformed, or the runner returns false.
 */
package cn.velvatec.action.runtime.blueprint

import cn.velvatec.action.authoring.ActionEntryGraphSchema
import cn.velvatec.action.notifications.registry.ActionEntryKind
import cn.velvatec.action.notifications.runtime.ActionMarkerGraphExecutor
import cn.velvatec.action.notifications.runtime.ActionMarkerGraphFrame
import cn.velvatec.action.storage.ActionAssetStorage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.world.entity.Entity

/**
 * Action marker graph resolver.
 *
 * Loads the official graph of a marker, normalizes and caches it, and hands a
 * copy of it to the blueprint runner.
 */
class ActionMarkerGraphBlueprintExecutor(
    private val packId: String,
    private val actionId: String,
    private val entity: Entity?,
    private val storage: ActionAssetStorage = ActionAssetStorage(packId),
    private val blueprintRunner: ActionMarkerBlueprintRunner = EngineActionMarkerBlueprintRunner,
) : ActionMarkerGraphExecutor {
    private val graphCache: LinkedHashMap<String, JsonObject> = linkedMapOf()

    override fun execute(frame: ActionMarkerGraphFrame) {
        // Trimming lets "g1" and " g1 " share one cache entry.
        val graphRef = frame.marker.notifyGraphRef.trim()
        if (graphRef.isEmpty()) throw IllegalArgumentException("标记没有绑定标记子图。")
        // If loading throws, nothing is cached and the next call tries again. The deep copy keeps
        // the runner's edits out of the cached graph.
        val graph = graphCache.getOrPut(graphRef) { loadOfficialGraph(graphRef) }.deepCopy()
        if (!blueprintRunner.execute(
                ActionMarkerBlueprintRequest(
                    entity = entity,
                    graph = graph,
                    actionId = actionId,
                    graphRef = graphRef,
                    frame = frame,
                ),
            )
        ) {
            throw IllegalArgumentException("标记子图执行失败：$graphRef")
        }
    }

    private fun loadOfficialGraph(graphRef: String): JsonObject {
        // getOrThrow rethrows a storage failure, and a null result means the graph does not exist.
        val source = storage.readNotifyGraphOfficial(actionId, graphRef).getOrThrow()
            ?: throw IllegalStateException("标记子图不存在：$graphRef")
        val root = JsonParser.parseString(source)
        require(root.isJsonObject) { "标记子图根结构无效：$graphRef" }
        // The graph is normalized before the entry check, so the check sees the normalized node
        // list.
        val graph = ActionEntryGraphSchema.normalize(root.asJsonObject, ActionEntryKind.MARKER)
        // A missing "execution" array gives null, and null == true is false, so the require below
        // fails.
        val hasMarkerEntry = graph.getAsJsonArray("execution")?.any { node ->
            node.isJsonObject &&
                node.asJsonObject["type"]?.asString == ActionEntryGraphSchema.markerEntryType
        } == true
        require(hasMarkerEntry) { "标记子图缺少标记入口：$graphRef" }
        return graph
    }

    /**
     * These are fixed property key names. None of them is read by this class.
     */
    companion object {
        const val PROPERTY_ACTION_ID: String = "action_id"
        const val PROPERTY_GRAPH_REF: String = "action_marker_graph_ref"
        const val PROPERTY_MARKER_ID: String = "action_marker_id"
        const val PROPERTY_MARKER_EXECUTION_ID: String = "action_marker_execution_id"
        const val PROPERTY_MARKER_TYPE: String = "action_marker_type"
        const val PROPERTY_MARKER_PARAMETERS: String = "action_marker_parameters"
        const val PROPERTY_ANIMATION_TIME: String = "action_marker_animation_time"
        const val PROPERTY_CYCLE: String = "action_marker_cycle"
    }
}
