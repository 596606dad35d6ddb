/*
 * The events DictionaryRegistry fires. Added and Removed follow an id appearing or disappearing,
 * and Updated follows a change to entries.
 */
package cn.velvatec.animation_graph.variable.dictionary

sealed class DictionaryChangeEvent {
    abstract val dictionaryId: String

    data class DictionaryAdded(override val dictionaryId: String) : DictionaryChangeEvent()
    data class DictionaryRemoved(override val dictionaryId: String) : DictionaryChangeEvent()
    data class DictionaryUpdated(override val dictionaryId: String) : DictionaryChangeEvent()
}
