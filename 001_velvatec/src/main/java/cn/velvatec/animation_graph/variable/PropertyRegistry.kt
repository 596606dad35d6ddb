package cn.velvatec.animation_graph.variable

import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The property providers by id, and the descriptors they give, for bindings and the editors. */
object PropertyRegistry {
    private val logger = LoggerFactory.getLogger(PropertyRegistry::class.java)
    private val providers = ConcurrentHashMap<String, PropertyProvider>()
    /**
     * Copy-on-write, so a listener may add or remove listeners during fire; that round still uses
     * the old list.
     */
    private val listeners = CopyOnWriteArrayList<PropertyChangeListener>()

    /** Registers [provider], replacing one with the same id. */
    fun registerProvider(provider: PropertyProvider) {
        // put returns the previous provider, so a replacement fires ProviderUpdated and a new id
        // fires ProviderAdded.
        val replaced = providers.put(provider.providerId, provider) != null
        fire(if (replaced) PropertyChangeEvent.ProviderUpdated(provider.providerId) else PropertyChangeEvent.ProviderAdded(provider.providerId))
    }

    fun unregisterProvider(providerId: String) {
        // Removing an unknown id fires nothing.
        if (providers.remove(providerId) != null) fire(PropertyChangeEvent.ProviderRemoved(providerId))
    }

    /**
     * Fires even when no provider has this id.
     */
    fun notifyProviderUpdated(providerId: String) = fire(PropertyChangeEvent.ProviderUpdated(providerId))

    fun getProvider(providerId: String): PropertyProvider? = providers[providerId]

    /** Every provider's descriptors, providers in id order; a failing provider gives none. */
    fun getAllDescriptors(): List<PropertyDescriptor> =
        providers.keys.sorted().mapNotNull(providers::get).flatMap { provider ->
            runCatching { provider.getPropertyList() }
                .onFailure { logger.warn("Property provider {} failed to list its properties", provider.providerId, it) }
                .getOrDefault(emptyList())
        }

    /** The descriptor registered for [path] (a leading '$' is ignored), or null. */
    fun findDescriptor(path: String): PropertyDescriptor? {
        // Trimmed and stripped of one leading '$': " $speed" and "speed" both match a descriptor
        // "speed" or "$speed".
        val normalized = path.trim().removePrefix("$")
        // The whole list is rebuilt on each lookup. When two providers give the same path, the one
        // with the lower provider id wins.
        return getAllDescriptors().firstOrNull { it.path == normalized || it.path.removePrefix("$") == normalized }
    }

    fun addChangeListener(listener: PropertyChangeListener) {
        // Adding the same listener twice still gives one call per event.
        listeners.addIfAbsent(listener)
    }

    fun removeChangeListener(listener: PropertyChangeListener) {
        listeners.remove(listener)
    }

    private fun fire(event: PropertyChangeEvent) {
        // Each listener runs in isolation; one failure is logged and the rest still run.
        listeners.forEach { listener ->
            runCatching { listener.onPropertyChanged(event) }
                .onFailure { logger.warn("Property listener failed on {}", event, it) }
        }
    }
}
