/*
 * Result of AnimationNotifyQueue.enqueue: accepted, repeated key, weight-filtered, or no open
 * frame.
 */
package cn.velvatec.animation.playback.notify

enum class AnimationNotifyQueueEnqueueResult {
    QUEUED,
    DUPLICATE,
    SKIPPED,
    INACTIVE,
}
