package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.asset.AnimationIndex
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.controller.AnimationPlaybackState
import cn.velvatec.animation_graph.data.ActiveAnimationData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.definition.BlendSpaceDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import org.slf4j.LoggerFactory

class BlendSpacePlayerNode : NodeInstance() {

    private var smoothedX: Float? = null
    private var smoothedY: Float? = null
    private var smoothedWeights: FloatArray? = null

    private val internalAnimationInstances = mutableMapOf<Int, AnimationPlaybackInstance>()

    private val internalSampleStates = mutableMapOf<Int, InternalSampleState>()

    private var playSpeed: Float = 1.0f

    private var loopEnabled: Boolean = true

    // 混合空间的进入/退出权重过渡时间
    private var inTransitionTime: Float = 0.0f

    private var outTransitionTime: Float = 0.0f

    private var lifecycleWeight: Float = 0.0f

    private var lifecycleElapsed: Float = 0.0f

    private var lifecycleExiting = false

    private var completedOneShotPlayback = false

    /** 用于拼接 clip.<tag>.* 图参数名的标签 */
    private var clipTag: String? = null

    private var sourceModelIndex: ModelIndex? = null
    private var sourceModelOrigin: ModelOrigin? = null

    private var syncMarkerNameRemap: Map<String, String> = emptyMap()

    /**
     * This is set by resetBlendSpaceSmoothing so the next active update starts smoothing from
     * scratch rather than from stale values.
     */
    private var resetSmoothingOnNextActiveUpdate = true

    companion object {
        private val logger = LoggerFactory.getLogger(BlendSpacePlayerNode::class.java)
    }

    private fun filterRootMotion(rootMotion: RootMotionData, context: GraphContext): RootMotionData {
        return rootMotion.copy(sourceTransform = null)
    }

    private fun applyRootMotionPlanarScale(rootMotion: RootMotionData, context: GraphContext): RootMotionData {
        return rootMotion
    }

    private fun publishInitialClipTimeRemaining() {
        val tag = clipTag ?: return
        // Before any weights exist, the longest sample clip is published as the remaining time.
        // Nothing is written when there is no tag or no instance.
        val maxLength = internalAnimationInstances.values.maxOfOrNull { it.maxLength } ?: return
        try {
            graphInstance.setParameter("clip.${tag}.timeRemaining", maxLength)
        } catch (e: Exception) {
            logger.debug("BlendSpacePlayerNode ${definition.id}: 预写入 clip.${tag}.timeRemaining 失败", e)
        }
    }

    private fun publishClipTiming(effectiveSpeed: Float) {
        val tag = clipTag ?: return
        val inst = selectPrimaryWeightedInstance() ?: return
        // Remaining time is clamped at 0 so an overrun clip never publishes a negative value.
        val timeRemaining = (inst.maxLength - inst.typedTime).coerceAtLeast(0f)
        val combinedPlayRate = inst.speed * effectiveSpeed
        // A negative or non-finite combined rate is published as 1.0.
        val safePlayRate = if (combinedPlayRate.isFinite() && combinedPlayRate >= 0f) {
            combinedPlayRate
        } else {
            1.0f
        }

        try {
            graphInstance.setParameter("clip.${tag}.timeRemaining", timeRemaining)
            val playRateKey = "clip.${tag}.playRate"
            graphInstance.setParameter(playRateKey, safePlayRate)
        } catch (e: Exception) {
            logger.debug("BlendSpacePlayerNode ${definition.id}: 写入 clip.${tag} timing 失败", e)
        }
    }

    /**
     * The primary instance is the one with the largest smoothed weight. It falls back to the
     * instance's own currentWeight when no smoothed array exists or the index is beyond it. It
     * returns null when there are no instances.
     */
    private fun selectPrimaryWeightedInstance(): AnimationPlaybackInstance? {
        val smoothed = smoothedWeights
        return internalAnimationInstances.entries.maxByOrNull { (index, inst) ->
            smoothed?.getOrNull(index) ?: inst.currentWeight
        }?.value
    }

    private fun clearInternalInstanceWeights() {
        for (instance in internalAnimationInstances.values) {
            // Only the graph playback weight is zeroed. The instances are kept for later reuse.
            instance.setGraphPlaybackWeight(0.0f)
        }
    }

    private fun resetBlendSpaceLifecycle() {
        lifecycleWeight = 0.0f
        lifecycleElapsed = 0.0f
        lifecycleExiting = false
        completedOneShotPlayback = false
    }

