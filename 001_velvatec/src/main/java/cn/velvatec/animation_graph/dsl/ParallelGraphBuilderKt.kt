/*
 * Top-level entry points that create a graph builder, run the configuration block on it and return
 * the built definition.
 */
@file:JvmName("ParallelGraphBuilderKt")

package cn.velvatec.animation_graph.dsl

import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import net.minecraft.resources.ResourceLocation

/**
 * DSL 入口函数
 */
fun parallelGraph(id: String, block: ParallelGraphBuilder.() -> Unit): ParallelGraphDefinition {
    // An invalid id string makes parse throw before the block runs.
    val resourceLocation = ResourceLocation.parse(id)
    return ParallelGraphBuilder(resourceLocation).apply(block).build()
}

/**
 * DSL 入口函数 (使用 ResourceLocation)
 */
fun parallelGraph(id: ResourceLocation, block: ParallelGraphBuilder.() -> Unit): ParallelGraphDefinition {
    return ParallelGraphBuilder(id).apply(block).build()
}
