/*
 * Receives each DictionaryRegistry event; if it throws, the error is logged and the remaining
 * listeners still run.
 */
package cn.velvatec.animation_graph.variable.dictionary

fun interface DictionaryChangeListener {
    fun onDictionaryChanged(event: DictionaryChangeEvent)
}
