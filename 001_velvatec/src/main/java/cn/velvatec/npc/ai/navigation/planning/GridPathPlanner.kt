/*
 * Plans a grid route with a weighted A* search from the query's start block toward the nearest of
 * its target blocks. `plan` expands neighbours through `PathNeighborExpander`, keeps one `Node`
 * per position in a map, and discards stale queue entries through each node's `closed` flag. When
 * no target is reached, the node with the lowest heuristic seen becomes a partial end, if the
 * query allows one. The parent chain is then rebuilt into path nodes and passed to `PathSmoother`.
 */
package cn.velvatec.npc.ai.navigation.planning

import cn.velvatec.npc.ai.navigation.core.NavAgentProfile
import cn.velvatec.npc.ai.navigation.core.NavFilter
import cn.velvatec.npc.ai.navigation.core.NavWorld
import cn.velvatec.npc.ai.navigation.core.Path
import cn.velvatec.npc.ai.navigation.core.PathQuery
import cn.velvatec.npc.ai.navigation.following.PathSmoother
import java.util.PriorityQueue
import net.minecraft.core.BlockPos
import net.minecraft.world.phys.Vec3

class GridPathPlanner(private val maxVisitedNodes: Int = 1024) : PathPlanner {
    override val type: String = "Grid"

    override fun plan(world: NavWorld, query: PathQuery): Path? {
        val startPos = BlockPos.containing(query.start)
        val filter = query.filter ?: NavFilter.default(query.agent)
        val agent = filter.getAgent()

        val openSet = PriorityQueue<Node>()
        val closedSet = mutableMapOf<BlockPos, Node>()

        val firstNode = Node(startPos, 0f, heuristic(startPos, query.targets))
        firstNode.f = firstNode.h * query.heuristicWeight
        openSet.add(firstNode)
        closedSet[startPos] = firstNode

        var visited = 0
        var bestNode: Node? = null

        // The visit cap scales with the query, so a cap of 1024 with a multiplier of 1.5 allows
        // 1536 expanded nodes.
        val effectiveMaxNodes = (maxVisitedNodes * query.searchDepthMultiplier).toInt()
        while (openSet.isNotEmpty() && visited < effectiveMaxNodes) {
            val current = openSet.poll()
            // An improved node is queued again while its earlier entry is still in the queue, so
            // the second poll of that node is skipped here.
            if (current.closed) continue
            current.closed = true
            visited++

            if (query.targets.any { it.distManhattan(current.pos) <= query.accuracy }) {
                bestNode = current
                break
            }

            // Tracks the closest node by heuristic, so a search that runs out of budget still has
            // a partial end point.
            if (bestNode == null || current.h < bestNode.h) {
                bestNode = current
            }

            val neighbors = getNeighbors(world, current.pos, agent, filter, query)

            for ((neighborPos, edgeTag, cost) in neighbors) {
                // Skill budget check
                val needsSkill = edgeTag.requiresSkill
                val nextSkillUsed = current.skillUsedCount + (if (needsSkill) 1 else 0)
                // With a budget of 2 and a current count of 2, a skill edge would make 3, so that
                // neighbour is dropped.
                if (needsSkill && query.useBudget != null) {
                    if (nextSkillUsed > query.useBudget) {
                        continue
                    }
                }

                val existing = closedSet[neighborPos]
                val movementCost = current.g + cost
                val parentPos = current.parent?.pos
                // Stepping back onto the parent's position is either refused or charged the
                // filter's backtracking penalty.
                val tentativeG = if (parentPos != null && neighborPos == parentPos) {
                    if (!filter.shouldAllowBacktracking()) continue
                    movementCost + filter.backtrackingPenalty
                } else {
                    movementCost
                }
                if (tentativeG > query.maxRange) continue
                val distFromStartSq = startPos.distSqr(neighborPos).toFloat()
                // Also bounds straight-line spread: with a maxRange of 10, neighbours beyond a
                // squared distance of 150 are cut.
                if (distFromStartSq > (query.maxRange * query.maxRange * 1.5f)) continue

                if (existing == null || tentativeG < existing.g) {
                    val node = existing ?: Node(neighborPos).also { closedSet[neighborPos] = it }
                    node.g = tentativeG
                    node.h = heuristic(neighborPos, query.targets)
                    node.f = node.g + node.h * query.heuristicWeight
                    node.parent = current
                    node.edgeTag = edgeTag
                    node.skillUsed = needsSkill
                    node.skillUsedCount = nextSkillUsed

                    // Closed nodes are not queued again even when a cheaper cost is found; only
                    // their stored cost and parent change.
                    if (!node.closed) openSet.add(node)
                }
            }
        }

        val finalNode = bestNode ?: return null

        val reachedTarget = query.targets.any { it.distManhattan(finalNode.pos) <= query.accuracy }
        // With an empty target set nothing is ever reached, and the heuristic stays 0, so only the
        // start node can come back as a partial path.
        if (!reachedTarget && !query.allowPartialPath) return null

        val pathNodes = mutableListOf<Path.PathNode>()
        var curr: Node? = finalNode
        while (curr != null) {
            // Inserting at the front turns the child-to-parent walk into start-to-end order.
            pathNodes.add(0, Path.PathNode(curr.pos, curr.g, curr.edgeTag))
            curr = curr.parent
        }

        // Path smoothing
        val smoothedNodes = PathSmoother.smooth(pathNodes, world, agent, filter, query.smoothingConfig, query.entityId)
        val keyPoints = smoothedNodes.map { Vec3.atBottomCenterOf(it.pos) }

        // The path's goal is the first target, or the end node when there are no targets.
        return Path(smoothedNodes, keyPoints, query.targets.firstOrNull() ?: finalNode.pos, reachedTarget)
    }

    private fun getNeighbors(
        world: NavWorld,
        pos: BlockPos,
        agent: NavAgentProfile,
        filter: NavFilter,
        query: PathQuery
    ): List<Triple<BlockPos, Path.EdgeTag, Float>> {
        val neighbors = PathNeighborExpander.expand(world, pos, agent, filter, query, allowDiagonal = false).toMutableList()
        PathNeighborExpander.injectDynamicLinks(neighbors, pos, filter, query)
        return neighbors
    }

    private fun heuristic(pos: BlockPos, targets: Set<BlockPos>): Float {
        // Manhattan distance to the nearest target: from (3,0,1), targets (0,0,0) and (5,0,0) give
        // 4 and 3, so 3.
        return targets.minOfOrNull { it.distManhattan(pos) }?.toFloat() ?: 0f
    }

    private data class Node(
        val pos: BlockPos,
        var g: Float = Float.MAX_VALUE,
        var h: Float = 0f,
        var f: Float = Float.MAX_VALUE,
        var parent: Node? = null,
        var closed: Boolean = false,
        var edgeTag: Path.EdgeTag = Path.EdgeTag.NONE,
        var skillUsed: Boolean = false,
        var skillUsedCount: Int = 0
    ) : Comparable<Node> {
        /**
         * Ordering uses only f, so the priority queue polls the lowest estimated total cost first.
         */
        override fun compareTo(other: Node) = this.f.compareTo(other.f)
    }
}
