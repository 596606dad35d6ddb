package cn.velvatec.action.trigger.input

import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import com.google.gson.JsonObject

/**
 * Reads the fields of the two input windows: an input routing window's route (its input tag, where
 * it leads and its priority) and a pre-input window's cache time and priority.
 */
internal object ActionInputWindowParameters {

    data class PreInput(val cacheSeconds: Double, val priority: Int)

    /** The route of an input routing window with an input tag; null for any other window. */
    fun route(window: ActionWindow): ActionInputRouteConfig? {
        if (window.typeId != ActionWindowTypeRegistry.INPUT_ROUTING_WINDOW) return null
        val parameters = window.parameters
        val inputTag = parameters.string("inputTag")
        /**
         * Without an input tag the window gives no route, so it answers no input and adds nothing
         * to referencedTags.
         */
        if (inputTag.isEmpty()) return null
        /**
         * A missing or unrecognized routeTarget falls back to the internal section.
         */
        val target = when (parameters.string("routeTarget").ifEmpty { "internal_section" }) {
            "action" -> ActionInputRouteTarget.ACTION
            "external_section" -> ActionInputRouteTarget.EXTERNAL_SECTION
            else -> ActionInputRouteTarget.INTERNAL_SECTION
        }
        return ActionInputRouteConfig(
            inputTag = inputTag,
            target = target,
            targetSection = parameters.string("targetSection"),
            targetPack = parameters.string("targetPack").ifEmpty { "default" },
            targetAction = parameters.string("targetAction"),
            targetSlot = parameters.string("targetSlot"),
            startingSection = parameters.string("startingSection"),
            priority = parameters.int("priority"),
        )
    }

    /** The cache settings of a pre-input window; null for any other window. */
    fun preInput(window: ActionWindow): PreInput? {
        if (window.typeId != ActionWindowTypeRegistry.PRE_INPUT_WINDOW) return null
        val parameters = window.parameters
        // A missing or non-numeric value gives 0.5 s, which the buffer turns into 10 ticks.
        // Negative values become 0, which the buffer still keeps for one tick.
        val cacheSeconds = parameters.get("cacheSeconds")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.asDouble
            ?: DEFAULT_CACHE_SECONDS
        return PreInput(cacheSeconds.coerceAtLeast(0.0), parameters.int("priority"))
    }

    /** The input tags the routing windows among these answer. */
    fun referencedTags(windows: List<ActionWindow>): Set<String> =
        windows.mapNotNullTo(linkedSetOf()) { window -> route(window)?.inputTag }

    private const val DEFAULT_CACHE_SECONDS = 0.5

    /**
     * Objects, arrays and JSON null read as empty text. Primitives are trimmed.
     */
    private fun JsonObject.string(key: String): String =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()

    /**
     * A missing or non-numeric value is 0. A fractional number loses its fraction, so 2.7 gives 2.
     */
    private fun JsonObject.int(key: String): Int =
        get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt ?: 0
}
