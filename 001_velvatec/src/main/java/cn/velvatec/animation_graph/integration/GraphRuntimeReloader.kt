package cn.velvatec.animation_graph.integration

import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.pack.PackLoader
import net.minecraft.resources.ResourceLocation
import org.slf4j.LoggerFactory

/**
 * Brings running graph controllers up to date after graph definitions changed: each affected
 * controller switches to the definition the [GraphRegistry] now holds under its graph id.
 */
object GraphRuntimeReloader {
    private val logger = LoggerFactory.getLogger(GraphRuntimeReloader::class.java)

    /** Which controllers a refresh touches; [ALL] touches both sides. */
    enum class RuntimeSide { SERVER, CLIENT, ALL }

    /**
     * Refreshes every controller with a graph on [side]; with [reloadDefinitions] the server's
     * pack graph and content (the graph definitions among them) are read again first.
     */
    fun refreshAllControllers(
        reason: String,
        reloadDefinitions: Boolean = false,
        side: RuntimeSide = RuntimeSide.ALL,
    ): Int {
        // Definitions are reloaded before the controllers are collected, so each switch below
        // reads the new definition from the registry.
        if (reloadDefinitions) reloadDefinitions(reason)
        return refresh(GraphAnimationControllerRegistry.all.filter { it.graphInstance != null }, reason, side)
    }

    /** Refreshes the controllers on [side] that run [graphId]. */
    fun refreshControllersAffectedByGraph(
        graphId: ResourceLocation,
        reason: String,
        side: RuntimeSide = RuntimeSide.ALL,
        reloadDefinitions: Boolean = false,
    ): Int {
        if (reloadDefinitions) reloadDefinitions(reason)
        return refresh(GraphAnimationControllerRegistry.getAllUsing(graphId), reason, side)
    }

    private fun reloadDefinitions(reason: String) {
        logger.info("Reloading animation graph definitions reason={}", reason)
        PackLoader.readPackageGraph(false)
        PackLoader.readPackageContent(false)
    }

    private fun refresh(controllers: Collection<GraphAnimationController>, reason: String, side: RuntimeSide): Int {
        var count = 0
        controllers.forEach { controller ->
            val server = controller.isServerRuntime()
            // SERVER keeps only server runtimes, CLIENT only client ones; ALL passes every
            // controller.
            if (side == RuntimeSide.SERVER && !server || side == RuntimeSide.CLIENT && server) return@forEach
            // Controllers without a graph instance are skipped and not counted.
            val graphId = controller.graphInstance?.definition?.id ?: return@forEach
            // The count covers scheduled refreshes, including deferred client ones and ones that
            // later fail or find the graph gone.
            count++
            val task = {
                if (!GraphRegistry.contains(graphId)) {
                    logger.warn("Graph {} is no longer registered; controller keeps its instance (reason={})", graphId, reason)
                } else if (!controller.switchGraph(graphId)) {
                    logger.warn("Refreshing controller on graph {} failed (reason={})", graphId, reason)
                }
            }
            // Server controllers switch at once on the calling thread; client ones are handed to
            // the client dispatcher to run there.
            if (server) task() else ClientGraphRuntimeReloadDispatcher.execute(task)
        }
        logger.debug("Refreshed {} graph controllers side={} reason={}", count, side, reason)
        return count
    }
}
