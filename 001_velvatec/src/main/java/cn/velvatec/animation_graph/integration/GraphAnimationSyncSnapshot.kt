/*
 * Carries one entity's id, graph id and networked parameter values together as one value.
 */
package cn.velvatec.animation_graph.integration

import net.minecraft.resources.ResourceLocation

data class GraphAnimationSyncSnapshot(
    val entityId: Int,
    val graphId: ResourceLocation,
    val networkedParams: Map<String, Any>,
)
