/*
 * Shortens a node path by replacing runs of nodes with straight shortcuts, while pinning nodes
 * around special moves. smooth gets indices that must survive from findAnchorPoints: the ends,
 * skill, ladder and fly edges with their neighbours, and vertical changes. It cuts the path into
 * anchor-to-anchor segments and runs smoothSegment on each. smoothSegment greedily jumps from each
 * kept node to the farthest later node that passes line-of-sight, support, collision, danger and
 * cost checks. Segments are joined at shared anchors, and a PathSmoothed event is published when
 * nodes were removed and an entity id was given.
 */
package cn.velvatec.npc.ai.navigation.following

import cn.velvatec.npc.ai.navigation.core.NavAgentProfile
import cn.velvatec.npc.ai.navigation.core.NavFilter
import cn.velvatec.npc.ai.navigation.core.NavWorld
import cn.velvatec.npc.ai.navigation.core.Path
import cn.velvatec.npc.ai.navigation.core.PathEventBus
import cn.velvatec.npc.ai.navigation.core.PathSmoothingConfig
import net.minecraft.core.BlockPos
import net.minecraft.world.phys.Vec3
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max

object PathSmoother {

    fun smooth(
        nodes: List<Path.PathNode>,
        world: NavWorld,
        agent: NavAgentProfile,
        filter: NavFilter,
        config: PathSmoothingConfig = PathSmoothingConfig.DEFAULT,
        entityId: UUID? = null
    ): List<Path.PathNode> {
        // With offline smoothing off, or fewer than 3 nodes (no interior node to drop), the input
        // list itself is returned.
        if (!config.enableOffline || nodes.size < 3) {
            return nodes
        }

        val anchorIndices = findAnchorPoints(nodes)
        val result = mutableListOf<Path.PathNode>()

        // Consecutive anchors bound each segment, and subList's end is exclusive, so end + 1
        // includes the closing anchor. Example: anchors [0, 2, 5] give segments 0..2 and 2..5.
        for (i in 0 until anchorIndices.size - 1) {
            val start = anchorIndices[i]
            val end = anchorIndices[i + 1]

            val segment = nodes.subList(start, end + 1)
            val smoothedSegment = smoothSegment(segment, world, agent, filter, config)

            if (i == 0) {
                result.addAll(smoothedSegment)
            } else {
                // Each later segment starts with the previous segment's closing anchor, which is
                // already in result, so its first node is dropped to avoid a duplicate.
                result.addAll(smoothedSegment.drop(1))
            }
        }

        // The event fires only when something was removed; an equal-length result means no
        // shortcut was taken.
        if (entityId != null && result.size < nodes.size) {
            PathEventBus.emit(
                PathEventBus.PathEvent.PathSmoothed(
                    entityId = entityId,
                    originalNodes = nodes,
                    smoothedNodes = result,
                    anchorIndices = anchorIndices
                )
            )
        }

        return result
    }

    /**
     * Anchor indices survive smoothing because every segment keeps its first and last node. The
     * set removes overlapping marks, and the result is sorted ascending.
     */
    private fun findAnchorPoints(nodes: List<Path.PathNode>): List<Int> {
        val anchors = mutableSetOf<Int>()

        anchors.add(0)
        anchors.add(nodes.size - 1)

        for (i in nodes.indices) {
            val node = nodes[i]

            // Skill edges pin the node and both neighbours, clipped at the path ends.
            if (node.edgeTag.requiresSkill) {
                if (i > 0) anchors.add(i - 1)
                anchors.add(i)
                if (i < nodes.size - 1) anchors.add(i + 1)
            }

            if (node.edgeTag == Path.EdgeTag.LADDER || node.edgeTag == Path.EdgeTag.FLY) {
                if (i > 0) anchors.add(i - 1)
                anchors.add(i)
                if (i < nodes.size - 1) anchors.add(i + 1)
            }

            if (i > 0) {
                val prev = nodes[i - 1]
                val yDiff = abs(node.pos.y - prev.pos.y)
                // A vertical change of at least one block between neighbours pins both nodes.
                // Example: y 64 followed by y 65 anchors both indices.
                if (yDiff >= 1) {
                    anchors.add(i - 1)
                    anchors.add(i)
                }
            }
        }

        return anchors.sorted()
    }

