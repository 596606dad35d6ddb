/*
 * Builds the candidate edges leaving one block position for a 3D path search, each a triple of
 * target block, edge tag and cost. expand runs the movement kinds in a fixed order: walk, step up,
 * jump, gap, drop, ladder, swim, fly. Every kind appends to one shared list. Each kind checks
 * NavFilter for forbidden zones, walkability, area cost and a danger multiplier, and checks
 * NavWorld for area type, solid support and collisions of the agent's bounding box. Jump, gap and
 * swim edges also need bit flags in PathQuery. injectDynamicLinks can then add filter-supplied
 * links to the same list. Nothing is deduplicated, so one target may appear twice with different
 * tags or costs.
 */
package cn.velvatec.npc.ai.navigation.planning

import cn.velvatec.npc.ai.navigation.core.NavAgentProfile
import cn.velvatec.npc.ai.navigation.core.NavFilter
import cn.velvatec.npc.ai.navigation.core.NavWorld
import cn.velvatec.npc.ai.navigation.core.Path
import cn.velvatec.npc.ai.navigation.core.PathQuery
import cn.velvatec.npc.util.path.NavAreaType
import net.minecraft.core.BlockPos
import net.minecraft.world.phys.Vec3

/**
 * Multi-layer neighbor expansion for 3D pathfinding.
 */
object PathNeighborExpander {

    // --- Direction constants ---
    private val HORIZONTAL_DIRS: List<BlockPos> = listOf(
        BlockPos(1, 0, 0),   // East
        BlockPos(-1, 0, 0),  // West
        BlockPos(0, 0, 1),   // South
        BlockPos(0, 0, -1)   // North
    )

    /**
     * expandStepUp and expandDrop compare their dirs argument to this list by identity (===) to
     * turn on corner checks and the 1.414 multiplier, so a copy with equal contents would skip
     * both.
     */
    private val DIAGONAL_DIRS: List<BlockPos> = listOf(
        BlockPos(1, 0, 1),   // SE
        BlockPos(1, 0, -1),  // NE
        BlockPos(-1, 0, 1),  // SW
        BlockPos(-1, 0, -1)  // NW
    )

    /**
     * Expand the neighbor set for a given position.
     *
     * Returns a list of (neighborBlockPos, edgeTag, edgeCost) triples.
     * Except for ladder edges, the cost already incorporates [NavFilter.getDangerMultiplier].
     */
    fun expand(
        world: NavWorld,
        pos: BlockPos,
        agent: NavAgentProfile,
        filter: NavFilter,
        query: PathQuery,
        allowDiagonal: Boolean
    ): List<Triple<BlockPos, Path.EdgeTag, Float>> {
        // All expanders append to this single list, so its entries come out grouped in the
        // numbered order below.
        val neighbors = ArrayList<Triple<BlockPos, Path.EdgeTag, Float>>()

        // 1. WALK horizontal
        expandWalk(neighbors, world, pos, agent, filter, HORIZONTAL_DIRS)
        // Diagonal walking has its own routine instead of reusing expandWalk, because it must also
        // test the two orthogonal cells around the corner.
        if (allowDiagonal) {
            expandDiagonalWalk(neighbors, world, pos, agent, filter)
        }

        // 2. STEP_UP
        expandStepUp(neighbors, world, pos, agent, filter, HORIZONTAL_DIRS)
        if (allowDiagonal) {
            expandStepUp(neighbors, world, pos, agent, filter, DIAGONAL_DIRS)
        }

        // 3. JUMP (skill gate)
        expandJump(neighbors, world, pos, agent, filter, query)

        // 4. GAP BRIDGE (skill gate)
        expandGap(neighbors, world, pos, agent, filter, query)

        // 5. DROP_REACH
        expandDrop(neighbors, world, pos, agent, filter, HORIZONTAL_DIRS)
        if (allowDiagonal) {
            expandDrop(neighbors, world, pos, agent, filter, DIAGONAL_DIRS)
        }

        // 6. LADDER
        expandLadder(neighbors, world, pos, agent, filter)

        // 7. SWIM
        expandSwim(neighbors, world, pos, agent, filter, query)

        // 8. FLY
        expandFly(neighbors, world, pos, agent, filter)

        return neighbors
    }

