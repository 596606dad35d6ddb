package cn.velvatec.animation_graph.registry

import cn.velvatec.animation_graph.serialization.GraphValidationException
import java.util.concurrent.CopyOnWriteArrayList

/** The errors met while loading graph blueprints, kept for the debugger until the next reload clears them. */
object GraphErrorReporter {
    /** One problem inside a graph: its kind, where it is and how to fix it. */
    data class Detail(val type: String, val message: String, val nodeId: String?, val suggestion: String?)

    /** A graph that failed to load, with the pack it came from. */
    data class GraphError(
        val graphId: String,
        val packId: String?,
        val errorType: String,
        val message: String,
        val details: List<Detail> = emptyList()
    )

    /**
     * Copy-on-write, so getAll can take a snapshot while a load is still adding errors.
     */
    private val errors = CopyOnWriteArrayList<GraphError>()

    /** Records that the graph [graphId] from [packId] failed with [error]; validation errors keep their details. */
    fun report(graphId: String, packId: String?, error: Throwable) {
        /**
         * Errors that are not validation errors get an empty detail list.
         */
        val details = (error as? GraphValidationException)?.errors?.map { validation ->
            Detail(validation.type.name.lowercase(), validation.message, validation.nodeId, validation.suggestion)
        }.orEmpty()
        errors += GraphError(
            graphId = graphId,
            packId = packId,
            errorType = if (error is GraphValidationException) "validation" else "load",
            message = error.message ?: error.javaClass.simpleName,
            details = details,
        )
    }

    /**
     * A copy: errors reported or cleared later do not change the returned list.
     */
    fun getAll(): List<GraphError> = errors.toList()

    fun clear() {
        errors.clear()
    }
}
