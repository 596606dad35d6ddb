/*
 * Builds a layered pose on each evaluation from the `base` input and the entry inputs, using entry
 * configs that are read once at initialization. Non-additive entries are lerped over the running
 * pose, and then additive entries add scaled position and rotation offsets. Each group is sorted
 * with this package's comparator classes. Playback data comes from the heaviest entry that carries
 * it, or else from the base.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.ActiveAnimationData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

/**
 * Gives playback data only for outputs without a contribution weight. A null output, or one that
 * carries a contribution weight, gives null and so can never become the playback source.
 */
private fun NodeOutput?.mixerPlaybackData(): ActiveAnimationData? {
    val output = this ?: return null
    if (output.contributionWeight != null) {
        return null
    }
    return ActiveAnimationData.fromAny(output.anyValue)
}

/**
 * Layers poses over a base pose. Each entry port `entry<i>` blends its pose over the result by its
 * weight (the entry's configured weight times the input's own weight, per bone when the input
 * carries bone weights), in layer order then index order; additive entries are then added on top,
 * in the same order. Root motion comes from the base.
 *
 * Parameters: `entries` (list of objects with `weight`, `layer`, `additive`), or `entry_count`
 * plain entries of weight 1.
 */
class LayerMixerNode : NodeInstance() {

    data class EntryConfig(
        val index: Int,
        val layer: Int = 0,
        val weight: Float = 1.0f,
        val additive: Boolean = false
    )

    data class EntryInput(
        val config: EntryConfig,
        val output: NodeOutput
    )

    /**
     * Set in onInitialize. Until then it is empty, so an evaluation mixes only the base.
     */
    private var entries: List<EntryConfig> = emptyList()

    override fun onInitialize(context: GraphContext) {
        entries = readEntries(context)
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val base = getInputOrNull("base")
        // Entries whose port gives no output, or whose output has no pose, are dropped before
        // sorting.
        val inputs = entries.mapNotNull { config ->
            val output = getInputOrNull("entry${config.index}") ?: return@mapNotNull null
            if (output.pose == null) null else EntryInput(config, output)
        }
        // With no base, blending starts from an empty pose, so bones appear only through entries.
        var pose = base?.pose ?: PoseData.empty()
        val blended = inputs
            .filter { !it.config.additive }
            .sortedWith(BlendEntryGroupIndexComparator<EntryInput>(compareBy<EntryInput> { it.config.layer }))
        for (entry in blended) {
            pose = blendEntry(pose, entry)
        }
        val additive = inputs
            .filter { it.config.additive }
            .sortedWith(ApplyAdditiveEntriesLambdaIndexComparator<EntryInput>(ApplyAdditiveEntriesLayerComparator<EntryInput>()))
        for (entry in additive) {
            pose = addEntry(pose, entry)
        }
        // When weights are equal, maxByOrNull keeps the earliest entry in config order.
        val playbackSource = inputs
            .filter { it.output.mixerPlaybackData() != null }
            .maxByOrNull { entryWeight(it) }
            ?.output
            ?: base.takeIf { it.mixerPlaybackData() != null }
        // Root motion and its source always come from the base, never from entries.
        return NodeOutput.fromPoseWithRootMotionSource(pose, base?.rootMotion, base).withPlaybackFrom(playbackSource)
    }

    /**
     * Multiplies the config weight by the output's own weight and clamps the result to 0..1. For
     * example, 0.8 * 1.5 = 1.2 becomes 1.
     */
    private fun entryWeight(entry: EntryInput): Float =
        (entry.config.weight * entry.output.weight).coerceIn(0.0f, 1.0f)

    private fun blendEntry(pose: PoseData, entry: EntryInput): PoseData {
        val entryPose = entry.output.pose ?: return pose
        val weight = entryWeight(entry)
        if (weight <= 0.0f) return pose
        val boneWeights = entry.output.boneBlendWeights
        val transforms = LinkedHashMap(pose.boneTransforms)
        for ((bone, transform) in entryPose.boneTransforms) {
            // The per-bone alpha also multiplies in the bone blend weight, which is 1 for bones
            // without one. For example, weight 0.5 and bone weight 0.4 give 0.2.
            val alpha = (weight * (boneWeights[bone] ?: 1.0f)).coerceIn(0.0f, 1.0f)
            val current = transforms[bone]
            // A bone missing from the running pose is lerped from a default-constructed key, so a
            // partial weight moves it only part of the way toward the entry transform.
            transforms[bone] = current?.lerp(transform, alpha.toDouble()) ?: AnimationPlaybackKeyData().lerp(transform, alpha.toDouble())
        }
        return pose.copy(boneTransforms = transforms)
    }

    /** Adds the entry's offsets from the rest pose, scaled by its weight. */
    private fun addEntry(pose: PoseData, entry: EntryInput): PoseData {
        val entryPose = entry.output.pose ?: return pose
        val weight = entryWeight(entry).toDouble()
        if (weight <= 0.0) return pose
        val transforms = LinkedHashMap(pose.boneTransforms)
        for ((bone, offset) in entryPose.boneTransforms) {
            // A bone missing from the running pose starts from a default-constructed key before
            // its offsets are added.
            val current = transforms[bone] ?: AnimationPlaybackKeyData()
            // Only position and rotation receive offsets; scale is kept from the current pose.
            transforms[bone] = AnimationPlaybackKeyData(
                current.position.add(offset.position.scale(weight)),
                current.rotation.add(offset.rotation.scale(weight)),
                current.scale
            )
        }
        return pose.copy(boneTransforms = transforms)
    }

    private fun readEntries(context: GraphContext): List<EntryConfig> {
        // An `entries` list takes precedence over `entry_count`. Non-map elements are skipped but
        // still use up their list index, so each config index stays equal to the element's
        // position in the list.
        val configured = getParameter("entries", context) as? List<*>
        if (configured != null) {
            return configured.mapIndexedNotNull { index, raw ->
                val map = raw as? Map<*, *> ?: return@mapIndexedNotNull null
                EntryConfig(
                    index = index,
                    layer = (map["layer"] as? Number)?.toInt() ?: 0,
                    weight = (map["weight"] as? Number)?.toFloat() ?: 1.0f,
                    additive = map["additive"] as? Boolean ?: false
                )
            }
        }
        // The count defaults to 1 and is clamped to 0..MAX_ENTRIES. For example, 12 yields entries
        // 0 through 7.
        val count = getIntParameter("entry_count", 1, context).coerceIn(0, MAX_ENTRIES)
        return (0 until count).map { EntryConfig(index = it) }
    }

    companion object {
        const val MAX_ENTRIES = 8

        /**
         * Ports entry0 through entry7 match the names that onEvaluate looks up.
         */
        val INPUT_PORTS: List<PortDefinition> =
            listOf(PortDefinition("base", GraphDataType.POSE, false)) +
                (0 until MAX_ENTRIES).map { PortDefinition("entry$it", GraphDataType.POSE, false) }

        val OUTPUT_PORTS: List<PortDefinition> = listOf(PortDefinition("pose", GraphDataType.POSE, false))
    }
}