    // === Walk ===

    private fun expandWalk(
        out: MutableList<Triple<BlockPos, Path.EdgeTag, Float>>,
        world: NavWorld, pos: BlockPos,
        agent: NavAgentProfile, filter: NavFilter,
        dirs: List<BlockPos>
    ) {
        // Each straight walk edge costs area cost times danger multiplier; for example, area cost
        // 1.0 with danger 2.0 gives 2.0.
        for (dir in dirs) {
            val next = pos.offset(dir)
            val nextVec = Vec3.atBottomCenterOf(next)
            if (filter.isInForbiddenZone(nextVec)) continue
            val area = world.getAreaType(next)
            if (!filter.isAreaWalkable(area)) continue
            if (!checkHeadroom(world, agent, nextVec)) continue
            if (!world.hasSolidSupport(next)) continue

            var cost = filter.getCost(area)
            cost *= filter.getDangerMultiplier(nextVec)
            out.add(Triple(next, Path.EdgeTag.WALK, cost))
        }
    }

    /**
     * A diagonal move passes the shared corner of two orthogonal cells. For dir (1,0,-1) those are
     * pos+(1,0,0) and pos+(0,0,-1), and both must be walkable and free of collision for the
     * agent's box.
     */
    private fun expandDiagonalWalk(
        out: MutableList<Triple<BlockPos, Path.EdgeTag, Float>>,
        world: NavWorld, pos: BlockPos,
        agent: NavAgentProfile, filter: NavFilter
    ) {
        for (dir in DIAGONAL_DIRS) {
            val next = pos.offset(dir)
            val nextVec = Vec3.atBottomCenterOf(next)
            if (filter.isInForbiddenZone(nextVec)) continue

            val area = world.getAreaType(next)
            if (!filter.isAreaWalkable(area)) continue

            // Check adjacent walkable blocks to avoid corner-cutting
            val n1 = pos.offset(dir.x, 0, 0)
            val n2 = pos.offset(0, 0, dir.z)
            if (!filter.isAreaWalkable(world.getAreaType(n1))) continue
            if (!filter.isAreaWalkable(world.getAreaType(n2))) continue

            // Check that the agent can physically pass between adjacent corners
            val n1Vec = Vec3.atBottomCenterOf(n1)
            val n2Vec = Vec3.atBottomCenterOf(n2)
            // These collision tests on the corner cells go further than the corner checks in
            // expandStepUp and expandDrop, which only test walkability.
            if (world.hasCollision(agent.getBoundingBox(n1Vec.x, n1Vec.y, n1Vec.z))) continue
            if (world.hasCollision(agent.getBoundingBox(n2Vec.x, n2Vec.y, n2Vec.z))) continue

            if (!checkHeadroom(world, agent, nextVec)) continue
            if (!world.hasSolidSupport(next)) continue

            // 1.414 approximates sqrt(2), the length of a one-block diagonal step; area cost 1.0
            // with danger 1.0 gives 1.414.
            var cost = filter.getCost(area) * 1.414f
            cost *= filter.getDangerMultiplier(nextVec)
            out.add(Triple(next, Path.EdgeTag.WALK, cost))
        }
    }

    // === Step Up ===

