/*
 * Lets other code plug in its own Evaluator for an entity and SCXML model. The registry picks a
 * factory through canHandle and then calls create. afterExecutorCreated is an optional hook that
 * does nothing by default.
 */
package cn.velvatec.state_tree.evaluator.adapter

import cn.velvatec.state_tree.model.SCXML
import net.minecraft.world.entity.Entity
import org.apache.commons.scxml2.Context
import org.apache.commons.scxml2.Evaluator
import org.apache.commons.scxml2.SCXMLExecutor

interface StateTreeEvaluatorFactory {
    val id: String

    fun canHandle(entity: Entity, scxml: SCXML): Boolean

    fun create(entity: Entity, scxml: SCXML): Evaluator

    fun afterExecutorCreated(
        evaluator: Evaluator,
        executor: SCXMLExecutor,
        rootContext: Context,
        scxml: SCXML
    ) = Unit
}
