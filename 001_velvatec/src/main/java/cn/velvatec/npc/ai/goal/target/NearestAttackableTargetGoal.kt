/*
 * Picks a target through NpcTargetService and keeps it while it stays valid, using the TARGET
 * flag. canUse asks getTarget for a candidate and succeeds only if setTarget accepts it, so the
 * target is already set when the goal starts. canContinueToUse checks the current target again,
 * drops it beyond twice the vision range, and refreshes its search score before asking whether
 * that score is still allowed.
 */
package cn.velvatec.npc.ai.goal.target

import cn.velvatec.npc.ai.goal.IControllableGoal
import cn.velvatec.npc.ai.searching.core.NpcSearchCore
import cn.velvatec.npc.ai.targeting.NpcTargetService
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcSearchConfig
import java.util.EnumSet
import net.minecraft.world.entity.ai.goal.Goal

class NearestAttackableTargetGoal(private val npc: BlankNpcEntity) : Goal(), IControllableGoal {
	override val goalId: String = "nearest_attackable_target"

	init {
		flags = EnumSet.of(Flag.TARGET)
	}

	override fun canUse(): Boolean {
		if (!isEnabled(this.npc)) {
			return false
		}
		val target = NpcTargetService.getTarget(this.npc) ?: return false
		return NpcTargetService.setTarget(this.npc, target)
	}

	override fun canContinueToUse(): Boolean {
		if (!isEnabled(this.npc)) {
			return false
		}
		val target = NpcTargetService.getCurrentTarget(this.npc) ?: return false
		if (!NpcTargetService.canUseTarget(this.npc, target)) {
			return false
		}
		val followDistance = followDistance()
		if (this.npc.distanceToSqr(target) > followDistance * followDistance) {
			return false
		}
		// The score is refreshed before the check so that the decision uses this tick's value.
		NpcSearchCore.updateTargetScore(this.npc, target)
		return NpcSearchCore.isTargetScoreAllowed(this.npc, target)
	}

	private fun targetRange(): Double {
		return this.npc.getNpcSearchConfig().visionRange.toDouble().coerceAtLeast(0.0)
	}

	private fun followDistance(targetRange: Double = targetRange()): Double {
		return targetRange * 2.0
	}
}
