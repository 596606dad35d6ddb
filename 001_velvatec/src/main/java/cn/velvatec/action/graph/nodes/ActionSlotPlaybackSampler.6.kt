package cn.velvatec.action.graph.nodes

import cn.velvatec.action.graph.support.toRuntimeConfig
import cn.velvatec.action.runtime.playback.ActionPlaybackFrameKey
import cn.velvatec.action.runtime.playback.ActionPlaybackManager
import cn.velvatec.action.runtime.playback.ActionPlaybackSamplingSnapshot
import cn.velvatec.action.runtime.playback.ActionPlaybackSession
import cn.velvatec.action.runtime.playback.ActionPlaybackSnapshot
import cn.velvatec.action.runtime.playback.PlaybackInstanceId
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.asset.AnimationIndex
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.data.ActiveAnimationData
import cn.velvatec.animation_graph.data.HeadLookControlData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.nodes.ClipNode
import cn.velvatec.animation_graph.util.RootMotionPoseStripper
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.action.graph.data.ActionPoseBundle
import cn.velvatec.action.graph.data.ActionPoseSample
import java.lang.ref.WeakReference
import net.minecraft.world.phys.Vec3

open class ActionSlotPlaybackSampler : ClipNode() {
    /**
     * Refers to this node weakly, so an output that carries the control source does not keep the
     * node alive.
     */
    private val actionControlSourceReference: WeakReference<Any> = WeakReference<Any>(this)
    private var playbackInstanceId: PlaybackInstanceId? = null
    private var playbackInstanceOwner: WeakReference<Any>? = null
    private var resolvedPackId: String = ""
    private var resolvedActionId: String = ""
    private var clipUpdateEvaluationDelegating: Boolean = false
    private val outgoingPlaybackInstanceIds: LinkedHashSet<PlaybackInstanceId> = linkedSetOf<PlaybackInstanceId>()
    private val outgoingPoseInstances: MutableMap<String, AnimationPlaybackInstance> = linkedMapOf<String, AnimationPlaybackInstance>()

    private fun attachSlotPoseBundle(output: NodeOutput, context: GraphContext): NodeOutput {
        val incomingData: ActiveAnimationData = ActiveAnimationData.fromAny(output.anyValue) ?: return output
        val incomingWithRootMotion: ActiveAnimationData = expandBoneBlendWeights(
            incoming = incomingData,
            output = output,
            context = context,
        )
        // A blank or whitespace-only id counts as no id, and the incoming pose is then left out of
        // the slot samples.
        val slotInstanceId: String? = incomingWithRootMotion.playbackInstanceId.trim()
            .takeIf { it.isNotBlank() }
        val slotSamples: MutableList<ActionPoseSample> = mutableListOf<ActionPoseSample>()
        if (!slotInstanceId.isNullOrBlank() && output.pose != null) {
            slotSamples += ActionPoseSample(
                instanceId = slotInstanceId,
                output = output,
            )
        }
        // The owner is weakly held and may be null here; the manager calls below receive it as is.
        val owner: Any? = playbackInstanceOwner?.get()
        // Samples every outgoing instance that is still playing; finished ones are dropped with their cache.
        outgoingPlaybackInstanceIds.removeAll { instanceId ->
            val sampling = ActionPlaybackManager.samplingSnapshot(owner, instanceId)
            val sampledOutput = sampling?.let { sampleOutgoingOutput(it, context) }
            if (sampledOutput == null) {
                discardOutgoingSampleCache(instanceId)
                true
            } else {
                slotSamples += ActionPoseSample(
                    instanceId = instanceId.value.toString(),
                    output = sampledOutput,
                )
                false
            }
        }
        return output.copy(actionPoseBundle = ActionPoseBundle(incomingWithRootMotion, slotSamples))
    }

