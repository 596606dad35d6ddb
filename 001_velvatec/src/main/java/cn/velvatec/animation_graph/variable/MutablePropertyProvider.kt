package cn.velvatec.animation_graph.variable

import java.util.concurrent.ConcurrentHashMap

/** A provider whose descriptors are added and removed at run time, one per path. */
class MutablePropertyProvider(override val providerId: String) : PropertyProvider {
    private val descriptors = ConcurrentHashMap<String, PropertyDescriptor>()

    fun register(descriptor: PropertyDescriptor) {
        // A descriptor with an existing path replaces the earlier one.
        descriptors[descriptor.path] = descriptor
    }

    fun unregister(path: String) {
        descriptors.remove(path)
    }

    fun clear() {
        descriptors.clear()
    }

    /**
     * A sorted snapshot; changes made here fire no PropertyRegistry event by themselves.
     */
    override fun getPropertyList(): List<PropertyDescriptor> = descriptors.values.sortedBy { it.path }
}
