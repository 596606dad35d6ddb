/*
 * Holds the playback state a pose source publishes and converts it to and from a string-keyed map,
 * so it can travel in NodeOutput.anyValue. toMap writes every field under its own property name,
 * fromAny accepts either the object itself or such a map, and fromMap rebuilds the object field by
 * field. Missing keys or keys of the wrong type fall back to the same defaults the constructor
 * uses, so a map written by toMap reads back as equal data.
 */
package cn.velvatec.animation_graph.data

/**
 * Playback state a pose source publishes beside its pose: whether it plays, its weight and time,
 * and its lifecycle phase. Carried through the graph as a map in [NodeOutput.anyValue].
 */
data class ActiveAnimationData(
    val active: Boolean = false,
    val started: Boolean = false,
    val finished: Boolean = false,
    val canExit: Boolean = true,
    val sequence: Long = 0L,
    val name: String = "",
    val source: String = "",
    val token: String = "",
    val priority: Int = 0,
    val weight: Float = 0.0f,
    val elapsed: Float = 0.0f,
    val remaining: Float = 0.0f,
    val progress: Float = 0.0f,
    val playbackMode: String = "loop",
    val phase: String = "inactive",
    val exitReason: String = "",
    val inTransitionTime: Float = 0.0f,
    val outTransitionTime: Float = 0.0f,
    val boneBlendWeights: Map<String, Float> = emptyMap(),
    /** The action slot this playback plays in, and that slot's group; empty outside action slots. */
    val actionSlotId: String = "",
    val actionSlotGroupId: String = ""
) {
    /**
     * The keys here must match the names fromMap reads. If a key is renamed in only one place,
     * that field silently reads back as its default. The linked map keeps the keys in declaration
     * order.
     */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "active" to active,
        "started" to started,
        "finished" to finished,
        "canExit" to canExit,
        "sequence" to sequence,
        "name" to name,
        "source" to source,
        "token" to token,
        "priority" to priority,
        "weight" to weight,
        "elapsed" to elapsed,
        "remaining" to remaining,
        "progress" to progress,
        "playbackMode" to playbackMode,
        "phase" to phase,
        "exitReason" to exitReason,
        "inTransitionTime" to inTransitionTime,
        "outTransitionTime" to outTransitionTime,
        "boneBlendWeights" to boneBlendWeights,
        "actionSlotId" to actionSlotId,
        "actionSlotGroupId" to actionSlotGroupId
    )

    companion object {
        /** Reads the data back from itself or from a map written by [toMap]; anything else gives null. */
        fun fromAny(raw: Any?): ActiveAnimationData? {
            return when (raw) {
                is ActiveAnimationData -> raw
                is Map<*, *> -> fromMap(raw)
                else -> null
            }
        }

        private fun fromMap(raw: Map<*, *>): ActiveAnimationData? {
            // Keys are turned into strings so that maps with non-string keys still match. If two
            // keys give the same string, the later entry wins.
            val map = raw.entries.associate { it.key.toString() to it.value }
            // A map that names none of the playback keys is some other value, not playback data.
            if (!map.containsKey("active") && !map.containsKey("phase") && !map.containsKey("weight")) return null
            // Only entries with numeric values survive, so {"head"=0.5, "arm"="x"} becomes
            // {"head"=0.5f}. When the value is absent or is not a map, the result is empty.
            val boneWeights = (map["boneBlendWeights"] as? Map<*, *>)
                ?.entries
                ?.mapNotNull { (key, value) -> (value as? Number)?.let { key.toString() to it.toFloat() } }
                ?.toMap()
                .orEmpty()
            // Any Number type is accepted for a numeric field, so an Int 1 for weight reads as
            // 1.0f. String fields use toString on whatever value is there. Defaults match the
            // constructor: canExit is true, playbackMode is "loop" and phase is "inactive".
            return ActiveAnimationData(
                active = map["active"] as? Boolean ?: false,
                started = map["started"] as? Boolean ?: false,
                finished = map["finished"] as? Boolean ?: false,
                canExit = map["canExit"] as? Boolean ?: true,
                sequence = (map["sequence"] as? Number)?.toLong() ?: 0L,
                name = map["name"]?.toString().orEmpty(),
                source = map["source"]?.toString().orEmpty(),
                token = map["token"]?.toString().orEmpty(),
                priority = (map["priority"] as? Number)?.toInt() ?: 0,
                weight = (map["weight"] as? Number)?.toFloat() ?: 0.0f,
                elapsed = (map["elapsed"] as? Number)?.toFloat() ?: 0.0f,
                remaining = (map["remaining"] as? Number)?.toFloat() ?: 0.0f,
                progress = (map["progress"] as? Number)?.toFloat() ?: 0.0f,
                playbackMode = map["playbackMode"]?.toString() ?: "loop",
                phase = map["phase"]?.toString() ?: "inactive",
                exitReason = map["exitReason"]?.toString().orEmpty(),
                inTransitionTime = (map["inTransitionTime"] as? Number)?.toFloat() ?: 0.0f,
                outTransitionTime = (map["outTransitionTime"] as? Number)?.toFloat() ?: 0.0f,
                boneBlendWeights = boneWeights,
                actionSlotId = map["actionSlotId"]?.toString().orEmpty(),
                actionSlotGroupId = map["actionSlotGroupId"]?.toString().orEmpty()
            )
        }
    }
}
