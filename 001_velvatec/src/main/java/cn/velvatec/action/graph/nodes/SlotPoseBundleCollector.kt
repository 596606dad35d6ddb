package cn.velvatec.action.graph.nodes

import cn.velvatec.action.graph.data.ActionPoseSample
import cn.velvatec.action.runtime.playback.ActionPlaybackManager
import cn.velvatec.action.runtime.playback.PlaybackInstanceId
import cn.velvatec.animation_graph.execution.GraphContext

/**
 * Per-instance callback that samples one playback instance into a caller-owned list and reports
 * whether the instance should be removed. For each id it asks the playback manager for a sampling
 * snapshot for the owner. With no snapshot, it discards the sampler's outgoing cache for that id
 * and answers true. Otherwise it appends the sampled pose, keyed by the id's text, to the shared
 * list.
 */
private class SlotPoseBundleCollector(
    private val owner: Any,
    private val sampler: ActionSlotPlaybackSampler,
    private val context: GraphContext,
    private val samples: MutableList<ActionPoseSample>
) : (PlaybackInstanceId) -> Boolean {
    // Returns true when the instance no longer has a snapshot and should be dropped.
    private fun sample(instanceId: PlaybackInstanceId): Boolean {
        val snapshot = ActionPlaybackManager.resolveActionSamplingSnapshot(owner, instanceId)
        if (snapshot == null) {
            sampler.discardOutgoingSampleCache(instanceId)
            return true
        }
        // A null sample adds nothing to the list, but the instance is still kept, because false is
        // returned.
        sampler.sampleOutgoingOutput(snapshot, context)?.let { sampled ->
            samples += ActionPoseSample(instanceId.value.toString(), sampled)
        }
        return false
    }

    override fun invoke(instanceId: PlaybackInstanceId): Boolean = sample(instanceId)
}