    private fun expandBoneBlendWeights(
        incoming: ActiveAnimationData,
        output: NodeOutput,
        context: GraphContext,
    ): ActiveAnimationData {
        if (incoming.boneBlendWeights.isEmpty()) return incoming
        val action = getSession()?.asset
        // Only curves marked includeDescendants need expanding; without any, or without a model
        // origin to resolve bone paths, the weights pass through unchanged.
        val descendantRoots: Set<String> = (action?.blend?.boneCurves ?: emptyList())
            .filter { it.includeDescendants }
            .mapTo(linkedSetOf()) { it.boneName }
        if (descendantRoots.isEmpty()) return incoming

        val modelOrigin: ModelOrigin = context.modelController.model?.origin ?: return incoming
        val poseBoneNames: Set<String> = output.pose?.boneTransforms?.keys.orEmpty()
        val expandedWeights: Map<String, Float> = expandActionBoneBlendWeights(
            original = incoming.boneBlendWeights,
            descendantRoots = descendantRoots,
            poseBoneNames = poseBoneNames,
        ) { boneName -> modelOrigin.getBone(boneName)?.path }
        // Identity check: when the expansion hands back the same map, the incoming data is
        // returned as is and no copy is made.
        if (expandedWeights === incoming.boneBlendWeights) return incoming
        return incoming.copy(boneBlendWeights = expandedWeights)
    }

    internal fun sampleOutgoingOutput(sampling: ActionPlaybackSamplingSnapshot, context: GraphContext): NodeOutput? {
        val playback: ActionPlaybackSnapshot = sampling.instance.step.snapshot
        val segmentSample = sampling.animationSequence.sampleAt(playback.position)
        val animationName: String = segmentSample.segment.animationName
        val sampleKey = "${sampling.instance.instanceId.value}:$animationName"
        val clipSet = AnimationClipSet.getOrEmpty(sampling.modelIndex)
        val clip = clipSet.getAnimation(animationName) ?: return null
        // Cached per instance and animation name, so a sequence that moves to another segment gets
        // its own playback instance, and discardOutgoingSampleCache can drop every entry of one
        // instance by key prefix.
        val sampleInstance = outgoingPoseInstances.getOrPut(sampleKey) {
            AnimationPlaybackInstance(
                owner = context.animatable,
                animationIndex = AnimationIndex(sampling.modelIndex, animationName),
            ).also {
                it.maxLength = clip.animationLength
                it.loopOverride = AnimationLoop.ONCE
                // The instance is not self driving; its time is set from the sequence's local time
                // on every sample, so the action playback position stays the only clock.
                it.selfDriving = false
            }
        }
        val localTime: Float = segmentSample.localTime.toFloat()
        sampleInstance.time = localTime
        // Channels with no keys fall back to identity values: zero position and rotation, unit
        // scale.
        val boneTransforms: Map<String, AnimationPlaybackKeyData> = clip.bones.mapValues { (_, bone) ->
            AnimationPlaybackKeyData(
                position = if (bone.position.isEmpty()) Vec3.ZERO else bone.getAnimPosAt(localTime, sampleInstance)
                    .let { Vec3(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) },
                rotation = if (bone.rotation.isEmpty()) Vec3.ZERO else bone.getAnimRotAt(localTime, sampleInstance)
                    .let { Vec3(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) },
                scale = if (bone.scale.isEmpty()) Vec3(1.0, 1.0, 1.0) else bone.getAnimScaleAt(localTime, sampleInstance)
                    .let { Vec3(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) },
            )
        }
        val pose = PoseData(
            boneTransforms = boneTransforms,
        )
        val rootMotionSettings = sampling.asset.rootMotion
        val headLookControl = HeadLookControlData(
            rotationWeight = sampling.asset.headLook
                .sampledAnimationWeight(playback.position)
                .toFloat(),
        )
        // With root motion off, the outgoing sample reports zero root motion and does not request
        // root motion.
        if (!rootMotionSettings.enabled) {
            return NodeOutput.fromPose(
                pose = pose,
                rootMotion = RootMotionData.ZERO,
                headLookControl = headLookControl,
            )
        }

        val modelOrigin = ModelOrigin.getOrEmpty(sampling.modelIndex)
        val frame = ActionPlaybackManager.resolveActionRootMotion(
            owner = playbackInstanceOwner?.get(),
            playbackInstanceId = sampling.instance.instanceId,
            animatable = context.animatable,
        )
        val rootMotion = frame?.rootMotion ?: RootMotionData.ZERO
        // Stripping needs the root bone in the model; without it the pose is used unchanged while
        // the resolved root motion is still reported.
        val stripped = if (modelOrigin.getBone(rootMotionSettings.rootBoneName) != null) {
            RootMotionPoseStripper.stripPose(
                sourcePose = pose,
                modelOrigin = modelOrigin,
                rootBoneName = rootMotionSettings.rootBoneName,
                config = rootMotionSettings.axisMask,
                useFullMatrix = true,
                hasPitch = rootMotionSettings.axisMask.yaw,
            )
        } else {
            pose
        }
        // The control weight follows the playback position over the full sequence length, not the
        // local time of the current segment.
        val controlWeight = rootMotionSettings.sampledControlWeight(
            time = playback.position,
            duration = sampling.animationSequence.length,
        )
        return NodeOutput(
            pose = stripped,
            rootMotion = rootMotion,
            rootMotionRequested = true,
            rootMotionConfig = rootMotionSettings.toRuntimeConfig(controlWeight),
            headLookControl = headLookControl,
        )
    }

