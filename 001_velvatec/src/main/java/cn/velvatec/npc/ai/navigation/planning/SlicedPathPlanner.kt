/*
 * Runs an A* search toward a set of target blocks in slices, so that one search can be spread over
 * several calls instead of finishing in one go. initSliced seeds a SlicedSearchState with the open
 * queue, visited map, best node and counters, and that state carries everything between calls.
 * Each updateSliced call closes up to maxIterations nodes and then either returns InProgress or
 * ends with Completed or Failed, storing that result and invoking the callback. Walking steps can
 * be re-parented Theta*-style when there is line of sight, and finished paths are rebuilt from
 * parent links and passed through PathSmoother.
 */
package cn.velvatec.npc.ai.navigation.planning

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.ai.navigation.core.NavAgentProfile
import cn.velvatec.npc.ai.navigation.core.NavFilter
import cn.velvatec.npc.ai.navigation.core.NavWorld
import cn.velvatec.npc.ai.navigation.core.Path
import cn.velvatec.npc.ai.navigation.core.PathQuery
import cn.velvatec.npc.ai.navigation.following.PathSmoother
import net.minecraft.core.BlockPos
import net.minecraft.world.phys.Vec3
import java.util.PriorityQueue

/**
 * 分片异步路径规划器
 *
 * 功能：
 * - 将A*搜索拆分为多个时间片执行
 * - 每个时间片最多执行maxIterations次迭代
 * - 支持暂停和恢复
 * - 支持进度回调
 */
