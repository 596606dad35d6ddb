/*
 * Logs the message at info level with the context entity's UUID; if the entity is missing, the
 * helper warns and the UUID prints as null.
 */
package cn.velvatec.state_tree.action

import cn.velvatec.npc.DbeNpc
import org.apache.commons.scxml2.ActionExecutionContext
import org.apache.commons.scxml2.model.Action

/**
 * Action for text messages (currently logs them)
 */
class DisplayTextAction : Action() {

    var message: String = ""

    override fun execute(exctx: ActionExecutionContext) {
        val entity = ActionErrorHandler.validateEntityFromContext(exctx, "DisplayTextAction")

        DbeNpc.LOGGER.info("DisplayTextAction: {} (entity={})", message, entity?.uuid)
    }
}
