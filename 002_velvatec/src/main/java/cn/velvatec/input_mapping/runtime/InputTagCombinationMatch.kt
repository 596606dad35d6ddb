package cn.velvatec.input_mapping.runtime

/**
 * A completed tag combination: the rule that matched, the resolved tag it outputs, whether it
 * swallows the final input's own tag, and its priority among combinations completing together.
 */
internal data class InputTagCombinationMatch(
    val ruleId: String,
    val outputTag: String,
    val consumeFinalInput: Boolean,
    val priority: Int,
)
