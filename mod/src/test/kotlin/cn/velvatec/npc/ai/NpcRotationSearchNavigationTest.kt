/*
 * Tests how an NPC's rotation decides what it sees, how the search score grows and is lowered by a
 * wall, how a mob plans and follows a path, and how navigation modifiers are replaced. Each test
 * places its blocks and entities in its own region of the shared overworld and removes them in a
 * finally block, or at the end of the test. The search test sets the level's game time itself, so
 * each score change is tied to ticks the test chooses.
 */
package cn.velvatec.npc.ai

import cn.velvatec.npc.NpcTestWorld.level
import cn.velvatec.npc.ai.navigation.PathService
import cn.velvatec.npc.ai.navigation.core.NavFilter
import cn.velvatec.npc.ai.navigation.core.PathRequestStatus
import cn.velvatec.npc.ai.navigation.modifier.NavModifier
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationApi
import cn.velvatec.npc.ai.searching.core.NpcSearchCore
import cn.velvatec.npc.ai.searching.vision.NpcSearchVision
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.npc.util.path.NavAreaType
import cn.velvatec.tools.util.Side
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.monster.Zombie
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NpcRotationSearchNavigationTest {
    private fun npc(x: Double, z: Double): BlankNpcEntity = BlankNpcSpawnService.create(level)!!.also {
        it.moveTo(x, 64.0, z, 0.0F, 0.0F)
        level.addFreshEntity(it)
    }

    private fun zombie(x: Double, z: Double): Zombie = Zombie(EntityType.ZOMBIE, level).also {
        it.moveTo(x, 64.0, z, 0.0F, 0.0F)
        level.addFreshEntity(it)
    }

    @Test
    fun theNpcsRotationDecidesWhatItSeesAndOnWhichSideATargetLies() {
        val npc = npc(8500.0, 8500.0)
        // 450 is taken modulo 360, which gives a body yaw of 90.
        assertTrue(NpcRotationApi.setImmediateYaw(npc, 450.0F))
        assertEquals(90.0F, NpcRotationApi.bodyYaw(npc), 1.0e-3F)
        // Builds a world point offset by dx and dz from the NPC, at the same height.
        val at = { dx: Double, dz: Double -> npc.position().add(dx, 0.0, dz) }
        // Yaw 90 faces -X; its left is +Z.
        assertEquals(
            listOf(Side.FRONT, Side.LEFT, Side.BACK, Side.RIGHT),
            listOf(at(-5.0, 0.0), at(0.0, 5.0), at(5.0, 0.0), at(0.0, -5.0)).map { NpcRotationApi.targetSide(npc, it) },
        )
        // With a field of view of 90: the point (−5, 2) lies 21.8° off forward and is seen, while
        // (−5, 6) lies 50.2° off and is not, which is consistent with a 45° half-angle.
        assertTrue(NpcRotationApi.canSee(npc, at(-5.0, 2.0), 90.0, 0.0F))
        assertFalse(NpcRotationApi.canSee(npc, at(-5.0, 6.0), 90.0, 0.0F))
        // Forward is −X, so (−1, 5) lies 78.7° off. It is seen only with the fourth argument at
        // 90, which is consistent with that argument turning the view towards +Z.
        assertTrue(NpcRotationApi.canSee(npc, at(-1.0, 5.0), 90.0, 90.0F))
        // A NaN field of view sees nothing, even straight ahead.
        assertFalse(NpcRotationApi.canSee(npc, at(-5.0, 0.0), Double.NaN, 0.0F))
        // The point (−3, 1) is on the left; passing true is expected to report the opposite side.
        assertEquals(Side.LEFT to Side.RIGHT, NpcRotationApi.lateralSide(npc, at(-3.0, 1.0), false) to NpcRotationApi.lateralSide(npc, at(-3.0, 1.0), true))
        npc.discard()
    }

    @Test
    fun aTargetInSightGainsScoreUntilItIsFoundAndAWallHidesIt() {
        val npc = npc(8600.0, 8600.0)
        val prey = zombie(8604.0, 8600.0)
        // A 3×3 wall at x 8602, y 64–66 and z 8599–8601 stands between the NPC at x 8600 and the
        // prey at x 8604.
        val wall = (64..66).flatMap { y -> (8599..8601).map { z -> BlockPos(8602, y, z) } }
        try {
            // Game time is set explicitly, so each score change follows ticks the test controls.
            val start = level.gameTime + 1
            level.setGameTime(start)
            // All 12 rays reach the prey, and the 4-block gap gives a distance correction of 2.
            assertEquals(12, NpcSearchVision.visibleRayCount(npc, prey))
            assertEquals(2, NpcSearchVision.distanceCorrection(npc, prey))
            assertNull(NpcSearchCore.getSearchTarget(npc, listOf(prey)))
            assertNull(NpcSearchCore.getSearchTarget(npc, listOf(prey)))
            // Two calls in the same tick leave no target found yet and a score of 11.
            assertEquals(11.0, NpcSearchCore.getScore(npc, prey))
            level.setGameTime(start + 4)
            // Four ticks later the score is enough for the prey to be returned as the target.
            assertSame(prey, NpcSearchCore.getSearchTarget(npc, listOf(prey)))
            assertTrue(NpcSearchCore.isTargetScoreAllowed(npc, prey))

            // Flag 3 makes the stone placement send block updates and notify clients.
            wall.forEach { level.setBlock(it, Blocks.STONE.defaultBlockState(), 3) }
            // With the wall in place no ray gets through, and the occlusion correction equals the
            // full 12 rays.
            assertEquals(0 to 12, NpcSearchVision.visibleRayCount(npc, prey) to NpcSearchVision.occlusionCorrection(npc, prey))
            level.setGameTime(start + 10)
            assertNull(NpcSearchCore.getSearchTarget(npc, listOf(prey)))
            // Six ticks later there is still no target, and the score is 55 minus the occlusion
            // correction of 12.
            assertEquals(55.0 - 12.0, NpcSearchCore.getScore(npc, prey))
        } finally {
            wall.forEach { level.removeBlock(it, false) }
            npc.discard()
            prey.discard()
        }
    }

    @Test
    fun aMobPlansAPathAlongAFloorAndFollowsIt() {
        // The floor is 13 × 5 stone blocks at y 63, under x 8700–8712 and z 8698–8702, so the mob
        // walks at y 64.
        val floor = (8700..8712).flatMap { x -> (8698..8702).map { z -> BlockPos(x, 63, z) } }
        floor.forEach { level.setBlock(it, Blocks.STONE.defaultBlockState(), 3) }
        val walker = zombie(8700.5, 8700.5)
        try {
            assertTrue(PathService.canPlanTo(walker, 8710.5, 64.0, 8700.5))
            val path = PathService.planAndFollowTo(walker, 8710.5, 64.0, 8700.5)
            assertNotNull(path)
            path!!
            assertTrue(path.reachesTarget)
            // The target block is the floor block under 8710.5, and the path starts at the
            // walker's own block.
            assertEquals(BlockPos(8710, 64, 8700), path.target)
            assertEquals(BlockPos(8700, 64, 8700), path.nodes.first().pos)
            // The last node only has to be within Manhattan distance 1 of the target.
            assertTrue(path.nodes.last().pos.distManhattan(path.target) <= 1)
            // The status is FOLLOWING while the path is active; stop removes it, and the lookup
            // then returns null.
            assertEquals(PathRequestStatus.FOLLOWING, PathService.getActiveStatus(walker.uuid)?.status)
            PathService.stop(walker)
            assertNull(PathService.getActiveStatus(walker.uuid))
        } finally {
            PathService.stop(walker)
            walker.discard()
            floor.forEach { level.removeBlock(it, false) }
        }
    }

    @Test
    fun anAreaAModifierForbadeIsWalkableAgainWithoutThatModifier() {
        val filter = NavFilter.default()
        // An area cost of Float.MAX_VALUE makes water unwalkable.
        filter.applyModifiers(listOf(NavModifier.AreaCost(mapOf(NavAreaType.WATER to Float.MAX_VALUE), "flood")))
        assertFalse(filter.isAreaWalkable(NavAreaType.WATER))
        // Applying an empty list makes water walkable again, so applyModifiers replaces the
        // earlier modifiers instead of adding to them.
        filter.applyModifiers(emptyList())
        assertTrue(filter.isAreaWalkable(NavAreaType.WATER))
    }
}
