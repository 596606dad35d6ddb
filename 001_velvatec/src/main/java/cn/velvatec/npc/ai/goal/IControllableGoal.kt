/*
 * Lets a goal be switched on or off per NPC by its goalId; only BlankNpcEntity can disable a goal,
 * and other mobs always run it.
 */
package cn.velvatec.npc.ai.goal

import cn.velvatec.npc.entity.BlankNpcEntity
import net.minecraft.world.entity.Mob

/**
 * 可控制的目标接口
 *
 * 实现此接口的目标可以通过 BlankNpcEntity 的目标开关来响应控制
 */
interface IControllableGoal {
    /**
     * 获取此目标的唯一标识符
     */
    val goalId: String

    /**
     * 检查此目标是否应该执行
     *
     * 非 BlankNpcEntity 的实体始终启用
     */
    fun isEnabled(mob: Mob): Boolean {
        return if (mob is BlankNpcEntity) {
            mob.isGoalEnabled(goalId)
        } else {
            true
        }
    }
}
