/*
 * Holds one timed notify on a track, with descriptor and kind looked up from the catalog by type
 * on every read.
 */
package cn.velvatec.animation.playback.notify

import java.util.UUID

data class TypedAnimationNotifyData(
    val type: String,
    val notifyName: String,
    val guid: UUID,
    val trackIndex: Int,
    val startTime: Float,
    val duration: Float,
    val fields: Map<String, Any?> = emptyMap(),
    val customPayload: Map<String, Any?> = emptyMap(),
    val branching: Boolean = false,
) {
    val descriptor: AnimationNotifyDescriptor?
        get() = AnimationNotifyCatalog.descriptor(type)

    val kind: AnimationNotifyKind
        get() = AnimationNotifyCatalog.kindFor(type)

    /**
     * Start 1.5 plus duration 0.5 gives 2.0; nothing checks for a negative duration.
     */
    val endTime: Float
        get() = startTime + duration
}
