/*
 * Resolves overlay and locomotion action tag strings to integer ids. Lookup ignores surrounding
 * whitespace and case, and the spark and als prefixes share ids. Any unknown tag resolves to
 * UNKNOWN_ID, which is also the id of the none overlay and none action.
 */
package cn.velvatec.animation_graph.input

import java.util.Locale

object AnimationModeTagIds {
    const val UNKNOWN_ID: Int = 0

    const val DEFAULT_OVERLAY_TAG: String = "spark.overlay.default"
    const val NO_ACTION_TAG: String = "spark.action.none"

    /**
     * Ids are grouped by tens, with default at 1, rifle and pistol at 10 and 11, and tool at 20.
     */
    private val overlayModeIds: Map<String, Int> = mapOf(
        "spark.overlay.none" to 0,
        DEFAULT_OVERLAY_TAG to 1,
        "als.overlay.default" to 1,
        "spark.overlay.rifle" to 10,
        "als.overlay.rifle" to 10,
        "spark.overlay.pistol" to 11,
        "als.overlay.pistol" to 11,
        "spark.overlay.tool" to 20,
    )

    private val locomotionActionIds: Map<String, Int> = mapOf(
        NO_ACTION_TAG to 0,
        "als.action.none" to 0,
        "spark.action.mantle" to 10,
        "als.action.mantle" to 10,
        "spark.action.roll" to 20,
        "als.action.roll" to 20,
        "spark.action.ragdoll" to 30,
        "als.action.ragdoll" to 30,
        "spark.action.get_up" to 31,
        "als.action.get_up" to 31,
    )

    fun overlayModeId(tag: String): Int {
        return overlayModeIds[normalize(tag)] ?: UNKNOWN_ID
    }

    fun locomotionActionId(tag: String): Int {
        return locomotionActionIds[normalize(tag)] ?: UNKNOWN_ID
    }

    /**
     * For example, " ALS.Action.Roll " becomes "als.action.roll", which resolves to 20.
     */
    private fun normalize(tag: String): String {
        return tag.trim().lowercase(Locale.ROOT)
    }
}
