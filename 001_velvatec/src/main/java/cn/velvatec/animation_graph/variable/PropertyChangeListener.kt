/*
 * PropertyRegistry calls this for each event; any exception is logged and not rethrown.
 */
package cn.velvatec.animation_graph.variable

fun interface PropertyChangeListener {
    fun onPropertyChanged(event: PropertyChangeEvent)
}
