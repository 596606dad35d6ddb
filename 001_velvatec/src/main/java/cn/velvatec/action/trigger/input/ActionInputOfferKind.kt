package cn.velvatec.action.trigger.input

/**
 * How a window takes a mapped input: START when an input routing window answers it at once,
 * BUFFER when a pre-input window only caches it for a later routing window.
 */
internal enum class ActionInputOfferKind {
    /**
     * Kept only through the next route tick, not for a cache time.
     */
    START,
    BUFFER
}
