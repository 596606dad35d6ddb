/*
 * validateStructure runs its passes in order: node ids and registration, then each connection's
 * nodes, ports and types, then required inputs, the output port, and finally a single cycle
 * search. It collects every problem instead of stopping at the first. validateWithModel adds the
 * skeleton validator's findings and throws only when the combined list is non-empty.
 */
package cn.velvatec.animation_graph.serialization

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.registry.NodeRegistry
import cn.velvatec.animation_graph.validation.GraphSkeletonValidator
import cn.velvatec.model.origin.ModelOrigin

/**
 * Checks a graph definition before it is loaded: its structure (nodes, ports, connections, output,
 * cycles) and, against a model, the bones and animations it names.
 */
object GraphValidator {

    /** Throws [GraphValidationException] listing every problem found; returns when there is none. */
    fun validateWithModel(definition: ParallelGraphDefinition, model: ModelOrigin) {
        // Structural errors come first in the list. The skeleton check runs even when the
        // structure already failed.
        val errors = validateStructure(definition) + GraphSkeletonValidator.validate(definition, model)
        if (errors.isNotEmpty()) {
            throw GraphValidationException(definition.id, errors)
        }
    }

    /** The structural problems of [definition]; empty when there is none. */
    fun validateStructure(definition: ParallelGraphDefinition): List<ValidationError> {
        val errors = ArrayList<ValidationError>()
        // When an id repeats, put replaces the earlier node, so lookups below see the last
        // definition with that id. Each repeat adds one error.
        val nodesById = LinkedHashMap<String, cn.velvatec.animation_graph.definition.NodeDefinition>()
        for (node in definition.nodes) {
            if (nodesById.put(node.id, node) != null) {
                errors += ValidationError(ErrorType.MISSING_NODE, "Duplicate node id '${node.id}'", nodeId = node.id)
            }
            // When the registry holds no ids at all, registration is not checked for any node.
            if (NodeRegistry.allRegisteredIds.isNotEmpty() && !NodeRegistry.isRegistered(node.implId)) {
                errors += ValidationError(
                    ErrorType.UNREGISTERED_NODE_IMPL,
                    "Node '${node.id}' uses unregistered implementation '${node.implId}'",
                    nodeId = node.id
                )
            }
        }

        for (connection in definition.connections) {
            val source = nodesById[connection.sourceNode]
            val target = nodesById[connection.targetNode]
            // When both nodes are missing, the error names the source node.
            if (source == null || target == null) {
                errors += ValidationError(
                    ErrorType.MISSING_NODE,
                    "Connection ${connection.sourceNode}.${connection.sourcePort} -> ${connection.targetNode}.${connection.targetPort} names a missing node",
                    nodeId = if (source == null) connection.sourceNode else connection.targetNode
                )
                // Port and type checks need both nodes, so they are skipped for this connection.
                continue
            }
            // Ports are only checked where the node definition declares its ports.
            val sourcePort = source.outputPorts.firstOrNull { it.name == connection.sourcePort }
            // A node that declares no output ports accepts any port name. sourcePort then stays
            // null, which also skips the type check below.
            if (source.outputPorts.isNotEmpty() && sourcePort == null) {
                errors += ValidationError(
                    ErrorType.PORT_NOT_FOUND,
                    "Node '${source.id}' has no output port '${connection.sourcePort}'",
                    nodeId = source.id,
                    portName = connection.sourcePort
                )
            }
            val targetPort = target.inputPorts.firstOrNull { it.name == connection.targetPort }
            if (target.inputPorts.isNotEmpty() && targetPort == null) {
                errors += ValidationError(
                    ErrorType.PORT_NOT_FOUND,
                    "Node '${target.id}' has no input port '${connection.targetPort}'",
                    nodeId = target.id,
                    portName = connection.targetPort
                )
            }
            // ANY on either end matches anything; only two different concrete types are a
            // mismatch.
            if (sourcePort != null && targetPort != null &&
                sourcePort.dataType != GraphDataType.ANY && targetPort.dataType != GraphDataType.ANY &&
                sourcePort.dataType != targetPort.dataType
            ) {
                errors += ValidationError(
                    ErrorType.TYPE_MISMATCH,
                    "Port ${source.id}.${sourcePort.name} (${sourcePort.dataType.serializedName}) cannot feed ${target.id}.${targetPort.name} (${targetPort.dataType.serializedName})",
                    nodeId = target.id,
                    portName = targetPort.name,
                    expectedType = targetPort.dataType,
                    actualType = sourcePort.dataType
                )
            }
        }

        // A required input counts as satisfied only by a connection, even one whose source failed
        // the checks above. A value in default_params does not count.
        val connectedInputs = definition.connections.mapTo(HashSet()) { it.targetNode to it.targetPort }
        for (node in definition.nodes) {
            for (port in node.inputPorts) {
                // This loops over definition.nodes rather than the map, so every node sharing a
                // duplicated id is checked against the same key.
                if (port.required && (node.id to port.name) !in connectedInputs) {
                    errors += ValidationError(
                        ErrorType.MISSING_OUTPUT,
                        "Required input '${port.name}' of node '${node.id}' is not connected",
                        nodeId = node.id,
                        portName = port.name,
                        expectedType = port.dataType
                    )
                }
            }
        }

        // When ids repeat, this resolves to the last node with that id.
        val outputNode = nodesById[definition.outputPort.nodeId]
        if (outputNode == null) {
            errors += ValidationError(
                ErrorType.MISSING_OUTPUT,
                "Output node '${definition.outputPort.nodeId}' does not exist",
                nodeId = definition.outputPort.nodeId,
                portName = definition.outputPort.portName
            )
        } else if (outputNode.outputPorts.isNotEmpty() && outputNode.outputPorts.none { it.name == definition.outputPort.portName }) {
            errors += ValidationError(
                ErrorType.PORT_NOT_FOUND,
                "Output node '${outputNode.id}' has no output port '${definition.outputPort.portName}'",
                nodeId = outputNode.id,
                portName = definition.outputPort.portName
            )
        }

        // Only the first cycle found is reported, even if the graph has several.
        findCycle(definition)?.let { cycle ->
            errors += ValidationError(
                ErrorType.CYCLIC_DEPENDENCY,
                "Nodes form a cycle: ${cycle.joinToString(" -> ")}",
                nodeId = cycle.first()
            )
        }
        // An empty list means no structural problem was found.
        return errors
    }

