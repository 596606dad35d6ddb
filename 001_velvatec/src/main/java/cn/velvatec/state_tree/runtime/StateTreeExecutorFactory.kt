/*
 * Builds an SCXMLExecutor for one entity and one SCXML definition. The registry chooses an
 * evaluator factory, which creates the evaluator. A root context then exposes the entity, its
 * level, the definition, its id and the executor itself to state-machine expressions. The
 * factory's afterExecutorCreated hook runs only after the context and model are attached.
 */
package cn.velvatec.state_tree.runtime

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.diagnostics.DbeRuntimeDiagnostics
import cn.velvatec.state_tree.evaluator.adapter.StateTreeEvaluatorRegistry
import cn.velvatec.state_tree.model.SCXML
import net.minecraft.world.entity.Entity
import org.apache.commons.scxml2.SCXMLExecutor
import org.apache.commons.scxml2.env.SimpleContext
import org.apache.commons.scxml2.env.SimpleDispatcher
import org.apache.commons.scxml2.env.SimpleErrorReporter

/**
 * State tree executor factory with evaluator selection.
 */
object StateTreeExecutorFactory {

    fun createExecutor(entity: Entity, scxml: SCXML): SCXMLExecutor {
        // Log suppression is applied before any Commons SCXML object is constructed.
        DbeRuntimeDiagnostics.suppressCommonsScxmlLogs()
        val evaluatorFactory = StateTreeEvaluatorRegistry.resolve(entity, scxml)
        val evaluator = evaluatorFactory.create(entity, scxml)
        val executor = SCXMLExecutor(
            evaluator,
            SimpleDispatcher(),
            SimpleErrorReporter()
        )

        val rootContext = SimpleContext(null).apply {
            setLocal("entity", entity)
            setLocal("level", entity.level())
            setLocal("definition", scxml)
            setLocal("stateTreeId", scxml.id.toString())
            // The executor stores itself in its own root context, so expressions can reach it.
            setLocal("executor", executor)
        }

        executor.rootContext = rootContext
        executor.stateMachine = scxml.model

        // Calling this last means the hook sees the executor with its root context and state
        // machine already set.
        evaluatorFactory.afterExecutorCreated(evaluator, executor, rootContext, scxml)
        DbeNpc.LOGGER.debug(
            "StateTreeExecutorFactory: SCXML executor uses {} evaluator for {}",
            evaluatorFactory.id,
            scxml.id
        )

        return executor
    }
}
