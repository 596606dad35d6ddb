/*
 * The events PropertyRegistry passes to its listeners when a provider is added, removed, replaced
 * or reported as updated.
 */
package cn.velvatec.animation_graph.variable

sealed class PropertyChangeEvent {
    abstract val providerId: String

    data class ProviderAdded(override val providerId: String) : PropertyChangeEvent()
    data class ProviderRemoved(override val providerId: String) : PropertyChangeEvent()
    data class ProviderUpdated(override val providerId: String) : PropertyChangeEvent()
}
