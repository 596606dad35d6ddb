/*
 * Runs one notify-graph request; the executor treats a null result as a failed run.
 */
package cn.velvatec.action.runtime.blueprint

interface ActionNotifyBlueprintRunner {
    fun execute(request: ActionNotifyBlueprintRequest): ActionNotifyBlueprintState?
}
