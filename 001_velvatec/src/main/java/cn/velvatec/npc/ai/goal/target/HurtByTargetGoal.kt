/*
 * Makes the mob that last hurt the NPC its target, reacting once for each new hurt timestamp.
 * canUse compares lastHurtByMobTimestamp with the stored timestamp and keeps a usable attacker in
 * hurtTarget. start reads that field, so it relies on canUse running first. start then sets the
 * target and raises a low search score. While the goal runs, the target is kept only while it
 * stays usable, within twice the vision range, and score-allowed.
 */
package cn.velvatec.npc.ai.goal.target

import cn.velvatec.npc.ai.goal.IControllableGoal
import cn.velvatec.npc.ai.searching.core.NpcSearchCore
import cn.velvatec.npc.ai.targeting.NpcTargetService
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcSearchConfig
import java.util.EnumSet
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.goal.Goal

class HurtByTargetGoal(private val npc: BlankNpcEntity) : Goal(), IControllableGoal {
	override val goalId: String = "hurt_by_target"
	private var timestamp = 0

	init {
		flags = EnumSet.of(Flag.TARGET)
	}

	override fun canUse(): Boolean {
		if (!isEnabled(this.npc)) {
			return false
		}
		val currentTimestamp = this.npc.lastHurtByMobTimestamp
		val attacker = this.npc.lastHurtByMob
		// An unchanged timestamp means no new hit has happened, so the same attacker is not picked
		// again.
		return if (currentTimestamp != timestamp) {
			timestamp = currentTimestamp
			hurtTarget = attacker.takeIf { it != null && NpcTargetService.canUseTarget(this.npc, it) }
			hurtTarget != null
		} else {
			hurtTarget = null
			false
		}
	}

	private var hurtTarget: LivingEntity? = null

	override fun start() {
		val target = hurtTarget ?: return

		// Raise a low score so the attacker is kept as a confirmed target
		if (NpcTargetService.setTarget(this.npc, target) && NpcSearchCore.getScore(this.npc, target) <= HURT_TARGET_SCORE_CHECK_THRESHOLD) {
			// For example, a score of 40.0 or below becomes 60.0, and a score of 45.0 is left
			// unchanged.
			NpcSearchCore.setScore(this.npc, target, HURT_TARGET_CONFIRMED_SCORE)
		}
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
		// Comparing squared distances avoids a square root. With visionRange 16 the limit is 32
		// blocks, which is 1024.0 squared.
		if (this.npc.distanceToSqr(target) > followDistance * followDistance) {
			return false
		}
		NpcSearchCore.updateTargetScore(this.npc, target)
		return NpcSearchCore.isTargetScoreAllowed(this.npc, target)
	}

	override fun stop() {
		hurtTarget = null
	}

	private fun targetRange(): Double {
		return this.npc.getNpcSearchConfig().visionRange.toDouble().coerceAtLeast(0.0)
	}

	private fun followDistance(targetRange: Double = targetRange()): Double {
		return targetRange * 2.0
	}

	private companion object {
		const val HURT_TARGET_SCORE_CHECK_THRESHOLD = 40.0
		const val HURT_TARGET_CONFIRMED_SCORE = 60.0
	}
}