    private fun expandStepUp(
        out: MutableList<Triple<BlockPos, Path.EdgeTag, Float>>,
        world: NavWorld, pos: BlockPos,
        agent: NavAgentProfile, filter: NavFilter,
        dirs: List<BlockPos>
    ) {
        // A zero or negative step-up limit turns off step-up edges.
        if (agent.vertical.maxStepUp <= 0.0f) return

        for (dir in dirs) {
            val next = pos.offset(dir).above()
            val nextVec = Vec3.atBottomCenterOf(next)
            // The rise is always exactly one block, so an agent with maxStepUp below 1.0 (for
            // example 0.6) gets no step-up edges; expandJump may then offer that cell instead.
            val heightDiff = 1.0f  // 1 block up
            if (heightDiff > agent.vertical.maxStepUp) continue
            if (filter.isInForbiddenZone(nextVec)) continue

            val area = world.getAreaType(next)
            if (!filter.isAreaWalkable(area)) continue
            if (!checkHeadroom(world, agent, nextVec)) continue
            if (!world.hasSolidSupport(next)) continue

            // Diagonal step: both horizontal corner cells must be walkable
            // (otherwise the "step up" would pass through a wall corner)
            if (dirs === DIAGONAL_DIRS) {
                val n1 = pos.offset(dir.x, 0, 0)
                val n2 = pos.offset(0, 0, dir.z)
                if (!filter.isAreaWalkable(world.getAreaType(n1))) continue
                if (!filter.isAreaWalkable(world.getAreaType(n2))) continue
            }

            val dirMultiplier = if (dirs === DIAGONAL_DIRS) 1.414f else 1.0f
            // A step up costs 1.2 times a flat move. For a diagonal with area cost 1.0 that gives
            // 1.0 × 1.2 × 1.414 ≈ 1.697 before the danger multiplier.
            var cost = filter.getCost(area) * 1.2f * dirMultiplier
            cost *= filter.getDangerMultiplier(nextVec)
            out.add(Triple(next, Path.EdgeTag.STEP_UP, cost))
        }
    }

    // === Jump ===

    private fun expandJump(
        out: MutableList<Triple<BlockPos, Path.EdgeTag, Float>>,
        world: NavWorld, pos: BlockPos,
        agent: NavAgentProfile, filter: NavFilter,
        query: PathQuery
    ) {
        // Jumps need a policy other than NEVER and bit 1 of skillTypes. expandGap uses the same
        // bit, and injectDynamicLinks maps it to JUMP.
        if (query.skillPolicy == PathQuery.SkillPolicy.NEVER) return
        if (query.skillTypes and 1 == 0) return
        if (agent.vertical.maxJumpUp <= 0.0f) return

        for (dir in HORIZONTAL_DIRS) {
            // Only rises of 1 and 2 blocks are tried, however large maxJumpUp is.
            for (jumpHeight in 1..2) {
                val next = pos.offset(dir).above(jumpHeight)
                val nextVec = Vec3.atBottomCenterOf(next)
                // Jump targets are above maxStepUp and within maxJumpUp
                val heightDiff = jumpHeight.toFloat()
                // Heights that a step-up already covers are skipped, so one cell is not offered as
                // both STEP_UP and JUMP.
                if (heightDiff <= agent.vertical.maxStepUp) continue
                if (heightDiff > agent.vertical.maxJumpUp) continue
                if (filter.isInForbiddenZone(nextVec)) continue

                val area = world.getAreaType(next)
                if (!filter.isAreaWalkable(area)) continue
                if (!checkHeadroom(world, agent, nextVec)) continue
                if (!world.hasSolidSupport(next)) continue

                // The multiplier grows with height. With maxStepUp 1.0 and maxJumpUp 2.0, only
                // height 2 survives, at 1.5 + 2 × 0.5 = 2.5 times area cost.
                var cost = filter.getCost(area) * (1.5f + jumpHeight * 0.5f)
                cost *= filter.getDangerMultiplier(nextVec)
                out.add(Triple(next, Path.EdgeTag.JUMP, cost))
            }
        }
    }

    // === Gap Bridge ===

