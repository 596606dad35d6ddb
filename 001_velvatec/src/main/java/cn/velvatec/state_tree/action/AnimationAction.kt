/*
 * Placeholder SCXML action that looks up the context entity and, if it is found, writes one debug
 * line with animationName and the entity's UUID.
 */
package cn.velvatec.state_tree.action

import cn.velvatec.npc.DbeNpc
import net.minecraft.world.entity.Entity
import org.apache.commons.scxml2.ActionExecutionContext
import org.apache.commons.scxml2.model.Action

/**
 * `<animation>` 只留接口，目前仅输出调试日志。
 */
class AnimationAction : Action() {

    var name: String = ""
    var animationName: String = ""

    override fun execute(exctx: ActionExecutionContext) {
        // The helper has already logged the missing entity as a warning, so this only returns.
        val entity: Entity = ActionErrorHandler.validateEntityFromContext(exctx, "AnimationAction") ?: return
        DbeNpc.LOGGER.debug("AnimationAction placeholder triggered: {} on {}", animationName, entity.uuid)
    }
}
