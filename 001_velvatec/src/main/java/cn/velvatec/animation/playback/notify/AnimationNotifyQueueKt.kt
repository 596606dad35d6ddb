/*
 * Builds the string key that AnimationNotifyQueue uses to reject repeated events within a frame.
 * It also turns a queued entry back into a dispatch event by copying it with an enriched payload.
 */
@file:JvmName("AnimationNotifyQueueKt")

package cn.velvatec.animation.playback.notify

fun animNotifyQueueDedupeKey(
    requestToken: String?,
    notifyInstanceId: String?,
    notifyKey: String,
    phase: AnimationNotifyPhase,
    payload: Map<String, Any?>,
): String {
    // A non-blank token argument wins over the payload's requestToken, and "no_request" is used
    // when both are blank.
    val request = requestToken?.trim()?.takeIf { it.isNotEmpty() }
        ?: payload["requestToken"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        ?: "no_request"
    // Without an instance id, the identity joins notifyKey and four payload fields, writing
    // missing ones as "_", e.g. "step:run:_:0.5:1.2".
    val identity = notifyInstanceId?.trim()?.takeIf { it.isNotEmpty() }
        ?: listOf(
            notifyKey,
            payload["animationId"],
            payload["trackIndex"],
            payload["startTime"],
            payload["duration"],
        ).joinToString(":") { it?.toString() ?: "_" }
    val sample = payload["sampleSource"]?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: "no_sample"
    // Appending the phase id keeps the same notify in different phases on distinct keys.
    return "$request|$identity|$sample|${phase.id}"
}

internal fun QueuedAnimationNotify.toDispatchEvent(postUpdateGameTime: Long): AnimationNotifyDispatchEvent =
    event.copy(
        payload =
            AnimationNotifyQueue.enrichPayload(
                payload = event.payload,
                source = source,
                requestToken = requestToken,
                triggerWeight = triggerWeight,
                triggerWeightThreshold = triggerWeightThreshold,
                sampleSource = sampleSource,
                queueSequence = sequence,
                postUpdateGameTime = postUpdateGameTime,
            ),
    )
