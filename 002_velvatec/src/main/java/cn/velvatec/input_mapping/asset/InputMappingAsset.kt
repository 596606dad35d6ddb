/*
 * Holds one input-mapping configuration: direct bindings, tag combination rules and event
 * bindings, plus a schema version. `normalized` stamps the current version and normalizes every
 * element of each list.
 */
package cn.velvatec.input_mapping.asset

data class InputMappingAsset(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val bindings: List<InputMappingBinding> = emptyList(),
    val combinations: List<InputTagCombinationRule> = emptyList(),
    val events: List<EventInputBinding> = emptyList()
) {
    fun normalized(): InputMappingAsset = copy(schemaVersion = CURRENT_SCHEMA_VERSION, bindings = bindings.map(InputMappingBinding::normalized), combinations = combinations.map(InputTagCombinationRule::normalized), events = events.map(EventInputBinding::normalized))
    /**
     * Gathers tags in order: binding outputs, event outputs, then each rule's input, cancel and
     * output tags. Duplicates keep their first position, and blank tags are dropped at the end.
     */
    fun referencedTags(): Set<String> = buildSet {
        bindings.forEach { add(it.outputTag) }
        events.forEach { add(it.outputTag) }
        combinations.forEach { rule -> addAll(rule.inputTags); addAll(rule.cancelTags); add(rule.outputTag) }
    }.filterTo(LinkedHashSet()) { it.isNotBlank() }
    companion object { const val CURRENT_SCHEMA_VERSION = 4 }
}