    /** The node ids of one cycle among the connections, first id repeated at the end; null when acyclic. */
    private fun findCycle(definition: ParallelGraphDefinition): List<String>? {
        // Connections that name missing nodes still become edges, so visit may reach ids that have
        // no node definition.
        val edges = definition.connections.groupBy({ it.sourceNode }, { it.targetNode })
        val state = HashMap<String, Int>()
        val path = ArrayList<String>()

        // A state of 1 means the node is on the current path, 2 means it is fully explored, and no
        // entry means it has not been visited. For example, with edges a->b and b->a, the path
        // becomes [a, b], a is met again at state 1, and the result is [a, b, a].
        fun visit(nodeId: String): List<String>? {
            when (state[nodeId]) {
                1 -> return path.subList(path.indexOf(nodeId), path.size) + nodeId
                2 -> return null
            }
            state[nodeId] = 1
            path += nodeId
            for (next in edges[nodeId].orEmpty()) {
                visit(next)?.let { return it }
            }
            // Popping and marking the node done means a later visit from another start returns at
            // once.
            path.removeAt(path.size - 1)
            state[nodeId] = 2
            return null
        }

        // Each node is tried as a start, so parts of the graph not reachable from one another are
        // still searched. A self-loop a->a yields [a, a].
        for (node in definition.nodes) {
            visit(node.id)?.let { return it }
        }
        return null
    }
}
