package cn.velvatec.animation_graph.debug.server

import java.util.concurrent.CopyOnWriteArrayList

/** Extra HTTP API handlers the debug server asks, in order, for requests it does not serve itself. */
object DebugApiProviderRegistry {
    private val providers = CopyOnWriteArrayList<DebugApiProvider>()

    fun add(provider: DebugApiProvider) {
        providers.addIfAbsent(provider)
    }

    fun remove(provider: DebugApiProvider) {
        providers.remove(provider)
    }

    fun snapshot(): List<DebugApiProvider> = providers.toList()
}
