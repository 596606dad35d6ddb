package cn.velvatec.animation_graph.serialization

import net.minecraft.resources.ResourceLocation

/** A graph definition has the [errors] listed; it is not loaded. */
class GraphValidationException(
    val graphId: ResourceLocation,
    val errors: List<ValidationError>
) : RuntimeException(
    "Graph $graphId failed validation: " + errors.joinToString("; ") { "${it.type}: ${it.message}" }
)
