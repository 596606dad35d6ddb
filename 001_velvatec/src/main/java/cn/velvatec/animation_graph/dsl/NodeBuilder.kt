/*
 * Collects one node's settings through DSL calls and turns them into a NodeDefinition plus the
 * ConnectionDefinitions that feed its inputs. Setters only record into mutable state, and nothing
 * is checked during configuration. When the owning graph builder calls buildDefinition and
 * buildConnections, they add inferred ports, an implId derived from the class and JSON-wrapped
 * parameters. output() lets other nodes reference this node's ports by id before anything is
 * built.
 */
package cn.velvatec.animation_graph.dsl

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.GraphNodeType
import cn.velvatec.animation_graph.definition.ConnectionDefinition
import cn.velvatec.animation_graph.definition.NodeDefinition
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.definition.PortReference
import cn.velvatec.animation_graph.instance.NodeInstance
import com.google.gson.JsonPrimitive
import com.mojang.serialization.Dynamic
import com.mojang.serialization.JsonOps
import kotlin.reflect.KClass

/**
 * 节点构建器
 *
 * 用于在 DSL 中构建节点定义。
 *
 * @param T 节点实例类型
 * @param id 节点 ID
 */
@GraphDsl
class NodeBuilder<T : NodeInstance>(
    private val id: String,
    private val nodeClass: KClass<T>
) {
    // 收集的数据
    private val params = mutableMapOf<String, Any>()
    /**
     * Keyed by this node's target port, so each input port has at most one source and a later
     * input() for the same port replaces it.
     */
    private val inputConnections = mutableMapOf<String, PortReference>()
    private val inputPorts = mutableListOf<PortDefinition>()
    private val outputPorts = mutableListOf<PortDefinition>()
    private var nodeType = GraphNodeType.MODIFIER
    /**
     * -1 is used when lodThreshold() is never called; it is passed to the definition unchanged.
     */
    private var lodThreshold = -1

    /**
     * 设置参数
     */
    fun param(name: String, value: Any) {
        params[name] = value
    }

    /**
     * 连接输入端口
     *
     * @param portName 目标端口名称
     * @param sourcePort 源端口引用
     */
    fun input(portName: String, sourcePort: PortReference) {
        inputConnections[portName] = sourcePort
    }

    /**
     * 声明输入端口
     */
    fun inputPort(name: String, dataType: GraphDataType, required: Boolean = true) {
        inputPorts.add(PortDefinition(name, dataType, required))
    }

    /**
     * 声明输出端口
     */
    fun outputPort(name: String, dataType: GraphDataType) {
        outputPorts.add(PortDefinition(name, dataType, false))
    }

    /**
     * 设置节点类型
     */
    fun type(type: GraphNodeType) {
        nodeType = type
    }

    /**
     * 设置 LOD 阈值
     */
    fun lodThreshold(threshold: Int) {
        lodThreshold = threshold
    }

    /**
     * 获取输出端口引用（用于连接到下游）
     *
     * @param portName 输出端口名称，默认为 "pose"
     */
    fun output(portName: String = "pose"): PortReference {
        // Built from the id and name alone, so it can be taken before the port is declared; the
        // default matches the inferred single output.
        return PortReference(id, portName)
    }

    /**
     * 构建 NodeDefinition
     */
    internal fun buildDefinition(): NodeDefinition {
        // 如果没有声明输入端口，根据连接推断
        val finalInputPorts = if (inputPorts.isEmpty() && inputConnections.isNotEmpty()) {
            // Inference applies only when no input port was declared: each connected port becomes
            // a required POSE input. Declaring even one port turns inference off.
            inputConnections.keys.map { PortDefinition(it, GraphDataType.POSE, required = true) }
        } else {
            inputPorts
        }

        // 如果没有声明输出端口，默认为单个 pose 输出
        val finalOutputPorts = outputPorts.ifEmpty {
            // Uses the same name as output()'s default, so output() with no argument points at
            // this port.
            listOf(PortDefinition("pose", GraphDataType.POSE, required = false))
        }

        // 根据节点类名推断 implId
        val implId = deriveImplId(nodeClass)

        // 构建默认参数
        val defaultParams = params.mapValues { (_, value) ->
            val json = when (value) {
                is Number -> JsonPrimitive(value)
                is Boolean -> JsonPrimitive(value)
                is String -> JsonPrimitive(value)
                else -> JsonPrimitive(value.toString())
            }
            // Numbers, booleans and strings stay typed JSON primitives; any other value is stored
            // as its toString() string.
            Dynamic(JsonOps.INSTANCE, json)
        }

        return NodeDefinition(
            id = id,
            type = nodeType,
            implId = implId,
            inputPorts = finalInputPorts,
            outputPorts = finalOutputPorts,
            defaultParams = defaultParams,
            lodThreshold = lodThreshold
        )
    }

    /**
     * 构建连接定义列表
     */
    internal fun buildConnections(): List<ConnectionDefinition> {
        // One connection per input() entry, always targeting this node.
        return inputConnections.map { (targetPort, sourceRef) ->
            ConnectionDefinition(
                sourceNode = sourceRef.nodeId,
                sourcePort = sourceRef.portName,
                targetNode = id,
                targetPort = targetPort
            )
        }
    }

    /**
     * 根据节点类名推断 implId
     */
    private fun deriveImplId(clazz: KClass<out NodeInstance>): String {
        // Example: BlendTwoNode → "BlendTwo" → "Blend_Two" → "sparkcore:blend_two". Only a
        // lowercase-to-uppercase change gets an underscore, so IKNode gives "sparkcore:ik"; a
        // class without a simple name yields "sparkcore:unknown".
        val className = clazz.simpleName ?: "unknown"
        // 移除 "Node" 后缀
        val baseName = className.removeSuffix("Node")
        // 转换为 snake_case
        val snakeCase = baseName.replace(Regex("([a-z])([A-Z])"), "$1_$2").lowercase()
        return "sparkcore:$snakeCase"
    }
}
