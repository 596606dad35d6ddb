package cn.velvatec.animation_graph.execution.scheduler

import net.minecraft.resources.ResourceLocation

/** A node of a graph failed while it was evaluated. */
class GraphRuntimeException(
    val nodeId: String,
    val nodeImplId: String,
    val graphId: ResourceLocation,
    message: String,
    cause: Throwable? = null
) : RuntimeException("$message: node=$nodeId impl=$nodeImplId graph=$graphId", cause)
