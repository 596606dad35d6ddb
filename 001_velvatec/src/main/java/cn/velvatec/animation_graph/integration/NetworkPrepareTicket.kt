package cn.velvatec.animation_graph.integration

import net.minecraft.resources.ResourceLocation

/**
 * The networked graph parameters captured at prepare time, with the token that decides at commit
 * whether they are still current.
 */
internal class NetworkPrepareTicket(
    val graphId: ResourceLocation,
    val lifecycle: NetworkPrepareLifecycleToken,
    val networkedParameters: Map<String, Any>,
)
