/*
 * Gives one entry point for registering property providers and dictionaries, passing most calls
 * straight to PropertyRegistry or DictionaryRegistry. It also owns one mutable provider that
 * collects properties added one at a time. That provider is registered with PropertyRegistry only
 * on first use by registerProperty, unregisterProperty or clearDynamicProperties, and each of
 * those calls then notifies the registry under the provider's id.
 */
package cn.velvatec.api

import cn.velvatec.animation_graph.variable.MutablePropertyProvider
import cn.velvatec.animation_graph.variable.PropertyDescriptor
import cn.velvatec.animation_graph.variable.PropertyProvider
import cn.velvatec.animation_graph.variable.PropertyRegistry
import cn.velvatec.animation_graph.variable.dictionary.DictionaryRegistry
import cn.velvatec.animation_graph.variable.dictionary.PropertyDictionary

object DbeVariableApi {
    /**
     * Collects the properties added through registerProperty; its providerId is the id every
     * notify call below passes.
     */
    private val dynamicProvider = MutablePropertyProvider("sparkcore:dynamic")
    /**
     * Volatile, so once one thread sets the flag, the unlocked check in ensureDynamicProvider sees
     * it and skips the lock.
     */
    @Volatile
    private var dynamicProviderRegistered = false

    /**
     * Uses double-checked locking, so the provider is registered exactly once even when several
     * threads make their first call at the same time.
     */
    private fun ensureDynamicProvider() {
        if (dynamicProviderRegistered) return
        synchronized(this) {
            // A second check inside the lock stops a thread that waited on the lock from
            // registering the provider again.
            if (!dynamicProviderRegistered) {
                PropertyRegistry.registerProvider(dynamicProvider)
                dynamicProviderRegistered = true
            }
        }
    }

    fun registerProperty(descriptor: PropertyDescriptor) {
        ensureDynamicProvider()
        dynamicProvider.register(descriptor)
        // Notifying after each change lets the registry pick up the changed property set, since
        // changing the provider alone does not notify it.
        PropertyRegistry.notifyProviderUpdated(dynamicProvider.providerId)
    }

    fun unregisterProperty(path: String) {
        ensureDynamicProvider()
        dynamicProvider.unregister(path)
        PropertyRegistry.notifyProviderUpdated(dynamicProvider.providerId)
    }

    fun clearDynamicProperties() {
        ensureDynamicProvider()
        dynamicProvider.clear()
        PropertyRegistry.notifyProviderUpdated(dynamicProvider.providerId)
    }

    /**
     * Registers a caller-supplied provider and leaves the dynamic provider untouched.
     */
    fun registerProvider(provider: PropertyProvider) {
        PropertyRegistry.registerProvider(provider)
    }

    fun unregisterProvider(providerId: String) {
        PropertyRegistry.unregisterProvider(providerId)
    }

    fun notifyProviderUpdated(providerId: String) {
        PropertyRegistry.notifyProviderUpdated(providerId)
    }

    fun registerDictionary(dictionary: PropertyDictionary) {
        DictionaryRegistry.register(dictionary)
    }

    fun unregisterDictionary(dictionaryId: String) {
        DictionaryRegistry.unregister(dictionaryId)
    }

    fun notifyDictionaryUpdated(dictionaryId: String) {
        DictionaryRegistry.notifyUpdated(dictionaryId)
    }
}