    private fun expandGap(
        out: MutableList<Triple<BlockPos, Path.EdgeTag, Float>>,
        world: NavWorld, pos: BlockPos,
        agent: NavAgentProfile, filter: NavFilter,
        query: PathQuery
    ) {
        if (query.skillPolicy == PathQuery.SkillPolicy.NEVER) return
        if (query.skillTypes and 1 == 0) return
        // A zero or negative bridging distance turns off gap edges.
        if (agent.vertical.maxGapBridge <= 0.0f) return

        for (dir in HORIZONTAL_DIRS) {
            // Scan for the nearest solid landing within maxGapBridge distance
            val maxGap = agent.vertical.maxGapBridge.toInt()
            var gapDist = 2
            while (gapDist <= maxGap) {
                val landingPos = pos.offset(dir.multiply(gapDist))
                val landingVec = Vec3.atBottomCenterOf(landingPos)
                if (filter.isInForbiddenZone(landingVec)) { gapDist++; continue }

                val area = world.getAreaType(landingPos)
                if (!filter.isAreaWalkable(area)) { gapDist++; continue }

                // Landing needs headroom clearance
                val clearance = agent.vertical.landingClearance
                // The landing box is lengthened upward by landingClearance, not headroomClearance,
                // so checkHeadroom is not used here.
                val landingAabb = agent.getBoundingBox(landingVec.x, landingVec.y, landingVec.z).expandTowards(0.0, clearance.toDouble(), 0.0)
                if (world.hasCollision(landingAabb)) { gapDist++; continue }
                if (!world.hasSolidSupport(landingPos)) { gapDist++; continue }

                // Require at least one unsupported or blocked cell between agent and landing
                var hasGap = false
                // Only the cells strictly between pos and the landing are checked; for gapDist 3
                // these are offsets 1 and 2. At least one of them must lack support or block the
                // agent. Otherwise the move is a plain walk and is not offered as a gap.
                for (checkDist in 1 until gapDist) {
                    val checkPos = pos.offset(dir.multiply(checkDist))
                    val checkVec = Vec3.atBottomCenterOf(checkPos)
                    val checkAabb = agent.getBoundingBox(checkVec.x, checkVec.y, checkVec.z)
                    if (!world.hasSolidSupport(checkPos) || world.hasCollision(checkAabb)) {
                        hasGap = true
                        break
                    }
                }
                if (!hasGap) { gapDist++; continue }

                // The cost grows with distance: gapDist 2 gives 3.0 times area cost. The edge is
                // tagged JUMP, the same as vertical jumps.
                var cost = filter.getCost(area) * (2.0f + gapDist * 0.5f)
                cost *= filter.getDangerMultiplier(landingVec)
                out.add(Triple(landingPos, Path.EdgeTag.JUMP, cost))
                // The loop stops only after a landing is accepted. Every rejected distance
                // increments gapDist and moves on to the next.
                break  // Found nearest landing in this direction
            }
        }
    }

    // === Drop Reach ===

    private fun expandDrop(
        out: MutableList<Triple<BlockPos, Path.EdgeTag, Float>>,
        world: NavWorld, pos: BlockPos,
        agent: NavAgentProfile, filter: NavFilter,
        dirs: List<BlockPos>
    ) {
        if (agent.vertical.maxDropDown <= 0.0f) return
        // The limit is truncated but kept at no less than 1. So 0.5 still allows a one-block drop,
        // and 3.9 allows three.
        val maxDrop = agent.vertical.maxDropDown.toInt().coerceAtLeast(1)

        for (dir in dirs) {
            val horizontalNext = pos.offset(dir)

            // Find the first solid landing by dropping from 1 to maxDrop blocks
            for (dropHeight in 1..maxDrop) {
                val next = horizontalNext.below(dropHeight)
                val nextVec = Vec3.atBottomCenterOf(next)
                if (filter.isInForbiddenZone(nextVec)) continue

                val area = world.getAreaType(next)
                if (!filter.isAreaWalkable(area)) continue
                val aabb = agent.getBoundingBox(nextVec.x, nextVec.y, nextVec.z)
                // Check landing clearance at landing position
                val headAabb = aabb.expandTowards(0.0, agent.vertical.landingClearance.toDouble(), 0.0)
                // The landing box is lengthened upward by landingClearance, so the body and the
                // space above it must be free.
                if (world.hasCollision(headAabb)) continue
                if (!world.hasSolidSupport(next)) continue

                // Check the path between start and landing is clear (no collisions mid-air)
                var pathClear = true
                // This checks the cells from one below horizontalNext down to just above the
                // landing. horizontalNext itself, at the same level as pos, is not
                // collision-tested here. For dropHeight 1 the loop is empty.
                for (checkY in 1 until dropHeight) {
                    val midPos = horizontalNext.below(checkY)
                    val midVec = Vec3.atBottomCenterOf(midPos)
                    val midAabb = agent.getBoundingBox(midVec.x, midVec.y, midVec.z)
                    if (world.hasCollision(midAabb)) {
                        pathClear = false
                        break
                    }
                }
                if (!pathClear) continue

                // Diagonal drop: ensure horizontal corners are walkable
                // so the agent doesn't clip through a wall corner
                if (dirs === DIAGONAL_DIRS) {
                    val n1 = pos.offset(dir.x, 0, 0)
                    val n2 = pos.offset(0, 0, dir.z)
                    if (!filter.isAreaWalkable(world.getAreaType(n1))) continue
                    if (!filter.isAreaWalkable(world.getAreaType(n2))) continue
                }

                // With preferNoFallDamage set, any drop over 3 blocks costs a flat 5.0, whatever
                // its height. Otherwise the cost grows linearly: drop 3 gives 3.0 and drop 4 gives
                // 3.5.
                val basePenalty = if (agent.vertical.preferNoFallDamage && dropHeight > 3) {
                    5.0f  // Heavy penalty for falling more than 3 blocks
                } else {
                    1.5f + dropHeight * 0.5f
                }
                val dirMultiplier = if (dirs === DIAGONAL_DIRS) 1.414f else 1.0f
                var cost = filter.getCost(area) * basePenalty * dirMultiplier
                cost *= filter.getDangerMultiplier(nextVec)
                out.add(Triple(next, Path.EdgeTag.DROP, cost))
                break // Only the first landing per direction
            }
        }
    }

