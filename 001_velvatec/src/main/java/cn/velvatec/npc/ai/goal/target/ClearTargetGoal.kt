/*
 * Drops the NPC's direct target once NpcTargetService judges it should be cleared within twice the
 * vision range, using the TARGET flag. canUse stores that target in clearTarget and start hands it
 * to clearTarget, so start depends on canUse having just run.
 */
package cn.velvatec.npc.ai.goal.target

import cn.velvatec.npc.ai.goal.IControllableGoal
import cn.velvatec.npc.ai.targeting.NpcTargetService
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcSearchConfig
import java.util.EnumSet
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.goal.Goal

class ClearTargetGoal(private val npc: BlankNpcEntity) : Goal(), IControllableGoal {
	override val goalId: String = "clear_target"
	private var clearTarget: LivingEntity? = null

	init {
		flags = EnumSet.of(Flag.TARGET)
	}

	override fun canUse(): Boolean {
		if (!isEnabled(this.npc)) {
			return false
		}
		val target = NpcTargetService.getDirectTarget(this.npc) ?: return false
		if (!NpcTargetService.shouldClearTarget(this.npc, target, maxDistance())) {
			return false
		}
		clearTarget = target
		return true
	}

	override fun start() {
		NpcTargetService.clearTarget(this.npc, clearTarget)
	}

	private fun maxDistance(): Double {
		// A negative vision range is clamped to 0 before doubling, so visionRange 16 gives 32.0
		// and visionRange -5 gives 0.0.
		return this.npc.getNpcSearchConfig().visionRange.toDouble().coerceAtLeast(0.0) * 2.0
	}
}
