/*
 * Accumulates a graph's nodes, parameters, output port and settings through DSL calls, then
 * build() validates the output and node list and assembles a ParallelGraphDefinition. Each node is
 * configured by its own NodeBuilder, whose definitions and connections are gathered in the order
 * the nodes were added. build() reads the current state, so all configuration must happen before
 * it is called.
 */
package cn.velvatec.animation_graph.dsl

import cn.velvatec.animation_graph.GraphParallelismMode
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.definition.ParameterDef
import cn.velvatec.animation_graph.definition.ParameterType
import cn.velvatec.animation_graph.definition.PortReference
import cn.velvatec.animation_graph.instance.NodeInstance
import com.google.gson.JsonPrimitive
import com.mojang.serialization.Dynamic
import com.mojang.serialization.JsonOps
import net.minecraft.resources.ResourceLocation
import kotlin.reflect.KClass

/**
 * 并行图构建器
 */
@GraphDsl
class ParallelGraphBuilder(private val id: ResourceLocation) {
    private val nodes = mutableListOf<NodeBuilder<*>>()
    private val parameters = mutableMapOf<String, ParameterDef>()
    /**
     * Stays null until output() is called; build() rejects a graph without it.
     */
    private var outputPort: PortReference? = null
    private val metadata = mutableMapOf<String, String>()
    /**
     * AUTO unless parallelism() overrides it.
     */
    private var parallelism: GraphParallelismMode = GraphParallelismMode.AUTO
    private var skeletonId: ResourceLocation? = null

    /**
     * 声明参数
     */
    fun parameter(name: String, type: ParameterType, value: Any? = null, networked: Boolean = false) {
        // A null value leaves the parameter with no default; otherwise it is wrapped the same way
        // as node params.
        val defaultDynamic = value?.let {
            val json = when (it) {
                is Number -> JsonPrimitive(it)
                is Boolean -> JsonPrimitive(it)
                is String -> JsonPrimitive(it)
                else -> JsonPrimitive(it.toString())
            }
            Dynamic(JsonOps.INSTANCE, json)
        }
        // Redeclaring a name replaces the earlier definition.
        parameters[name] = ParameterDef(type, networked, defaultDynamic)
    }

    /**
     * 添加节点
     */
    fun <T : NodeInstance> nodeInternal(id: String, nodeClass: KClass<T>, block: NodeBuilder<T>.() -> Unit = {}): NodeBuilder<T> {
        // The block runs fully before the builder is stored, and the returned builder lets callers
        // take output references.
        val builder = NodeBuilder(id, nodeClass).apply(block)
        nodes.add(builder)
        return builder
    }

    /**
     * 添加节点 (reified 版本)
     */
    inline fun <reified T : NodeInstance> node(id: String, noinline block: NodeBuilder<T>.() -> Unit = {}): NodeBuilder<T> {
        // The reified type supplies the KClass that NodeBuilder uses to derive implId.
        return nodeInternal(id, T::class, block)
    }

    /**
     * 设置图输出
     */
    fun output(port: PortReference) {
        outputPort = port
    }

    /**
     * 添加元数据
     */
    fun metadata(key: String, value: String) {
        metadata[key] = value
    }

    /**
     * 设置并行化模式
     */
    fun parallelism(mode: GraphParallelismMode) {
        this.parallelism = mode
    }

    /**
     * 设置适用的骨架
     */
    fun skeleton(id: ResourceLocation) {
        this.skeletonId = id
    }

    /**
     * 构建图定义
     */
    fun build(): ParallelGraphDefinition {
        // require throws IllegalArgumentException with these messages.
        require(outputPort != null) { "Output port must be set" }
        require(nodes.isNotEmpty()) { "Graph must have at least one node" }

        val nodeDefinitions = nodes.map { it.buildDefinition() }
        val connections = nodes.flatMap { it.buildConnections() }

        // version is fixed at 1 and debugName is left null.
        return ParallelGraphDefinition(
            id = id,
            version = 1,
            skeletonId = skeletonId,
            nodes = nodeDefinitions,
            connections = connections,
            outputPort = outputPort!!,
            parameters = parameters,
            metadata = metadata,
            debugName = null,
            parallelism = parallelism
        )
    }
}
