/*
 * Keeps evaluator factories in registration order under a single lock and picks one for each
 * entity and SCXML model. A built-in default factory is registered at load and cannot be
 * unregistered. It accepts everything and builds a DefaultStateTreeEvaluator for the entity's
 * level.
 */
package cn.velvatec.state_tree.evaluator.adapter

import cn.velvatec.state_tree.evaluator.DefaultStateTreeEvaluator
import cn.velvatec.state_tree.model.SCXML
import net.minecraft.world.entity.Entity
import org.apache.commons.scxml2.Evaluator

object StateTreeEvaluatorRegistry {
    private const val DEFAULT_FACTORY_ID = "default"
    private val lock = Any()
    private val factories = linkedMapOf<String, StateTreeEvaluatorFactory>()

    init {
        register(DefaultStateTreeEvaluatorFactory)
    }

    @JvmStatic
    fun register(factory: StateTreeEvaluatorFactory) {
        synchronized(lock) {
            // Removing the id first moves a re-registered factory to the end of the order, so a
            // replacement is tried after older factories.
            factories.remove(factory.id)
            factories[factory.id] = factory
        }
    }

    @JvmStatic
    fun unregister(id: String) {
        if (id == DEFAULT_FACTORY_ID) return
        synchronized(lock) {
            factories.remove(id)
        }
    }

    @JvmStatic
    fun resolve(entity: Entity, scxml: SCXML): StateTreeEvaluatorFactory = synchronized(lock) {
        // The first non-default factory whose canHandle agrees wins, and the factory under the
        // default id serves only as the fallback.
        factories.values.firstOrNull { factory ->
            factory.id != DEFAULT_FACTORY_ID && factory.canHandle(entity, scxml)
        } ?: factories[DEFAULT_FACTORY_ID]
            ?: error("Default evaluator factory '$DEFAULT_FACTORY_ID' is not registered")
    }

    private object DefaultStateTreeEvaluatorFactory : StateTreeEvaluatorFactory {
        override val id: String = DEFAULT_FACTORY_ID

        override fun canHandle(entity: Entity, scxml: SCXML): Boolean = true

        override fun create(entity: Entity, scxml: SCXML): Evaluator =
            DefaultStateTreeEvaluator(entity, entity.level())
    }
}
