/*
 * Evaluates one layer of graph nodes, either concurrently on the supplied dispatcher or one after
 * another on the caller's thread, and returns outputs in the same order as the layer. Both paths
 * go through executeNode, which reuses a node's cached output when present and otherwise evaluates
 * the node and stores the result on it. Any exception is rethrown as GraphRuntimeException
 * carrying node, implementation and graph ids. The optional callback receives each node's elapsed
 * nanoseconds.
 */
package cn.velvatec.animation_graph.execution.scheduler

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

/**
 * 图任务执行器
 *
 * 负责执行图中一层节点的评估。
 *
 * @param dispatcher 协程调度器
 */
class GraphTaskExecutor(private val dispatcher: CoroutineDispatcher) {

    /**
     * The scope lives until shutdown and is shared by every parallel call; SupervisorJob keeps one
     * failed child from cancelling the scope itself.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())

    // ==================== 异步执行 ====================

    /**
     * 并行执行一层节点。
     * 单节点时跳过 coroutine/Deferred/awaitAll 的开销。
     */
    suspend fun executeLayer(
        layer: List<NodeInstance>,
        context: GraphContext,
        onNodeEvaluated: ((NodeInstance, Long) -> Unit)? = null
    ): List<NodeOutput> {
        if (layer.isEmpty()) return emptyList()
        // 单节点：跳过 coroutine 开销，直接同步执行再包装
        if (layer.size == 1) {
            return listOf(executeNode(layer[0], context, onNodeEvaluated))
        }
        return withContext(scope.coroutineContext) {
            // Siblings keep running if one node fails; awaitAll rethrows the first failure.
            supervisorScope {
                layer.map { node ->
                    async { executeNode(node, context, onNodeEvaluated) }
                }.awaitAll()
            }
        }
    }

    // ==================== 同步执行 ====================

    /**
     * 串行：在同步上下文中逐一评估节点。
     */
    fun executeLayerSerial(
        layer: List<NodeInstance>,
        context: GraphContext,
        onNodeEvaluated: ((NodeInstance, Long) -> Unit)? = null
    ): List<NodeOutput> {
        // The first throwing node stops the map, so later nodes in the layer are not evaluated.
        return layer.map { node -> executeNode(node, context, onNodeEvaluated) }
    }

    // 有缓存输出时尝试刷新缓存，否则完整评估并写入缓存
    private fun executeNode(
        node: NodeInstance,
        context: GraphContext,
        onNodeEvaluated: ((NodeInstance, Long) -> Unit)? = null
    ): NodeOutput {
        // 0L marks "not timed", so the finally block skips the callback.
        val nodeStartTime = if (onNodeEvaluated != null) System.nanoTime() else 0L
        try {
            node.cachedOutput?.let {
                // A null refresh falls back to the existing cache entry, and the refreshed result
                // is not written back to cachedOutput.
                return node.refreshCachedEvaluation() ?: it
            }
            val output = node.evaluateForGraph(context)
            node.cachedOutput = output
            return output
        } catch (e: Exception) {
            throw GraphRuntimeException(
                nodeId = node.id,
                nodeImplId = node.definition.implId,
                graphId = context.graphDefinition.id,
                message = "Node evaluation failed",
                cause = e
            )
        } finally {
            if (onNodeEvaluated != null && nodeStartTime != 0L) {
                // This runs in finally, so timing is reported even when evaluation throws.
                onNodeEvaluated(node, System.nanoTime() - nodeStartTime)
            }
        }
    }

    /**
     * 关闭执行器，取消内部 scope
     */
    fun shutdown() {
        scope.cancel()
    }
}
