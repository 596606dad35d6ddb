/*
 * Describes how a notify dispatch was triggered, with optional weight and sample data and an
 * event-bus flag; defaults describe the legacy fallback.
 */
package cn.velvatec.animation.playback.notify

data class AnimationNotifyDispatchContext(
    val source: AnimationNotifyDispatchSource = AnimationNotifyDispatchSource.LEGACY_FALLBACK,
    val requestToken: String? = null,
    val triggerWeight: Float? = null,
    val triggerWeightThreshold: Float? = null,
    val sampleSource: String? = null,
    val branching: Boolean = false,
    val dispatchToEventBus: Boolean = true,
) {
    /**
     * Branching wins over any explicit source.
     */
    val effectiveSource: AnimationNotifyDispatchSource
        get() = if (branching) AnimationNotifyDispatchSource.BRANCHING else source

    companion object {
        val LEGACY_FALLBACK = AnimationNotifyDispatchContext()
    }
}
