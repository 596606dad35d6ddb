/*
 * Carries what a script run produced: its value, named outputs, diagnostics and an exit flag. The
 * companion factories build failure results from a request, with a null value, empty outputs and
 * diagnostics copied from the request.
 */
package cn.velvatec.state_tree.evaluator.adapter

data class StateTreeScriptResult @JvmOverloads constructor(
    val value: Any?,
    val outputs: Map<String, Any?>,
    val diagnostics: Map<String, Any?>,
    /**
     * Set to `true` when the script signals an exit.
     */
    val exited: Boolean = false,
) {
    companion object {
        /**
         * Marks result_kind as unavailable and stores the caller's reason as blocked_reason;
         * exited keeps its default false.
         */
        @JvmStatic
        fun unavailable(request: StateTreeScriptRequest, reason: String): StateTreeScriptResult {
            return StateTreeScriptResult(
                value = null,
                outputs = emptyMap(),
                diagnostics = mapOf(
                    "engine" to request.scriptRef.engine,
                    "state_tree_id" to request.stateTreeId.toString(),
                    "entity_uuid" to request.entity.uuid.toString(),
                    "state_id" to request.stateId,
                    "phase" to request.phase.name,
                    "event_name" to request.eventName,
                    "blueprint_ref" to request.scriptRef.ref,
                    "result_kind" to "unavailable",
                    "blocked_reason" to reason,
                ),
            )
        }

        /**
         * Same diagnostics keys as unavailable, but when the throwable has no message,
         * blocked_reason falls back to its simple class name, e.g. NullPointerException.
         */
        @JvmStatic
        fun exception(request: StateTreeScriptRequest, throwable: Throwable): StateTreeScriptResult {
            return StateTreeScriptResult(
                value = null,
                outputs = emptyMap(),
                diagnostics = mapOf(
                    "engine" to request.scriptRef.engine,
                    "state_tree_id" to request.stateTreeId.toString(),
                    "entity_uuid" to request.entity.uuid.toString(),
                    "state_id" to request.stateId,
                    "phase" to request.phase.name,
                    "event_name" to request.eventName,
                    "blueprint_ref" to request.scriptRef.ref,
                    "result_kind" to "exception",
                    "blocked_reason" to (throwable.message ?: throwable.javaClass.simpleName),
                ),
            )
        }
    }
}