    private fun resetBlendSpaceSmoothing() {
        smoothedX = null
        smoothedY = null
        smoothedWeights = null
        resetSmoothingOnNextActiveUpdate = true
    }

    /**
     * Moves lifecycleWeight toward 1 while active and toward 0 once exiting. The step uses
     * animationDeltaTime, falls back to deltaTime, and falls back to 0 when neither is finite and
     * positive.
     */
    private fun updateBlendSpaceLifecycleWeight(context: UpdateContext) {
        val dt = context.animationDeltaTime.takeIf { it.isFinite() && it > 0.0f }
            ?: context.deltaTime.takeIf { it.isFinite() && it > 0.0f }
            ?: 0.0f
        val naturalExitWindow = isInBlendSpaceNaturalExitWindow()
        // Exiting is recomputed every update, so a release that clears before the weight reaches 0
        // fades back in.
        if (!context.playbackRelease && !completedOneShotPlayback && !naturalExitWindow) {
            lifecycleExiting = false
        }
        if (context.playbackRelease || completedOneShotPlayback || naturalExitWindow) {
            lifecycleExiting = true
        }

        lifecycleElapsed += dt
        val targetWeight = if (lifecycleExiting) 0.0f else 1.0f
        // The rising direction uses inTransitionTime and the falling direction uses
        // outTransitionTime. For example, with weight 0.5 exiting and outTransitionTime 0.5, a dt
        // of 0.1 gives 0.3.
        val transition = if (targetWeight > lifecycleWeight) inTransitionTime else outTransitionTime
        lifecycleWeight = moveWeightToward(lifecycleWeight, targetWeight, transition, dt)
    }

    private fun moveWeightToward(current: Float, target: Float, transitionTime: Float, deltaTime: Float): Float {
        // A zero or negative transition, or a zero dt, snaps straight to the target. With dt of 0,
        // a zero-length transition still jumps.
        if (transitionTime <= 0.0f || deltaTime <= 0.0f) return target
        val step = (deltaTime / transitionTime).coerceIn(0.0f, 1.0f)
        val result = when {
            current < target -> (current + step).coerceAtMost(target)
            current > target -> (current - step).coerceAtLeast(target)
            else -> current
        }
        return result.coerceIn(0.0f, 1.0f)
    }

    private fun updateBlendSpaceCompletion(weights: FloatArray?) {
        if (loopEnabled || completedOneShotPlayback) return
        val activeWeights = weights ?: smoothedWeights ?: return
        val activeIndices = selectActiveInternalSampleIndices(activeWeights, internalAnimationInstances.keys)
        if (activeIndices.isEmpty()) return

        // One-shot playback completes only when every sample that
        // selectActiveInternalSampleIndices picks has reached EXIT or its end. A sample with no
        // instance keeps it incomplete.
        completedOneShotPlayback = activeIndices.all { sampleIndex ->
            val instance = internalAnimationInstances[sampleIndex] ?: return@all false
            instance.state == AnimationPlaybackState.EXIT ||
                instance.typedTime >= (instance.maxLength - 0.0001f).coerceAtLeast(0.0f)
        }
    }

    private fun isInBlendSpaceNaturalExitWindow(): Boolean {
        // The natural exit window applies only to non-looping playback with an out transition. It
        // starts outTransitionTime before the primary clip ends. For example, with length 2.0 and
        // out 0.5, it starts at 1.5 so the fade ends with the clip.
        if (loopEnabled || outTransitionTime <= 0.0f) return false
        val inst = selectPrimaryWeightedInstance() ?: return false
        val maxLength = inst.maxLength.takeIf { it.isFinite() && it > 0.0f } ?: return false
        val time = inst.typedTime.takeIf { it.isFinite() } ?: return false
        val exitStart = (maxLength - outTransitionTime).coerceAtLeast(0.0f)
        return time >= exitStart
    }

