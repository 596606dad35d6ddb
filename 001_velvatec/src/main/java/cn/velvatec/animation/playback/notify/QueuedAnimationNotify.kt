/*
 * Queue entry that pairs an event with its trimmed dispatch context and its per-frame arrival
 * sequence.
 */
package cn.velvatec.animation.playback.notify

data class QueuedAnimationNotify(
    val event: AnimationNotifyDispatchEvent,
    val source: AnimationNotifyDispatchSource,
    val requestToken: String?,
    val triggerWeight: Float?,
    val triggerWeightThreshold: Float?,
    val sampleSource: String?,
    val sequence: Long,
)
