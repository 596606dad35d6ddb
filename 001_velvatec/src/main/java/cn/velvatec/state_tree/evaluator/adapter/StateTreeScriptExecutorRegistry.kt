/*
 * Holds script executors by id under one lock and routes each request to one of them. A missing
 * executor or a thrown error comes back as a result value instead of escaping.
 */
package cn.velvatec.state_tree.evaluator.adapter

object StateTreeScriptExecutorRegistry {
    private val lock = Any()
    private val executors = linkedMapOf<String, StateTreeScriptExecutor>()

    @JvmStatic
    fun register(executor: StateTreeScriptExecutor) {
        synchronized(lock) {
            executors.remove(executor.id)
            executors[executor.id] = executor
        }
    }

    @JvmStatic
    fun unregister(id: String) {
        synchronized(lock) {
            executors.remove(id)
        }
    }

    @JvmStatic
    fun resolve(request: StateTreeScriptRequest): StateTreeScriptExecutor? = synchronized(lock) {
        // An exact, case-sensitive id match is tried first. For example, engine "JS" misses an
        // executor with id "js" here, but the canExecute scan still finds it.
        executors[request.scriptRef.engine] ?: executors.values.firstOrNull { it.canExecute(request) }
    }

    @JvmStatic
    fun execute(request: StateTreeScriptRequest): StateTreeScriptResult {
        val executor = resolve(request)
            ?: return StateTreeScriptResult.unavailable(request, "executor_not_registered")
        return try {
            executor.execute(request)
        } catch (t: Throwable) {
            StateTreeScriptResult.exception(request, t)
        }
    }
}