    private fun blendSpaceLifecycleData(definition: cn.velvatec.animation_graph.definition.BlendSpaceDefinition): ActiveAnimationData {
        val primary = selectPrimaryWeightedInstance()
        val maxLength = primary?.maxLength?.takeIf { it.isFinite() && it > 0.0f } ?: 0.0f
        val time = primary?.typedTime?.takeIf { it.isFinite() }?.coerceAtLeast(0.0f) ?: 0.0f
        val remainingTime = if (maxLength > 0.0f) (maxLength - time).coerceAtLeast(0.0f) else 0.0f
        val playbackMode = if (loopEnabled) "loop" else "once"
        // Weights at or below 0.001 count as inactive so a fade tail does not report the node as
        // playing.
        val active = isActive && lifecycleWeight > 0.001f
        val finished = !loopEnabled && completedOneShotPlayback
        // Stages are checked in order. A finished one-shot reports "exiting" even while its weight
        // is still fading.
        val stage = when {
            !active && !finished -> "inactive"
            lifecycleExiting || finished -> "exiting"
            inTransitionTime > 0.0f && lifecycleWeight < 1.0f -> "entering"
            else -> "playing"
        }
        return ActiveAnimationData(
            isActive = active,
            isPlaying = active || finished,
            isCompleted = finished,
            isLooping = loopEnabled || lifecycleExiting || finished,
            sourceName = definition.id,
            sourceKind = "blend_space",
            finalWeight = lifecycleWeight.coerceIn(0.0f, 1.0f),
            playbackTime = maxOf(lifecycleElapsed, time),
            remainingTime = remainingTime,
            progress = if (maxLength > 0.0f) (time / maxLength).coerceIn(0.0f, 1.0f) else 0.0f,
            playbackMode = playbackMode,
            lifecycleStage = stage,
            releaseReason = when {
                finished -> "blend_space_finished"
                lifecycleExiting -> "released"
                else -> ""
            },
            inTransitionTime = inTransitionTime,
            outTransitionTime = outTransitionTime
        )
    }

    private fun initializeInternalAnimationInstances(context: GraphContext, definition: cn.velvatec.animation_graph.definition.BlendSpaceDefinition) {
        val currentModelIndex = context.modelController.model?.index
        // A previously stored source model wins over the controller's current model. If neither
        // exists, no samples load.
        val modelIndex: ModelIndex = sourceModelIndex
            ?: currentModelIndex ?: run {
            logger.warn("BlendSpacePlayerNode {}: 模型为空，无法加载混合空间 {} 的采样动画", this.definition.id, definition.id)
            return
        }
        if (sourceModelOrigin == null) {
            // The origin is taken from the live model only when the index matches it. Otherwise it
            // is looked up by index. It is only set once.
            sourceModelOrigin = if (modelIndex == currentModelIndex) {
                context.modelController.model?.origin
            } else {
                ModelOrigin.getOrEmpty(modelIndex)
            }
        }

        val animSet = AnimationClipSet.getOrEmpty(modelIndex)
        val samples = definition.samples
        for (sample in samples) {
            val animName = sample.animation
            val sampleIndex = sample.sampleIndex
            if (animName.isBlank()) continue
            // Samples fed through a connected port are skipped, and so are samples that already
            // have an instance. This makes repeated initialization add only missing samples.
            if (isSamplePortConnected(sampleIndex)) {
                continue
            }

            if (internalAnimationInstances.containsKey(sampleIndex)) {
                continue
            }

            val animation = animSet.getAnimation(animName)
            if (animation == null) {
                logger.error("BlendSpacePlayerNode ${definition.id}: 动画 '$animName' 不存在于模型 $modelIndex")
                continue
            }

            val animIndex = AnimationIndex(modelIndex, animName)
            val animInstance = AnimationPlaybackInstance(context.animatable, animIndex)
            animInstance.speed = playSpeed
            animInstance.loopOverride = if (loopEnabled) AnimationLoop.TRUE else AnimationLoop.ONCE
            animInstance.syncMarkerNameRemap = syncMarkerNameRemap
            // New instances start at weight 0 and drive their own time. Their blend contribution
            // comes from the graph weights.
            animInstance.weight = 0.0f
            animInstance.setSelfDriving(true)
            animInstance.setMaxLength(animation.animationLength)
            // On refresh, the sample's internal state is replaced with a fresh one.
            animInstance.setOnRefresh { _ ->
                internalSampleStates[sampleIndex] = InternalSampleState()
            }

            internalAnimationInstances[sampleIndex] = animInstance
            internalSampleStates.getOrPut(sampleIndex) { InternalSampleState() }
        }
        if (logger.isDebugEnabled) {
            logger.debug(
                "[BlendSpaceSamples] node={} blendSpace={} model={} loaded={} total={}",
                this.definition.id,
                definition.id,
                modelIndex,
                internalAnimationInstances.keys.sorted(),
                samples.count { it.animation.isNotBlank() }
            )
        }
    }
}
