/*
 * Builds an Apache Commons SCXML executor for one entity and state tree. It picks an evaluator
 * factory for that pair and gives the executor a root context holding the entity, its level, the
 * definition, its id as text and the executor itself. It then attaches the machine model and calls
 * the factory's hook last.
 */
package cn.velvatec.state_tree.runtime

import cn.velvatec.npc.DbeNpc
import cn.velvatec.state_tree.evaluator.adapter.StateTreeEvaluatorRegistry
import cn.velvatec.state_tree.model.SCXML
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.entity.Entity
import org.apache.commons.scxml2.SCXMLExecutor
import org.apache.commons.scxml2.env.SimpleContext
import org.apache.commons.scxml2.env.SimpleDispatcher
import org.apache.commons.scxml2.env.SimpleErrorReporter

object StateTreeExecutorFactory {
    fun createExecutor(entity: Entity, scxml: SCXML): SCXMLExecutor {
        DbeRuntimeDiagnostics.suppressCommonsScxmlLogs()
        val evaluatorFactory = StateTreeEvaluatorRegistry.resolve(entity, scxml)
        val evaluator = evaluatorFactory.create(entity, scxml)
        val executor = SCXMLExecutor(evaluator, SimpleDispatcher(), SimpleErrorReporter())
        val context = SimpleContext(null).also { ctx ->
            ctx.setLocal("entity", entity)
            ctx.setLocal("level", entity.level())
            ctx.setLocal("definition", scxml)
            ctx.setLocal("stateTreeId", scxml.id.toString())
            ctx.setLocal("executor", executor)
        }

        executor.rootContext = context
        executor.stateMachine = scxml.model
        // This runs after the root context and the state machine are set, so the factory's hook
        // sees a fully wired executor.
        evaluatorFactory.afterExecutorCreated(evaluator, executor, context, scxml)
        DbeNpc.LOGGER.debug(
            "StateTreeExecutorFactory: SCXML executor uses {} evaluator for {}",
            evaluatorFactory.id,
            scxml.id
        )
        return executor
    }
}
