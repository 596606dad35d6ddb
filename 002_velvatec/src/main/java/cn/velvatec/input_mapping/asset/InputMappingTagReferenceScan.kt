package cn.velvatec.input_mapping.asset

/** Where gameplay tags are used by input mappings and action routes, and what could not be read. */
data class InputMappingTagReferenceScan(
    val usages: Set<String> = emptySet(),
    val errors: List<String> = emptyList(),
) {
    /** Safe only when nothing uses the tags and every asset could be read. */
    val safe: Boolean get() = usages.isEmpty() && errors.isEmpty()
}
