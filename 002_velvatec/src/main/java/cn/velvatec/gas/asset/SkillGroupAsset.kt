package cn.velvatec.gas.asset

/**
 * A group holds only grant rules; an empty list is the default when the field is absent.
 */
data class SkillGroupAsset(
    val grants: List<SkillGrantRule> = emptyList()
) {
    // Reuses the skill validation rules by wrapping the grants in a placeholder skill
    fun validate() {
        SkillAsset(id = "group_validation", grants = grants).validate()
    }
}
