package cn.velvatec.animation_graph.integration

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.ParallelGraphInstance

/**
 * 图切换预热：不带 PostIK 评估一次图输出。
 */
private suspend fun runGraphSwitchWarmupSlice(
    graph: ParallelGraphInstance,
    evaluateContext: GraphContext,
): NodeOutput = graph.evaluateOutputWithRootMotion(evaluateContext, false)
