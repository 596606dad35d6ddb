package cn.velvatec.animation_graph.definition

import cn.velvatec.action.asset.ActionSlotConfiguration
import cn.velvatec.animation_graph.GraphParallelismMode
import net.minecraft.resources.ResourceLocation

/**
 * A whole animation graph as loaded: its nodes, the connections between their ports, the port
 * whose output is the graph's result, and the parameters it reads.
 */
data class ParallelGraphDefinition(
    val id: ResourceLocation,
    val version: Int = 1,
    val skeletonId: ResourceLocation? = null,
    val nodes: List<NodeDefinition>,
    val connections: List<ConnectionDefinition>,
    val outputPort: PortReference,
    val parameters: Map<String, ParameterDef> = emptyMap(),
    val metadata: Map<String, String> = emptyMap(),
    val debugName: String? = null,
    val parallelism: GraphParallelismMode = GraphParallelismMode.AUTO,
    val blendProfiles: List<BlendProfileDefinition> = emptyList(),
    val blendSpaces: List<BlendSpaceDefinition> = emptyList(),
    /** Graph run in the rig pass before IK sampling, when [rigPassEnabled]. */
    val rigPassGraphId: ResourceLocation? = null,
    val rigPassEnabled: Boolean = false,
    /** The action slots and slot groups that the graph's action slot nodes play in. */
    val actionSlots: ActionSlotConfiguration = ActionSlotConfiguration.EMPTY
) {
    /**
     * Linear scan that returns the first match, so with duplicate ids the earlier entry wins; null
     * when none matches.
     */
    fun findBlendSpace(blendSpaceId: String): BlendSpaceDefinition? = blendSpaces.firstOrNull { it.id == blendSpaceId }

    /**
     * Same lookup for blend profiles, by the blend_profile_id a blend node or transition names;
     * first match wins, null if absent.
     */
    fun findBlendProfile(profileId: String): BlendProfileDefinition? = blendProfiles.firstOrNull { it.id == profileId }
}
