package cn.velvatec.input_mapping.asset

import cn.velvatec.tags.asset.GameplayTagNameRules
import java.util.UUID

/**
 * Turns a combination of input tags, each within maxIntervalSeconds of the last (in order when
 * ordered), into the output tag; any cancel tag breaks a combination in progress.
 */
data class InputTagCombinationRule(
    val id: String = UUID.randomUUID().toString(),
    val enabled: Boolean = false,
    val inputTags: List<String> = emptyList(),
    val ordered: Boolean = true,
    val maxIntervalSeconds: Double = DEFAULT_MAX_INTERVAL_SECONDS,
    val requirePreviousHeld: Boolean = false,
    val consumeFinalInput: Boolean = true,
    val priority: Int = 0,
    val cancelTags: Set<String> = emptySet(),
    val outputTag: String = "",
) {
    /**
     * Input tags are cleaned but keep their count and position, so a blank one stays in the list.
     * Blank cancel tags are dropped, and the rest are deduplicated in order.
     */
    fun normalized(): InputTagCombinationRule = copy(
        id = id.trim(),
        inputTags = inputTags.map(GameplayTagNameRules::clean),
        cancelTags = cancelTags.map(GameplayTagNameRules::clean).filterTo(linkedSetOf()) { it.isNotEmpty() },
        outputTag = GameplayTagNameRules.clean(outputTag),
    )

    /**
     * Rules on the same inputs share a signature: the input tags in order (sorted when the order
     * does not matter), whether order matters and whether earlier inputs must stay held.
     */
    fun signature(): String = listOf(
        (if (ordered) inputTags else inputTags.sorted()).joinToString(","),
        ordered.toString(),
        requirePreviousHeld.toString(),
    ).joinToString("|")

    companion object {
        // At most 0.35 s, that is 350 ms, may pass between one input and the next.
        const val DEFAULT_MAX_INTERVAL_SECONDS = 0.35
    }
}
