package cn.velvatec.animation_graph.integration

import net.minecraft.resources.ResourceLocation
import java.util.Objects

/**
 * Remembers what was last broadcast for one entity's graph, so only changed parameters are sent:
 * everything on a full sync or after the graph changed, otherwise the parameters whose value
 * differs from the last one sent (arrays compared by content).
 */
internal class NetworkedGraphBroadcastTracker {
    private var lastGraphId: ResourceLocation? = null
    private val lastSent = LinkedHashMap<String, Any>()

    @Synchronized
    fun select(graphId: ResourceLocation, parameters: Map<String, Any>, fullSync: Boolean): Map<String, Any> {
        // Resetting here keeps entries from a previous graph from holding back a send.
        if (fullSync || graphId != lastGraphId) {
            lastGraphId = graphId
            lastSent.clear()
            lastSent.putAll(parameters)
            return parameters
        }
        val changed = LinkedHashMap<String, Any>()
        for ((name, value) in parameters) {
            // A name not sent before compares against null and is always sent. Names dropped from
            // the parameters are neither sent nor forgotten.
            if (!Objects.deepEquals(lastSent[name], value)) {
                changed[name] = value
                lastSent[name] = value
            }
        }
        return changed
    }
}
