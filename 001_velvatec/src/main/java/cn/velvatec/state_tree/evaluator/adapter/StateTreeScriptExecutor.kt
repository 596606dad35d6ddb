/*
 * Runs state tree scripts and, by default, claims requests whose engine equals its id, ignoring
 * case.
 */
package cn.velvatec.state_tree.evaluator.adapter

interface StateTreeScriptExecutor {
    val id: String

    fun canExecute(request: StateTreeScriptRequest): Boolean =
        request.scriptRef.engine.equals(id, ignoreCase = true)

    fun execute(request: StateTreeScriptRequest): StateTreeScriptResult
}
