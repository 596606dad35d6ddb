package cn.velvatec.animation_graph.debug

import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.instance.NodeInstance

/** The runtime value of a parameter, else the default its definition declares. */
class DefaultParameterResolver(
    private val parameters: Map<String, Any?>,
    private val definition: ParallelGraphDefinition
) : ParameterResolver {
    override fun getParameter(name: String): Any? {
        // A runtime value of null falls through, so a parameter set to null reads as its default.
        parameters[name]?.let { return it }
        val default = definition.parameters[name]?.defaultValue ?: return null
        // The declared default is converted to a runtime value the same way node instances convert
        // it.
        return NodeInstance.dynamicToValue(default)
    }
}
