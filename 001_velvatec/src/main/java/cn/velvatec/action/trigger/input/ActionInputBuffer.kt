package cn.velvatec.action.trigger.input

import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.tags.registry.GameplayTagRegistry

/**
 * The mapped inputs one action instance has accepted and not yet routed. An input answered by a
 * routing window is kept until the next route tick; an input cached by a pre-input window is kept
 * for that window's cache time, waiting for a routing window with its tag to open.
 */
internal class ActionInputBuffer {

    private data class Entry(
        val match: ActionInputOfferMatch,
        val sequence: Long,
        val expiresAtTick: Long,
    )

    private val entries = ArrayList<Entry>()

    fun offer(match: ActionInputOfferMatch, sequence: Long, gameTick: Long) {
        /**
         * A START input expires at gameTick + 1 and is dropped only once past it, so it can route
         * on this tick and the next. Cache time is rounded to ticks, at least one: 0.5 s gives 10
         * ticks, and 0.01 s gives 1.
         */
        val lifetimeTicks = if (match.kind == ActionInputOfferKind.START) 1L
        else Math.round(match.cacheSeconds * TICKS_PER_SECOND).coerceAtLeast(1L)
        entries += Entry(match, sequence, gameTick + lifetimeTicks)
    }

    fun size(): Int = entries.size

    fun clear() = entries.clear()

    /**
     * Drops expired inputs, then routes the oldest input that an active window answers: its own
     * routing window when that is still open, otherwise the highest-priority open routing window
     * with its tag. The routed input leaves the buffer.
     */
    fun consumeRoute(activeWindows: List<ActionWindow>, gameTick: Long): ActionInputRouteDecision? {
        // Strictly less than, so an input can still route on its expiry tick.
        entries.removeAll { it.expiresAtTick < gameTick }
        val routes = activeWindows.mapNotNull { window -> ActionInputWindowParameters.route(window)?.let { window to it } }
        if (routes.isEmpty()) return null
        // Entries are in arrival order, so the oldest answerable input wins. An input no window
        // answers stays for later ticks.
        for (entry in entries) {
            // The direct route applies only while its window id is still among the active routing
            // windows. The route settings are those stored when the input was offered.
            val direct = entry.match.directRoute?.let { route ->
                routes.firstOrNull { (window, _) -> window.id == entry.match.directRouteWindowId }?.let { it.first to route }
            }
            val chosen = direct ?: routes
                .filter { (_, route) -> sameTag(route.inputTag, entry.match.resolvedTag) }
                .maxByOrNull { (_, route) -> route.priority }
                ?: continue
            // Iteration stops right after this removal by returning.
            entries.remove(entry)
            return ActionInputRouteDecision(entry.match.resolvedTag, entry.sequence, chosen.first.id, chosen.second)
        }
        return null
    }

    companion object {
        private const val TICKS_PER_SECOND = 20.0

        /**
         * How the active windows take this input: the highest-priority routing window with its tag
         * answers it at once; otherwise the highest-priority pre-input window caches it; null when
         * no active window takes it.
         */
        fun match(activeWindows: List<ActionWindow>, inputTag: String): ActionInputOfferMatch? {
            val resolved = GameplayTagRegistry.resolve(inputTag)
            val direct = activeWindows
                .mapNotNull { window -> ActionInputWindowParameters.route(window)?.let { window to it } }
                .filter { (_, route) -> sameTag(route.inputTag, resolved) }
                .maxByOrNull { (_, route) -> route.priority }
            // An answering routing window wins over any pre-input window, whatever their
            // priorities.
            if (direct != null) {
                val (window, route) = direct
                return ActionInputOfferMatch(
                    resolvedTag = resolved,
                    priority = route.priority,
                    specificity = resolved.split('.').size,
                    cacheSeconds = 0.0,
                    directRouteWindowId = window.id,
                    directRoute = route,
                )
            }
            // Pre-input windows do not look at the tag; any one of them caches any input.
            val buffered = activeWindows
                .mapNotNull(ActionInputWindowParameters::preInput)
                .maxWithOrNull(compareBy<ActionInputWindowParameters.PreInput> { it.priority }.thenBy { it.cacheSeconds })
                ?: return null
            return ActionInputOfferMatch(
                resolvedTag = resolved,
                priority = buffered.priority,
                specificity = 0,
                cacheSeconds = buffered.cacheSeconds,
            )
        }

        /**
         * Both sides are resolved, so a stored tag and a window's tag match when they resolve to
         * the same tag.
         */
        private fun sameTag(a: String, b: String): Boolean =
            GameplayTagRegistry.resolve(a) == GameplayTagRegistry.resolve(b)
    }
}