class SlicedPathPlanner(
    private val basePlanner: GridPathPlanner = GridPathPlanner()
) {
    
    /**
     * 分片路径搜索状态
     */
    data class SlicedSearchState(
        val query: PathQuery,
        val world: NavWorld,
        val start: BlockPos,
        val filter: NavFilter,
        val agent: NavAgentProfile,
        val openSet: PriorityQueue<SlicedNode>,
        val visited: MutableMap<BlockPos, SlicedNode>,
        var bestNode: SlicedNode?,
        var visitedCount: Int,
        val maxNodes: Int,
        val callback: ((SlicedResult) -> Unit)?
    ) {
        /**
         * Once these are set, later updateSliced calls return the stored result without searching
         * again.
         */
        var isCompleted: Boolean = false
        var result: SlicedResult? = null
    }
    
    /**
     * 分片规划结果
     */
    sealed class SlicedResult {
        data class Completed(val path: Path) : SlicedResult()
        /**
         * bestH is the smallest heuristic among closed nodes so far, or Float.MAX_VALUE before any
         * node has been closed.
         */
        data class InProgress(val visitedCount: Int, val bestH: Float) : SlicedResult()
        data class Failed(val reason: String) : SlicedResult()
    }

    /**
     * 分片路径查询参数
     */
    data class SlicedPathQuery(
        val baseQuery: PathQuery,
        val maxIterationsPerTick: Int = 64,
        val callback: ((SlicedResult) -> Unit)? = null
    )

    /**
     * 初始化分片搜索
     */
    fun initSliced(slicedQuery: SlicedPathQuery, world: NavWorld): SlicedSearchState {
        val query = slicedQuery.baseQuery
        /**
         * The search grid starts at the block containing the query's start point.
         */
        val start = BlockPos.containing(query.start)
        val filter = query.filter ?: NavFilter.default(query.agent)
        val agent = filter.getAgent()
        
        val openSet = PriorityQueue<SlicedNode>()
        val visited = mutableMapOf<BlockPos, SlicedNode>()
        
        /**
         * The start node gets g 0 and f equal to its weighted heuristic; for example, h 10 with
         * weight 1.5 gives f 15. bestNode stays null until the first slice closes a node.
         */
        val startNode = SlicedNode(start, 0f, heuristic(start, query.targets), 0f, null, false, Path.EdgeTag.NONE, false)
        startNode.f = startNode.h * query.heuristicWeight
        openSet.add(startNode)
        visited[start] = startNode
        
        /**
         * The cap counts closed nodes across all slices together, not per slice; for example, a
         * multiplier of 2.0 allows 2048.
         */
        val maxNodes = (1024 * query.searchDepthMultiplier).toInt()
        
        return SlicedSearchState(
            query = query,
            world = world,
            start = start,
            filter = filter,
            agent = agent,
            openSet = openSet,
            visited = visited,
            bestNode = null,
            visitedCount = 0,
            maxNodes = maxNodes,
            callback = slicedQuery.callback
        )
    }

    /**
     * 执行一个时间片的搜索
     */
    fun updateSliced(state: SlicedSearchState, maxIterations: Int = 64): SlicedResult {
        if (state.isCompleted) {
            return state.result ?: SlicedResult.Failed("already_completed")
        }

        val startTime = System.nanoTime()
        var iterations = 0

        // The slice stops when the queue empties, when this call's iteration budget is spent, or
        // when the total node cap is reached. Only nodes that are actually closed count toward
        // either limit.
        while (state.openSet.isNotEmpty() && iterations < maxIterations && state.visitedCount < state.maxNodes) {
            val current = state.openSet.poll()
            // An improved node is queued again without its old entry being removed, so stale
            // copies of closed nodes are dropped here.
            if (current.closed) continue
            current.closed = true
            state.visitedCount++
            iterations++

            if (state.query.targets.any { it.distManhattan(current.pos) <= state.query.accuracy }) {
                val path = reconstructPath(current, state.query.targets.first(), true, state.world, state.agent, state.filter, state.query)
                if (path != null) {
                    state.isCompleted = true
                    state.result = SlicedResult.Completed(path)
                    state.callback?.invoke(state.result!!)
                    return state.result!!
                }
            }

            // Ties keep the earlier node, so bestNode only changes on a strictly smaller
            // heuristic.
            if (state.bestNode == null || current.h < state.bestNode!!.h) {
                state.bestNode = current
            }

            val neighbors = getNeighborsForSliced(state.world, current.pos, state.agent, state.filter, state.query)
            
            for ((neighbor, edgeTag, edgeCost) in neighbors) {
                val nextSkillUsed = edgeTag.requiresSkill
                // For example, a parent count of 2 plus a skill edge gives 3, and that edge is
                // skipped if useBudget is 2.
                val nextSkillUsedCount = current.skillUsedCount + if (nextSkillUsed) 1 else 0
                
                if (nextSkillUsed && state.query.useBudget != null && nextSkillUsedCount > state.query.useBudget!!) {
                    continue
                }

                val existing = state.visited[neighbor]
                var tentativeG = current.g + edgeCost
                
                // Stepping back onto the parent's block is dropped unless the filter allows
                // backtracking, in which case it costs extra.
                if (neighbor == current.parent?.pos) {
                    if (!state.filter.shouldAllowBacktracking()) {
                        continue
                    }
                    tentativeG += state.filter.backtrackingPenalty
                }

                // Two range limits apply: the cost g may not exceed maxRange, and the squared
                // straight distance from the start may not exceed maxRange² × 1.5. With maxRange
                // 20 that is 600, about 24.5 blocks.
                if (tentativeG > state.query.maxRange) continue
                val euclideanSq = state.start.distSqr(neighbor).toFloat()
                if (euclideanSq > state.query.maxRange * state.query.maxRange * 1.5f) continue

                var finalG = tentativeG
                var finalParent = current
                var finalEdgeTag = edgeTag
                // The skill fields always come from the step out of current, even when the Theta*
                // check below re-parents the node.
                val parentSkillUsed = nextSkillUsed
                val parentSkillUsedCount = nextSkillUsedCount

                // Theta* LOS aware jump logic
                if (current.parent != null && edgeTag == Path.EdgeTag.WALK && current.edgeTag == Path.EdgeTag.WALK) {
                    val parent = current.parent!!
                    if (parent.pos.distSqr(neighbor) <= (16 * 16)) {
                        val parentVec = Vec3.atBottomCenterOf(parent.pos)
                        val neighborVec = Vec3.atBottomCenterOf(neighbor)
                        if (state.world.hasLineOfSight(parentVec, neighborVec, state.agent, state.filter)) {
                            val thetaCost = parentVec.distanceTo(neighborVec).toFloat()
                            val thetaG = parent.g + thetaCost * state.filter.getCost(state.world.getAreaType(neighbor))
                            if (thetaG < finalG) {
                                finalG = thetaG
                                finalParent = parent
                                finalEdgeTag = Path.EdgeTag.WALK
                            }
                        }
                    }
                }

                // A neighbor is updated only if it is new or reached more cheaply. A closed node
                // can receive the new values, but it is not queued again.
                if (existing == null || finalG < existing.g) {
                    val node = existing ?: SlicedNode(neighbor, Float.MAX_VALUE, 0f, Float.MAX_VALUE, null, false, Path.EdgeTag.NONE, false).also {
                        state.visited[neighbor] = it
                    }
                    node.g = finalG
                    node.h = heuristic(neighbor, state.query.targets)
                    // The weight scales only h, so a weight above 1 favors nodes nearer the
                    // targets over lower cost.
                    node.f = node.g + node.h * state.query.heuristicWeight
                    node.parent = finalParent
                    node.edgeTag = finalEdgeTag
                    node.skillUsed = parentSkillUsed
                    node.skillUsedCount = parentSkillUsedCount

                    if (!node.closed) {
                        state.openSet.add(node)
                    }
                }
            }
        }

        // This ending is reached only when the search is exhausted or capped without hitting a
        // target.
        if (state.openSet.isEmpty() || state.visitedCount >= state.maxNodes) {
            if (state.bestNode != null && state.query.allowPartialPath) {
                // If the target set is empty, the best node's own position is used as the path
                // target.
                val path = reconstructPath(state.bestNode!!, state.query.targets.firstOrNull() ?: state.bestNode!!.pos, false, state.world, state.agent, state.filter, state.query)
                if (path != null) {
                    state.isCompleted = true
                    state.result = SlicedResult.Completed(path)
                    state.callback?.invoke(state.result!!)
                    val elapsed = (System.nanoTime() - startTime) / 1_000_000.0
                    DbeNpc.LOGGER.info("[SlicedPathPlanner] 路径搜索完成（最优部分路径） - 耗时: ${"%.3f".format(elapsed)} ms, 访问节点: ${state.visitedCount}")
                    return state.result!!
                }
            }
            
            state.isCompleted = true
            // The reason is partial_path_disabled when a best node existed but partial paths are
            // off. Otherwise it is no_path_found, which also covers a partial path that failed to
            // rebuild.
            state.result = SlicedResult.Failed(if (state.bestNode != null && !state.query.allowPartialPath) "partial_path_disabled" else "no_path_found")
            state.callback?.invoke(state.result!!)
            return state.result!!
        }

        // The InProgress result is not stored, and the state stays open for the next call.
        return SlicedResult.InProgress(state.visitedCount, state.bestNode?.h ?: Float.MAX_VALUE)
    }

    /**
     * 以当前最优节点生成部分路径
     */
    fun finalizeSliced(state: SlicedSearchState): Path? {
        // This does not mark the state completed or invoke the callback. It returns null if no
        // node has been closed yet or if partial paths are disabled.
        if (state.bestNode == null || !state.query.allowPartialPath) return null
        return reconstructPath(state.bestNode!!, state.query.targets.firstOrNull() ?: state.bestNode!!.pos, false, state.world, state.agent, state.filter, state.query)
    }
    
    /**
     * 重建路径
     */
    private fun reconstructPath(endNode: SlicedNode, target: BlockPos, reachesTarget: Boolean, world: NavWorld, agent: NavAgentProfile, filter: NavFilter, query: PathQuery): Path? {
        // The walk goes from the end node through parent links, inserting at the front so the list
        // runs from start to end. Each entry keeps its node's g and edge tag.
        val pathNodes = mutableListOf<Path.PathNode>()
        var curr: SlicedNode? = endNode
        while (curr != null) {
            pathNodes.add(0, Path.PathNode(curr.pos, curr.g, curr.edgeTag))
            curr = curr.parent
        }

        if (pathNodes.isEmpty()) return null

        // 使用查询中的实体 ID 参与平滑判定
        val smoothedNodes = PathSmoother
            .smooth(pathNodes, world, agent, filter, query.smoothingConfig, query.entityId)
        // Key points are the bottom centers of the smoothed nodes' blocks, in path order.
        val keyPoints = smoothedNodes.map { Vec3.atBottomCenterOf(it.pos) }

        return Path(
            nodes = smoothedNodes,
            keyPoints = keyPoints,
            target = target,
            reachesTarget = reachesTarget
        )
    }

    /**
     * 曼哈顿距离启发函数
     */
    private fun heuristic(pos: BlockPos, targets: Set<BlockPos>): Float {
        // This uses the minimum Manhattan distance to any target, and 0 when there are no targets.
        // For example, targets (0,0,0) and (5,0,0) seen from (3,1,0) give 4 and 3, so h is 3.
        return targets.minOfOrNull { it.distManhattan(pos) }?.toFloat() ?: 0f
    }
    
    /**
     * 获取邻居节点（分片版本）
     */
    private fun getNeighborsForSliced(world: NavWorld, pos: BlockPos, agent: NavAgentProfile, filter: NavFilter, query: PathQuery): MutableList<Triple<BlockPos, Path.EdgeTag, Float>> {
        // Diagonal moves are always requested. The mutable list is then passed to
        // injectDynamicLinks before it is returned.
        val neighbors = PathNeighborExpander.expand(world, pos, agent, filter, query, allowDiagonal = true).toMutableList()
        PathNeighborExpander.injectDynamicLinks(neighbors, pos, filter, query)
        return neighbors
    }
}