    // === Ladder ===

    private fun expandLadder(
        out: MutableList<Triple<BlockPos, Path.EdgeTag, Float>>,
        world: NavWorld, pos: BlockPos,
        agent: NavAgentProfile, filter: NavFilter
    ) {
        // Ladder edges need the climbing flag and start only from a cell whose area type is
        // LADDER.
        if (!agent.vertical.canClimbLadder) return

        val currentArea = world.getAreaType(pos)
        if (currentArea != NavAreaType.LADDER) return

        // Ladder up
        val above = pos.above()
        val aboveArea = world.getAreaType(above)
        if (aboveArea == NavAreaType.LADDER) {
            // Ladder costs are fixed numbers: no area cost, danger multiplier or forbidden-zone
            // check applies to climbing between rungs.
            out.add(Triple(above, Path.EdgeTag.LADDER, 2.0f))
        } else {
            // Exit ladder at top
            val aboveVec = Vec3.atBottomCenterOf(above)
            // Leaving at the top needs headroom and solid support. Walkability and forbidden zones
            // are not checked on this branch.
            if (checkHeadroom(world, agent, aboveVec) && world.hasSolidSupport(above)) {
                out.add(Triple(above, Path.EdgeTag.LADDER, 2.5f))
            }
        }

        // Ladder down
        val below = pos.below()
        val belowArea = world.getAreaType(below)
        if (belowArea == NavAreaType.LADDER) {
            out.add(Triple(below, Path.EdgeTag.LADDER, 2.0f))
        } else {
            // Exit ladder at bottom
            if (world.hasSolidSupport(below)) {
                val belowVec = Vec3.atBottomCenterOf(below)
                // Leaving at the bottom needs support, walkability and no forbidden zone. This
                // branch does not check headroom.
                if (!filter.isInForbiddenZone(belowVec) && filter.isAreaWalkable(belowArea)) {
                    out.add(Triple(below, Path.EdgeTag.LADDER, 2.5f))
                }
            }
        }
    }

    // === Swim ===

