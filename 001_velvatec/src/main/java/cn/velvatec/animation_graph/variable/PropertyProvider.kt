package cn.velvatec.animation_graph.variable

/** A source of property descriptors, registered in [PropertyRegistry] under [providerId]. */
interface PropertyProvider {
    /**
     * The registry key; a second provider with the same id replaces the first.
     */
    val providerId: String

    fun getPropertyList(): List<PropertyDescriptor>
}
