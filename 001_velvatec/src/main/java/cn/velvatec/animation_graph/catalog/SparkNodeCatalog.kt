package cn.velvatec.animation_graph.catalog

import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.registry.NodeRegistry
import cn.velvatec.animation_graph.registry.ParallelGraphBuiltinNodes

/**
 * The node implementations the graph runtime knows, for the editors: every registered node id,
 * with the ports its class declares (its companion's INPUT_PORTS and OUTPUT_PORTS, when it has
 * them), plus the authoring-only graph settings node.
 */
object SparkNodeCatalog {
    private const val SETTINGS_ID = "sparkcore:graph_settings"

    fun getAllNodeSpecs(): List<NodeSpecDto> {
        // Registers the builtin nodes before the registry is read, so they are listed however
        // early this is called.
        ParallelGraphBuiltinNodes.registerAll()
        // Sorted by id, so the list keeps the same order between calls.
        val specs = NodeRegistry.allRegisteredIds.sorted().map { implId ->
            val nodeClass = NodeRegistry.nodeClassOf(implId)
            NodeSpecDto(
                implId = implId,
                type = classifyNodeType(implId),
                input_ports = nodeClass?.let { declaredPorts(it, "INPUT_PORTS") }.orEmpty(),
                output_ports = nodeClass?.let { declaredPorts(it, "OUTPUT_PORTS") }.orEmpty(),
            )
        }
        // The settings node is not in the registry; it is always appended after the sorted ids.
        return specs + NodeSpecDto(implId = SETTINGS_ID, type = "settings", authoring_only = true)
    }

    /** The port list a node class's companion declares under [field], read reflectively; empty when it has none. */
    private fun declaredPorts(nodeClass: Class<*>, field: String): List<PortSpecDto> {
        // Any failure to find or read the companion gives no ports rather than an exception.
        val companion = runCatching { nodeClass.getField("Companion").get(null) }.getOrNull() ?: return emptyList()
        // A companion val INPUT_PORTS is read through its getter getINPUT_PORTS.
        val getter = "get" + field.replaceFirstChar(Char::titlecase)
        val ports = runCatching { companion.javaClass.getMethod(getter).invoke(companion) }.getOrNull() as? List<*> ?: return emptyList()
        // Entries that are not PortDefinition are dropped.
        return ports.filterIsInstance<PortDefinition>().map { PortSpecDto(it.name, it.dataType.serializedName, it.required) }
    }
}