    private fun advanceOutgoingPlaybackInstances(context: UpdateContext, authoredSeconds: Double) {
        val owner: Any? = playbackInstanceOwner?.get()
        val frameKey: ActionPlaybackFrameKey = actionPlaybackFrameKey(context)
        // Every outgoing instance is advanced with the same frame key and authored seconds as this
        // frame, including ones that will be pruned at the next sample.
        outgoingPlaybackInstanceIds.forEach { instanceId ->
            ActionPlaybackManager.advanceAction(
                owner = owner,
                playbackInstanceId = instanceId,
                frameKey = frameKey,
                authoredSeconds = authoredSeconds,
            )
        }
    }

    private fun discardOutgoingSampleCache(instanceId: PlaybackInstanceId) {
        // The trailing colon keeps instance 1 from matching the keys of instance 12 or 10.
        val prefix: String = "${instanceId.value}:"
        outgoingPoseInstances.keys.removeAll { key -> key.startsWith(prefix) }
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        clipUpdateEvaluationDelegating = true
        // Raised only for the duration of the base clip evaluation and reset in finally, so an
        // exception thrown by the base node cannot leave the flag set for later calls.
        val output: NodeOutput = try {
            super.onUpdateEvaluate(context, updateContext)
        } finally {
            clipUpdateEvaluationDelegating = false
        }
        return decorateActionOutput(output, context)
    }

    private fun attachActionControlSource(output: NodeOutput): NodeOutput {
        return output.withActionPlaybackControlSource(actionControlSourceReference)
    }

    // Deactivation is handled in onPostUpdateInactive.
    override fun onDeactivate() {}

    override fun onPostUpdateInactive(context: UpdateContext) {
        // The action is interrupted before state is cleared, because clearing drops the owner and
        // instance id the interrupt needs.
        ActionPlaybackManager.interruptAction(
            owner = playbackInstanceOwner?.get(),
            instanceId = playbackInstanceId,
        )?.let(::logStep)
        clearRuntimeState()
        // The base deactivation is called here, after runtime state is cleared, in place of the
        // empty override above.
        super.onDeactivate()
        super.onPostUpdateInactive(context)
    }

    override fun onDestroy() {
        // Same order as on deactivation: interrupt while the owner and id are still known, then
        // clear, then let the base node destroy itself.
        ActionPlaybackManager.interruptAction(
            owner = playbackInstanceOwner?.get(),
            instanceId = playbackInstanceId,
        )?.let(::logStep)
        clearRuntimeState()
        super.onDestroy()
    }

    override fun getDebugCustomData(): Map<String, Any?> {
        val session: ActionPlaybackSession? = getSession()
        val snapshot: ActionPlaybackSnapshot? = session?.snapshot()
        return super.getDebugCustomData() + mapOf(
                "actionPackId" to resolvedPackId,
                "actionId" to resolvedActionId,
                "actionStatus" to snapshot?.status?.name,
                "actionTime" to snapshot?.position,
                "actionCycle" to snapshot?.cycle,
                "actionActiveWindows" to snapshot?.activeWindowIds?.size,
            )
    }

}
