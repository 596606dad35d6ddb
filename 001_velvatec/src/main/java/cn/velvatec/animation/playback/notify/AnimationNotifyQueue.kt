/*
 * Collects notify events for one frame between beginFrame and drain, and drops blendspace events
 * whose trigger weight is too low as well as events whose dedupe key already appeared this frame.
 * Each accepted event is stored with its trimmed context values and a per-frame sequence number.
 * drain puts branching-source events first and the rest in arrival order, enriches each payload,
 * then resets all state, so enqueue returns INACTIVE until the next beginFrame. Every public
 * method is synchronized on the instance, which keeps the list, key set and counter consistent
 * across threads.
 */
package cn.velvatec.animation.playback.notify

/**
 * 单帧 Notify 队列：收集事件，drain 时排序（branch 优先），并按去重键去重。
 */
class AnimationNotifyQueue {
    private val queued = mutableListOf<QueuedAnimationNotify>()
    private val seenKeys = linkedSetOf<String>()
    /**
     * Null means no frame is open; it is set only by beginFrame and reset by drain and clear.
     */
    private var frameGameTime: Long? = null
    /**
     * Restarts at 1 each frame and records arrival order, which drain uses to break ties within
     * the same source group.
     */
    private var nextSequence = 1L

    @Synchronized
    fun beginFrame(gameTime: Long) {
        frameGameTime = gameTime
        queued.clear()
        seenKeys.clear()
        nextSequence = 1L
    }

    @Synchronized
    fun enqueue(
        event: AnimationNotifyDispatchEvent,
        context: AnimationNotifyDispatchContext,
    ): AnimationNotifyQueueEnqueueResult {
        if (frameGameTime == null) return AnimationNotifyQueueEnqueueResult.INACTIVE
        val source = context.effectiveSource
        if (shouldSkipByTriggerWeight(source, event.phase, context)) {
            return AnimationNotifyQueueEnqueueResult.SKIPPED
        }
        val key = animNotifyQueueDedupeKey(
            context.requestToken,
            event.notifyInstanceId,
            event.notifyKey,
            event.phase,
            event.payload,
        )
        // add returns false for a key already seen this frame, so a second identical event reports
        // DUPLICATE and is not queued.
        if (!seenKeys.add(key)) return AnimationNotifyQueueEnqueueResult.DUPLICATE
        queued.add(
            QueuedAnimationNotify(
                event = event,
                source = source,
                requestToken = context.requestToken?.trim()?.takeIf { it.isNotEmpty() },
                triggerWeight = context.triggerWeight?.takeIf { it.isFinite() },
                triggerWeightThreshold = context.triggerWeightThreshold?.takeIf { it.isFinite() && it >= 0f },
                sampleSource = context.sampleSource?.trim()?.takeIf { it.isNotEmpty() },
                sequence = nextSequence++,
            ),
        )
        return AnimationNotifyQueueEnqueueResult.QUEUED
    }

    @Synchronized
    fun drain(postUpdateGameTime: Long): List<AnimationNotifyDispatchEvent> {
        // Sorting descending on the boolean puts branching entries first, then ascending sequence;
        // e.g. blendspace seq 1 and branching seq 2 drain as seq 2, seq 1.
        val drained =
            queued
                .sortedWith(
                    compareByDescending<QueuedAnimationNotify> { it.source == AnimationNotifyDispatchSource.BRANCHING }
                        .thenBy { it.sequence },
                ).map { it.toDispatchEvent(postUpdateGameTime) }
        queued.clear()
        seenKeys.clear()
        frameGameTime = null
        nextSequence = 1L
        return drained
    }

    @Synchronized
    fun clear() {
        queued.clear()
        seenKeys.clear()
        frameGameTime = null
        nextSequence = 1L
    }

    companion object {
        /**
         * Applies when the context threshold is missing, non-finite or negative.
         */
        const val DEFAULT_BLENDSPACE_NOTIFY_TRIGGER_WEIGHT_THRESHOLD = 1e-3f

        fun enrichPayload(
            payload: Map<String, Any?>,
            source: AnimationNotifyDispatchSource,
            requestToken: String?,
            triggerWeight: Float?,
            triggerWeightThreshold: Float?,
            sampleSource: String?,
            queueSequence: Long,
            postUpdateGameTime: Long,
        ): Map<String, Any?> =
            linkedMapOf<String, Any?>().apply {
                putAll(payload)
                put("notifySource", source.id)
                put("requestToken", requestToken)
                put("triggerWeight", triggerWeight)
                put("triggerWeightThreshold", triggerWeightThreshold)
                put("sampleSource", sampleSource)
                put("queueSequence", queueSequence)
                put("postUpdateGameTime", postUpdateGameTime)
                // Keeps a collectedGameTime already in the payload; otherwise copies the payload's
                // gameTime, which may be null.
                putIfAbsent("collectedGameTime", payload["gameTime"])
                putIfAbsent("sampleTime", payload["timeSeconds"])
            }

        // 仅对 blendspace 队列的非 END 事件按权重阈值过滤
        private fun shouldSkipByTriggerWeight(
            source: AnimationNotifyDispatchSource,
            phase: AnimationNotifyPhase,
            context: AnimationNotifyDispatchContext,
        ): Boolean {
            if (source != AnimationNotifyDispatchSource.QUEUED_BLENDSPACE) return false
            if (phase == AnimationNotifyPhase.END) return false
            val threshold = context.triggerWeightThreshold?.takeIf { it.isFinite() && it >= 0f }
                ?: DEFAULT_BLENDSPACE_NOTIFY_TRIGGER_WEIGHT_THRESHOLD
            val triggerWeight = context.triggerWeight?.takeIf { it.isFinite() } ?: 0f
            // The comparison is inclusive, so a weight equal to the threshold is skipped; e.g.
            // 0.001 against the default 1e-3 is dropped, and a missing weight counts as 0.
            return triggerWeight <= threshold
        }
    }
}
