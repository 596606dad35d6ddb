package cn.velvatec.tools.blueprint.animation_graph

import com.google.gson.JsonObject
import net.minecraft.resources.ResourceLocation

/**
 * Holds the data shapes used when listing and submitting NPC animation graphs; as an object it
 * keeps no per-instance state.
 */
object NpcAnimationGraphAuthoringService {

    /**
     * message defaults to empty, so a result can carry entries without any note.
     */
    data class GraphListResult(
        val entityId: Int,
        val graphRole: String,
        val entries: List<GraphListEntry>,
        val message: String = ""
    )

    /**
     * Pairs the graph id before and after a rename so both can be handled together.
     */
    private data class PendingGraphRename(
        val oldGraphId: ResourceLocation,
        val newGraphId: ResourceLocation
    )

    private data class PreparedBlueprint(
        val blueprint: JsonObject,
        val config: JsonObject
    )

    /**
     * referencedGraphIds is a Set, so a graph referenced twice appears once.
     */
    internal data class ScannedGraphListEntry(
        val blueprintName: String,
        val graphId: ResourceLocation,
        val modelIndex: String,
        val skeletonId: String,
        val referencedGraphIds: Set<ResourceLocation>,
        val displayName: String
    )

    private data class SubmittedGraphDraft(
        val graphId: ResourceLocation,
        val blueprintName: String,
        val graphRole: String,
        val blueprint: JsonObject,
        val config: JsonObject
    )
}
