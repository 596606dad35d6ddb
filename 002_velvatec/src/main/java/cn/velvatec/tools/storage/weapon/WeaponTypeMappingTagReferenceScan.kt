package cn.velvatec.tools.storage.weapon

/** Where gameplay tags are used by the weapon type mapping, and what could not be read. */
data class WeaponTypeMappingTagReferenceScan(
    val usages: Set<String> = emptySet(),
    val errors: List<String> = emptyList(),
) {
    /** Safe only when nothing uses the tags and the mapping could be read. */
    val safe: Boolean get() = usages.isEmpty() && errors.isEmpty()
}
