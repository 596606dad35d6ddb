/*
 * Each call to getPropertyList looks the graph up in GraphRegistry again, so the list follows the
 * graph's current parameters. They are sorted by name, and their types are mapped through
 * VarTypeUtils.
 */
package cn.velvatec.animation_graph.variable

import cn.velvatec.animation_graph.registry.GraphRegistry
import net.minecraft.resources.ResourceLocation

/** The parameters of the registered graph [graphId] as graph-scoped, writable properties; none while it is not registered. */
class GraphParameterProvider(private val graphId: ResourceLocation) : PropertyProvider {
    /**
     * Derived from the graph id, so a second provider for the same graph replaces the first in
     * PropertyRegistry.
     */
    override val providerId: String = "graph:$graphId"

    override fun getPropertyList(): List<PropertyDescriptor> {
        val definition = GraphRegistry.get(graphId) ?: return emptyList()
        return definition.parameters.entries.sortedBy { it.key }.map { (name, parameter) ->
            PropertyDescriptor(
                path = name,
                type = VarTypeUtils.fromParameterType(parameter.type),
                scope = VarScope.GRAPH,
                access = VarAccess.READ_WRITE,
                source = VarSource.STATIC,
                group = "graph",
            )
        }
    }
}