    /**
     * Greedy pass: from node i, every later j from i + 2 is tested. Each j that passes overwrites
     * bestJ, so the farthest passing node wins even if nearer ones failed, and the walk continues
     * from there.
     */
    private fun smoothSegment(
        segment: List<Path.PathNode>,
        world: NavWorld,
        agent: NavAgentProfile,
        filter: NavFilter,
        config: PathSmoothingConfig
    ): List<Path.PathNode> {
        if (segment.size < 3) return segment

        val result = mutableListOf<Path.PathNode>()
        // The budget is shared by the whole segment and drops for every accepted candidate, not
        // for every test. Once it reaches zero, the remaining nodes are kept one by one.
        var remainingBudget = config.segmentBudget

        var i = 0
        while (i < segment.size) {
            result.add(segment[i])

            if (i == segment.size - 1) break

            // Stepping to the next node by default keeps the original path wherever no shortcut
            // passes.
            var bestJ = i + 1

            for (j in i + 2 until segment.size) {
                if (remainingBudget <= 0) break

                val startNode = segment[i]
                val endNode = segment[j]

                val from = Vec3.atBottomCenterOf(startNode.pos)
                val to = Vec3.atBottomCenterOf(endNode.pos)

                if (!world.hasLineOfSight(from, to, agent, filter, config.allowWaterLoS)) {
                    continue
                }

                val distance = from.distanceTo(to)
                // Long shortcuts are sampled every 4 blocks for ground support and clearance
                if (distance > 4.0) {
                    // Example: distance 10 gives stepCount 2 and one midpoint sample. Distance 7
                    // gives stepCount 1, so the loop below checks no points.
                    val stepCount = max(1, (distance / 4.0).toInt())
                    var allSupported = true

                    for (k in 1 until stepCount) {
                        val t = k.toDouble() / stepCount
                        val interpPos = from.add(to.subtract(from).scale(t))
                        // Each sample must stand on solid support, and the agent's box there must
                        // not collide.
                        val blockPos = BlockPos.containing(interpPos)

                        if (!world.hasSolidSupport(blockPos)) {
                            allSupported = false
                            break
                        }

                        val aabb = agent.getBoundingBox(interpPos.x, interpPos.y, interpPos.z)
                        if (world.hasCollision(aabb)) {
                            allSupported = false
                            break
                        }
                    }

                    if (!allSupported) continue
                }

                // Danger is checked only at the shortcut's end point.
                val dangerAtTarget = filter.getDangerMultiplier(to)
                if (dangerAtTarget > config.maxDanger) continue

                // A shortcut is rejected if its estimated cost exceeds the skipped nodes' cost by
                // more than epsilon. With an original cost of 10 and epsilonCost 0.1, anything
                // above 11 fails.
                if (config.epsilonCost > 0) {
                    val originalCost = calculateSegmentCost(segment, i, j, filter)
                    val newCost = calculateDirectCost(from, to, filter, world)
                    if (newCost > originalCost * (1 + config.epsilonCost)) continue
                }

                bestJ = j
                remainingBudget--
            }

            i = bestJ
        }

        return result
    }

    /**
     * Sums the cost of nodes startIdx through endIdx - 1, the nodes leading up to the shortcut
     * target.
     */
    private fun calculateSegmentCost(
        segment: List<Path.PathNode>,
        startIdx: Int,
        endIdx: Int,
        filter: NavFilter
    ): Float {
        var totalCost = 0f
        for (i in startIdx until endIdx) {
            totalCost += segment[i].cost
        }
        return totalCost
    }

    /**
     * The estimate is distance times mean area cost times mean danger over the start, midpoint and
     * end. Example: distance 6, area costs 1, 1, 2 and danger 1 everywhere give 6 * 4/3 = 8.
     */
    private fun calculateDirectCost(
        from: Vec3,
        to: Vec3,
        filter: NavFilter,
        world: NavWorld
    ): Float {
        val distance = from.distanceTo(to)

        // from.add(to).scale(0.5) is the midpoint of the two points.
        val samplePoints = listOf(from, from.add(to).scale(0.5), to)
        var avgAreaCost = 0f
        var avgDanger = 0f

        for (point in samplePoints) {
            val blockPos = BlockPos.containing(point)
            val areaType = world.getAreaType(blockPos)
            avgAreaCost += filter.getCost(areaType)
            avgDanger += filter.getDangerMultiplier(point)
        }

        avgAreaCost /= samplePoints.size
        avgDanger /= samplePoints.size

        return distance.toFloat() * avgAreaCost * avgDanger
    }

    /**
     * Only WALK, STEP_UP, DROP and NONE count as smoothable; every other tag returns false.
     */
    fun isSmoothableEdge(edgeTag: Path.EdgeTag): Boolean {
        return when (edgeTag) {
            Path.EdgeTag.WALK, Path.EdgeTag.STEP_UP, Path.EdgeTag.DROP, Path.EdgeTag.NONE -> true
            else -> false
        }
    }

    /**
     * Returns the same sorted anchor indices that smooth uses to split the path.
     */
    fun getAnchorPoints(nodes: List<Path.PathNode>): List<Int> {
        return findAnchorPoints(nodes)
    }
}