    private fun expandSwim(
        out: MutableList<Triple<BlockPos, Path.EdgeTag, Float>>,
        world: NavWorld, pos: BlockPos,
        agent: NavAgentProfile, filter: NavFilter,
        query: PathQuery
    ) {
        // Swimming needs the agent flag, a policy other than NEVER and bit 0x10 of skillTypes. The
        // agent must also already be in a WATER cell.
        if (!agent.vertical.canSwim) return
        if (query.skillPolicy == PathQuery.SkillPolicy.NEVER) return
        if (query.skillTypes and 0x10 == 0) return

        val currentArea = world.getAreaType(pos)
        val inWater = currentArea == NavAreaType.WATER
        if (!inWater) return

        // Four horizontal moves plus straight up and down; the list is rebuilt on each call.
        val allDirs = HORIZONTAL_DIRS + listOf(
            BlockPos(0, 1, 0),   // Ascend
            BlockPos(0, -1, 0)   // Descend
        )

        for (dir in allDirs) {
            val next = pos.offset(dir)
            val nextVec = Vec3.atBottomCenterOf(next)
            if (filter.isInForbiddenZone(nextVec)) continue

            val nextArea = world.getAreaType(next)
            if (nextArea == NavAreaType.WATER) {
                // Water-to-water: apply ascend/descend rate multiplier for vertical movement
                val swimCost = if (dir.y != 0) {
                    val rate = if (dir.y > 0) agent.vertical.swimAscendRate else agent.vertical.swimDescendRate
                    // Vertical swim cost is the inverse of the rate, clamped at 0.1, so the
                    // multiplier is at most 10. Rate 0.5 gives twice the area cost, and a rate of
                    // zero or less gives ten times.
                    filter.getCost(nextArea) * (1.0f / rate.coerceAtLeast(0.1f))
                } else {
                    // Level swimming costs 1.5 times the area cost of the next water cell.
                    filter.getCost(nextArea) * 1.5f
                }
                out.add(Triple(next, Path.EdgeTag.SWIM, swimCost * filter.getDangerMultiplier(nextVec)))
            } else if (filter.isAreaWalkable(nextArea) && world.hasSolidSupport(next) && dir.y >= 0) {
                // Water-to-land: exit water
                if (!checkHeadroom(world, agent, nextVec)) continue
                // Leaving the water needs a walkable, supported, non-water target that is level or
                // above, never below. It costs twice its area cost and keeps the SWIM tag.
                var cost = filter.getCost(nextArea) * 2.0f
                cost *= filter.getDangerMultiplier(nextVec)
                out.add(Triple(next, Path.EdgeTag.SWIM, cost))
            }
        }
    }

    // === Fly ===

    private fun expandFly(
        out: MutableList<Triple<BlockPos, Path.EdgeTag, Float>>,
        world: NavWorld, pos: BlockPos,
        agent: NavAgentProfile, filter: NavFilter
    ) {
        // Flying needs both FLY movement mode and the canFly flag.
        if (agent.movementMode != NavAgentProfile.MovementMode.FLY || !agent.vertical.canFly) return

        // Fly: 3D free expansion — only check AABB collision, no ground support needed
        val flyDirs = ArrayList<BlockPos>()
        // Pure vertical
        flyDirs.add(BlockPos(0, 1, 0))   // Up
        // Every fly direction built here has y of +1 or −1, except the level straight horizontal moves.
        flyDirs.add(BlockPos(0, -1, 0))  // Down
        // Horizontal at various heights
        for (h in HORIZONTAL_DIRS) {
            // Together with the two pure vertical moves this makes 22 directions. Level diagonal
            // moves are not included.
            flyDirs.add(BlockPos(h.x, 0, h.z))   // Forward-level
            flyDirs.add(BlockPos(h.x, 1, h.z))   // Forward-up
            flyDirs.add(BlockPos(h.x, -1, h.z))  // Forward-down
        }
        // Diagonal horizontal at various heights
        for (d in DIAGONAL_DIRS) {
            flyDirs.add(BlockPos(d.x, 1, d.z))
            flyDirs.add(BlockPos(d.x, -1, d.z))
        }

        // Flight ignores area type, walkability and filter.getCost. Only forbidden zones and body
        // collision can reject a direction.
        for (dir in flyDirs) {
            val next = pos.offset(dir)
            val nextVec = Vec3.atBottomCenterOf(next)
            if (filter.isInForbiddenZone(nextVec)) continue

            // Fly: only check AABB collision, don't require ground support
            val bodyAabb = agent.getBoundingBox(nextVec.x, nextVec.y, nextVec.z)
            if (world.hasCollision(bodyAabb)) continue

            // Cost based on vertical rate and direction
            val baseCost = when {
                // Vertical components cost the inverse of the rate, clamped at 0.1. For example,
                // flyAscendRate 2.0 gives 0.5, and a diagonal climb then costs 0.5 × 1.414 ≈
                // 0.707.
                dir.y > 0 -> 1.0f / agent.vertical.flyAscendRate.coerceAtLeast(0.1f)
                dir.y < 0 -> 1.0f / agent.vertical.flyDescendRate.coerceAtLeast(0.1f)
                else -> 1.5f  // Horizontal flight
            }
            val distMultiplier = when {
                // Moves along all three axes scale by sqrt(3), and two-axis moves with a vertical
                // part by sqrt(2). Level and pure vertical moves keep 1.0.
                dir.x != 0 && dir.z != 0 && dir.y != 0 -> 1.732f  // 3D diagonal: sqrt(3)
                dir.x == 0 && dir.z == 0 -> 1.0f                  // Pure vertical
                dir.y == 0 -> 1.0f                                // Horizontal
                else -> 1.414f                                     // 2D diagonal with vertical
            }
            val cost = baseCost * distMultiplier * filter.getDangerMultiplier(nextVec)
            out.add(Triple(next, Path.EdgeTag.FLY, cost))
        }
    }

