package cn.velvatec.tools.blueprint.animation_graph

import com.google.gson.JsonObject
import net.minecraft.resources.ResourceLocation

internal object NpcAnimationGraphAuthoringService {

    /**
     * One planned copy of a graph: the source blueprint JSON is captured with its graph id and
     * name, paired with the target id and name it will be written under.
     */
    private data class GraphCopyPlanEntry(
        val sourceGraphId: ResourceLocation,
        val sourceBlueprintName: String,
        val sourceBlueprint: JsonObject,
        val targetGraphId: ResourceLocation,
        val targetBlueprintName: String
    )

    /**
     * Unset fields default to an animation-role result that refreshes client controllers, skips
     * saving and uses the "default" pack.
     */
    data class EditResult(
        val entityId: Int,
        val blueprintName: String,
        val ok: Boolean,
        val message: String,
        val openEditor: Boolean,
        val blueprintJson: String = "",
        val configJson: String = "",
        val graphRole: String = "animation",
        val modelIndex: String = "",
        val rebindClientEntity: Boolean = false,
        val refreshClientControllers: Boolean = true,
        val saveResult: Boolean = false,
        val packId: String = "default"
    )

    /**
     * A graph with no parents gets an empty parentGraphIds list.
     */
    data class GraphListEntry(
        val blueprintName: String,
        val graphId: String,
        val modelIndex: String,
        val skeletonId: String,
        val parentGraphIds: List<String> = emptyList(),
        val displayName: String = ""
    )

}
