/*
 * Builds a record of one notify event fired during animation playback and turns it into a
 * string-keyed map. The companion's from reads the playback instance's time, length, level,
 * animatable and current notify context, merges the notify's custom payload with caller extras,
 * and builds the payload. toMap then lays the fields out in a fixed order, copies non-clashing
 * custom entries to the top level, and drops null values.
 */
package cn.velvatec.animation.playback.notify

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import net.minecraft.world.entity.Entity

data class AnimationNotifyPayload(
    val notifyName: String,
    val notifyKey: String,
    val notifyInstanceId: String?,
    val notifyType: String,
    val phase: AnimationNotifyPhase,
    val gameTime: Long,
    val animationId: String,
    val timeSeconds: Float,
    val normalizedTime: Float,
    val trackIndex: Int? = null,
    val startTime: Float? = null,
    val duration: Float? = null,
    val stateMachineId: String? = null,
    val stateId: String? = null,
    val stack: List<String> = emptyList(),
    val entityId: Int? = null,
    val customPayload: Map<String, Any?> = emptyMap()
) {
    fun toMap(): Map<String, Any> {
        // A linked map keeps insertion order, so the built-in fields come first in declaration
        // order and any flattened custom keys follow them.
        val out = linkedMapOf<String, Any?>(
            "notifyName" to notifyName,
            "notifyKey" to notifyKey,
            "notifyInstanceId" to notifyInstanceId,
            "notifyType" to notifyType,
            "phase" to phase.id,
            "gameTime" to gameTime,
            "animationId" to animationId,
            "timeSeconds" to timeSeconds,
            "normalizedTime" to normalizedTime,
            "trackIndex" to trackIndex,
            "startTime" to startTime,
            "duration" to duration,
            "stateMachineId" to stateMachineId,
            "stateId" to stateId,
            "stack" to stack,
            "entityId" to entityId,
            "customPayload" to customPayload
        )
        // Custom entries are flattened into the top level, but never override reserved keys
        customPayload.forEach { (key, value) ->
            if (key.isNotBlank() && key !in SYSTEM_KEYS) {
                // A flattened custom key still also appears inside the nested customPayload entry;
                // only blank keys and names in SYSTEM_KEYS are kept out of the top level.
                out[key] = value
            }
        }
        // Dropping nulls removes absent optional fields such as trackIndex or entityId, and null
        // custom values at the top level, so every remaining value fits Map<String, Any>; the
        // nested customPayload map itself is left unfiltered.
        return out.filterValues { it != null } as Map<String, Any>
    }

    companion object {
        fun from(
            anim: AnimationPlaybackInstance,
            notify: AnimationNotify,
            phase: AnimationNotifyPhase,
            extra: Map<String, Any?> = emptyMap()
        ): AnimationNotifyPayload {
            val maxLength = anim.maxLength
            val timeSeconds = anim.typedTime
            // Time is clamped to the 0..1 range, e.g. length 2 and time 0.5 gives 0.25, time 3
            // gives 1.0, and a zero or negative length gives 0.
            val normalizedTime = if (maxLength > 0f) (timeSeconds / maxLength).coerceIn(0f, 1f) else 0f
            val notifyContext = anim.currentNotifyContext
            val mergedCustomPayload = LinkedHashMap<String, Any?>()
            // Blank keys are skipped in both passes.
            notify.customPayload.forEach { (key, value) ->
                if (key.isNotBlank()) {
                    mergedCustomPayload[key] = value
                }
            }
            // Extras are written after the notify's own entries, so on a shared key the caller's
            // value wins.
            extra.forEach { (key, value) ->
                if (key.isNotBlank()) {
                    mergedCustomPayload[key] = value
                }
            }
            // gameTime falls back to Long.MIN_VALUE when the holder has no level, and entityId is
            // set only when the animatable is an Entity; each stack pair becomes "first:second".
            return AnimationNotifyPayload(
                notifyName = notify.notifyName,
                notifyKey = notify.notifyKey,
                notifyInstanceId = notify.notifyInstanceId,
                notifyType = notify.notifyType,
                phase = phase,
                gameTime = anim.holder.animLevel?.gameTime ?: Long.MIN_VALUE,
                animationId = anim.animIndex.toString(),
                timeSeconds = timeSeconds,
                normalizedTime = normalizedTime,
                trackIndex = notify.trackIndex,
                startTime = notify.startTime,
                duration = notify.duration,
                stateMachineId = notifyContext?.stateMachineId,
                stateId = notifyContext?.stateId,
                stack = notifyContext?.stack?.map { "${it.first}:${it.second}" } ?: emptyList(),
                entityId = anim.holder.animatable.let { if (it is Entity) it.id else null },
                customPayload = mergedCustomPayload
            )
        }

        /**
         * These names are reserved: toMap never lets a custom entry overwrite or add a top-level
         * key from this set.
         */
        val SYSTEM_KEYS = setOf(
            "notifyName",
            "notifyKey",
            "notifyInstanceId",
            "notifyType",
            "phase",
            "gameTime",
            "animationId",
            "timeSeconds",
            "normalizedTime",
            "trackIndex",
            "startTime",
            "duration",
            "stateMachineId",
            "stateId",
            "stack",
            "entityId",
            "customPayload",
            "requestToken",
            "notifySource",
            "triggerWeight",
            "triggerWeightThreshold",
            "sampleSource",
            "queueSequence",
            "postUpdateGameTime",
            "branching",
            "authoredNotifyTime",
            "sampleTime",
            "collectedGameTime"
        )
    }
}