    // === Helpers ===

    private fun checkHeadroom(world: NavWorld, agent: NavAgentProfile, pos: Vec3): Boolean {
        // With zero or negative clearance this returns true without testing any collision, not
        // even the bare body box.
        val headroom = agent.vertical.headroomClearance
        if (headroom <= 0.0f) return true
        val footAabb = agent.getBoundingBox(pos.x, pos.y, pos.z)
        // The agent's box at the target is extended upward by the clearance, and the whole column
        // must be free of collision.
        val headAabb = footAabb.expandTowards(0.0, headroom.toDouble(), 0.0)
        return !world.hasCollision(headAabb)
    }

    // === Dynamic Links ===

    /**
     * Inject dynamic links that originate near [pos].
     * Only links whose `from` is within 1.5 blocks of the current position are considered.
     */
    fun injectDynamicLinks(
        neighbors: MutableList<Triple<BlockPos, Path.EdgeTag, Float>>,
        pos: BlockPos,
        filter: NavFilter,
        query: PathQuery
    ) {
        // Links come from the filter, not the world, so they can differ from one filter to the
        // next.
        val links = filter.getDynamicLinks()
        if (links.isEmpty()) return
        val posVec = Vec3.atBottomCenterOf(pos)

        for (link in links) {
            // 2.25 is 1.5 squared, which compares squared distances without a square root.
            if (posVec.distanceToSqr(link.from) > 2.25) continue  // within 1.5 blocks
            val linkEnd = BlockPos.containing(link.to)
            // The length is measured from pos's bottom center to link.to, not from link.from.
            val linkLen = posVec.distanceTo(link.to).toFloat()
            if (linkLen > link.maxLength) continue
            // Skill gate: if link requires skills, check they match query
            if (link.requires != 0 && (query.skillTypes and link.requires) == 0) continue
            // Determine edge tag based on required skill
            val edgeTag = when {
                // Lower bits win: a link needing 0x12 is tagged DASH, not SWIM. The gate above
                // accepts a link when the query shares any one of its required bits.
                link.requires and 1 != 0 -> Path.EdgeTag.JUMP
                link.requires and 2 != 0 -> Path.EdgeTag.DASH
                link.requires and 4 != 0 -> Path.EdgeTag.CLIMB
                link.requires and 8 != 0 -> Path.EdgeTag.FLY
                link.requires and 0x10 != 0 -> Path.EdgeTag.SWIM
                link.requires and 0x20 != 0 -> Path.EdgeTag.VAULT
                else -> Path.EdgeTag.WALK  // Generic link, no skill needed
            }
            // link.to is floored to its containing block. The link's own cost is used unchanged,
            // with no danger multiplier or forbidden-zone check.
            neighbors.add(Triple(linkEnd, edgeTag, link.cost))
        }
    }
}
