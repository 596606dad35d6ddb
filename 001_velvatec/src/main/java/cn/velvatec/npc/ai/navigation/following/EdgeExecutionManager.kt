/*
 * Turns one traversal edge of a path into an action for the given mob. Jump, vault and step-up
 * tags become queued traversal jump requests. Every other tag is only written to the debug log,
 * with the mob's UUID and the edge's endpoints. The object keeps no state apart from its logger,
 * so calls do not affect each other.
 */
package cn.velvatec.npc.ai.navigation.following

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.ai.navigation.core.Path
import cn.velvatec.npc.control.movement.NpcJumpService
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Mob
import org.slf4j.Logger

object EdgeExecutionManager {

    private val LOGGER = DbeNpc.logger("EdgeExecutionManager")

    /**
     * 执行路径边缘。
     * 跳跃类边缘提交排队跳跃请求，其余边缘仅记录调试日志。
     */
    fun execute(
        mob: Mob,
        edgeTag: Path.EdgeTag,
        from: BlockPos,
        to: BlockPos?
    ) {
        when (edgeTag) {
            // Step-up edges are driven by a queued jump just like jump and vault edges.
            Path.EdgeTag.JUMP, Path.EdgeTag.VAULT, Path.EdgeTag.STEP_UP -> {
                NpcJumpService.requestJump(
                    entity = mob,
                    source = NpcJumpService.JumpSource.TRAVERSAL,
                    mode = NpcJumpService.JumpMode.QUEUED
                )
            }
            else -> {
                LOGGER.debug(
                    "Skip GAS traversal edge for {} edgeTag={} from={} to={}",
                    mob.uuid,
                    edgeTag,
                    from,
                    to
                )
            }
        }
    }
}
