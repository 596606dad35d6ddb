/*
 * Tests faction rules and the targeting and combat-spacing services built on them. Each test
 * places entities in the shared overworld at y 64, z 8300, with each test using its own x range.
 * npc() creates a BlankNpcEntity, adds it to the level and then assigns its faction. The tests
 * cover default player relations, directed relations between custom factions, target refusal and
 * clearing, fallback when a faction is deleted, and the horizontal spacing checks. The faction
 * test removes its factions in a finally block so that later tests see only the built-in ones.
 */
package cn.velvatec.npc.ai

import cn.velvatec.npc.NpcTestWorld.level
import cn.velvatec.npc.NpcTestWorld.player
import cn.velvatec.npc.ai.faction.core.NpcFactionService
import cn.velvatec.npc.ai.faction.data.NpcFactionRelation.FRIENDLY
import cn.velvatec.npc.ai.faction.data.NpcFactionRelation.HOSTILE
import cn.velvatec.npc.ai.faction.data.NpcFactionRelation.NEUTRAL
import cn.velvatec.npc.ai.searching.core.NpcSearchCore
import cn.velvatec.npc.ai.targeting.NpcTargetService
import cn.velvatec.npc.control.combat_spacing.CombatSpacingService
import cn.velvatec.npc.control.combat_spacing.CombatSpacingState
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.monster.Zombie
import net.minecraft.world.level.GameType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NpcFactionTargetingTest {
    /**
     * The faction is set after addFreshEntity, so the NPC is already in the level when it receives
     * it.
     */
    private fun npc(x: Double, faction: String): BlankNpcEntity = BlankNpcSpawnService.create(level)!!.also {
        it.moveTo(x, 64.0, 8300.0, 0.0F, 0.0F)
        level.addFreshEntity(it)
        NpcFactionService.setNpcFaction(it, faction)
    }

    private fun <T : LivingEntity> place(entity: T, x: Double): T = entity.also {
        it.moveTo(x, 64.0, 8300.0, 0.0F, 0.0F)
        level.addFreshEntity(it)
    }

    @Test
    fun factionsDecideWhichTargetsAnNpcTakesAndKeeps() {
        val defaults = NpcFactionService.getAllFactions().associate { it.id to it.defaultPlayerRelation }
        // The built-in friendly, neutral and hostile factions default to the player relation that
        // matches their ids.
        assertEquals(listOf(FRIENDLY, NEUTRAL, HOSTILE), listOf("friendly", "neutral", "hostile").map { defaults[it] })
        val guard = npc(8300.0, "hostile")
        val player = place(player("sample_ai_prey"), 8304.0)
        assertEquals(HOSTILE, NpcFactionService.getRelationToTarget(guard, player))
        assertTrue(NpcTargetService.setTarget(guard, player))
        assertSame(player, NpcTargetService.getCurrentTarget(guard))
        // The player is 4 blocks from the guard, and the test expects the target it set to be the
        // only basic target.
        assertEquals(listOf<LivingEntity>(player), NpcTargetService.getBasicTargets(guard))

        // Once the player is in creative mode, the kept target should be cleared within range 32,
        // and a second hostile NPC refuses it as a new target.
        player.setGameMode(GameType.CREATIVE)
        assertTrue(NpcTargetService.shouldClearTarget(guard, player, 32.0))
        val second = npc(8301.0, "hostile")
        assertFalse(NpcTargetService.setTarget(second, player))
        listOf(player, guard, second).forEach { it.discard() }
    }

    @Test
    fun relationsApplyBothWaysUnlessSetForwardAndDeletedFactionsFallBackToNeutral() {
        try {
            assertTrue(NpcFactionService.createFaction("SAMPLE_Red", "Red"))
            // Faction ids are expected to be case-insensitive: after "SAMPLE_Red" exists,
            // "sample_red" is refused, and later calls use the lower-case id.
            assertFalse(NpcFactionService.createFaction("sample_red", "Again"))
            assertTrue(NpcFactionService.createFaction("sample_blue", "Blue"))
            assertTrue(NpcFactionService.setRelation("sample_red", "sample_blue", HOSTILE))
            // A relation set in one direction also applies in reverse until the reverse is set on
            // its own. The next call changes only blue to red.
            assertEquals(HOSTILE, NpcFactionService.getRelation("sample_blue", "sample_red"))
            assertTrue(NpcFactionService.setRelation("sample_blue", "sample_red", FRIENDLY))
            assertEquals(FRIENDLY to HOSTILE, NpcFactionService.getRelation("sample_blue", "sample_red") to NpcFactionService.getRelation("sample_red", "sample_blue"))
            // A faction is friendly to itself, and an unknown id reads as neutral.
            assertEquals(FRIENDLY, NpcFactionService.getRelation("sample_red", "sample_red"))
            assertEquals(NEUTRAL, NpcFactionService.getRelation("sample_red", "no such"))

            val red = npc(8310.0, "sample_red")
            val blue = npc(8313.0, "sample_blue")
            assertTrue(NpcTargetService.setTarget(red, blue))
            // Blue is friendly towards red, so the target is refused and blue's target stays null.
            assertFalse(NpcTargetService.setTarget(blue, red))
            assertNull(blue.target)
            // The NPCs are 3 blocks apart. With a score of 60, the target is kept at 5 and cleared
            // at 2, which is consistent with the third argument acting as a range.
            NpcSearchCore.setScore(red, blue, 60.0)
            assertFalse(NpcTargetService.shouldClearTarget(red, blue, 5.0))
            assertTrue(NpcTargetService.shouldClearTarget(red, blue, 2.0))

            assertTrue(NpcFactionService.deleteFaction("sample_blue"))
            // Deleting a faction moves its NPCs to "neutral", so the relation falls back as well.
            assertEquals("neutral", NpcFactionService.getNpcFactionId(blue))
            assertEquals(NEUTRAL, NpcFactionService.getRelationToTarget(red, blue))
            red.discard()
            blue.discard()
        } finally {
            NpcFactionService.deleteFaction("sample_red")
            NpcFactionService.deleteFaction("sample_blue")
        }
    }

    @Test
    fun combatSpacingMeasuresTheHorizontalGapAgainstTheSmallerAttackDistance() {
        val npc = npc(8320.0, "hostile")
        // Without a target, the spacing check reports DISABLED.
        assertEquals(CombatSpacingState.DISABLED, CombatSpacingService.evaluate(npc).state)
        val zombie = place(Zombie(EntityType.ZOMBIE, level), 8324.0)
        // The zombie is raised 6 blocks, yet the current distance is 4.0, the x gap 8324 − 8320,
        // so height is ignored.
        zombie.setPos(8324.0, 70.0, 8300.0)
        assertTrue(NpcTargetService.setTarget(npc, zombie))

        CombatSpacingService.setAttackDistance(npc, 3.0)
        val far = CombatSpacingService.evaluate(npc)
        // With only the NPC's attack distance set to 3, the test expects a required distance of
        // 1.5.
        assertEquals(Triple(CombatSpacingState.TOO_FAR, 4.0, 1.5), Triple(far.state, far.currentDistance, far.requiredDistance))

        // After the zombie's attack distance is set to 1, a gap of 1.03 counts as AT_DISTANCE and
        // a gap of 0.5 as TOO_CLOSE.
        CombatSpacingService.setAttackDistance(zombie, 1.0)
        zombie.setPos(8321.03, 64.0, 8300.0)
        assertEquals(CombatSpacingState.AT_DISTANCE, CombatSpacingService.evaluate(npc).state)
        zombie.setPos(8320.5, 64.0, 8300.0)
        assertEquals(CombatSpacingState.TOO_CLOSE, CombatSpacingService.evaluate(npc).state)

        CombatSpacingService.setAttackDistance(zombie, Double.NaN)
        // A NaN attack distance on the zombie is disregarded, and the required distance goes back
        // to 1.5.
        assertEquals(1.5, CombatSpacingService.evaluate(npc).requiredDistance)
        zombie.discard()
        // Discarding the target turns the check back to DISABLED.
        assertEquals(CombatSpacingState.DISABLED, CombatSpacingService.evaluate(npc).state)
        npc.discard()
    }
}
