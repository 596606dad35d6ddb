/*
 * Keeps the NPC facing the point that NpcRotationStaring resolves, updating every tick while the
 * goal's enabled check passes, and claims only the LOOK flag.
 */
package cn.velvatec.npc.ai.goal.rotation

import cn.velvatec.npc.ai.goal.IControllableGoal
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationCenter
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationStaring
import cn.velvatec.npc.entity.BlankNpcEntity
import java.util.EnumSet
import net.minecraft.world.entity.ai.goal.Goal
import net.minecraft.world.phys.Vec3

class ContinuousLookGoal(private val npc: BlankNpcEntity) : Goal(), IControllableGoal {
	override val goalId: String = "continuous_look"

	init {
		flags = EnumSet.of(Flag.LOOK)
	}

	override fun requiresUpdateEveryTick(): Boolean = true

	override fun canUse(): Boolean = isEnabled(this.npc) && activeTarget() != null

	override fun canContinueToUse(): Boolean = canUse()

	override fun tick() {
		// The point is resolved again each tick rather than cached, so if it disappears this tick
		// does nothing and canContinueToUse then ends the goal.
		val target = activeTarget() ?: return
		NpcRotationCenter.keepContinuousLookAtPosition(this.npc, target)
	}

	private fun activeTarget(): Vec3? {
		return NpcRotationStaring.resolveTargetPoint(this.npc)
	}
}
