package cn.velvatec.animation_graph.player

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.model.ModelInstance

import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3

/**
 * Trace switch read from a JVM system property; the record methods take their arguments but have
 * empty bodies.
 */
object PlayerAnimationWarmupDiagnostics {
    private const val TRACE_PROPERTY = "dbe.animation_warmup_trace"
    /**
     * Bone names kept public for callers that build trace details per bone.
     */
    val TRACE_BONES = listOf("root", "waist", "body", "head", "leftArm", "rightArm", "leftLeg", "rightLeg")

    /**
     * The property is read on every call, so setting it at runtime takes effect at once; any value
     * other than "true" (ignoring case) counts as off.
     */
    fun enabled(): Boolean = java.lang.Boolean.parseBoolean(
        System.getProperty(TRACE_PROPERTY, "false")
    )

    fun recordClipUpdate(
        graphContext: GraphContext?,
        graph: String,
        node: String,
        animation: String,
        contextTick: Long,
        updateMode: String,
        forceUpdate: Boolean,
        inputWeight: Float,
        nodeWeight: Float,
        instanceWeight: Float,
        stateName: String,
        beforeTime: Float,
        afterTime: Float,
        maxLength: Float,
        deltaTime: Float,
        animationDeltaTime: Float,
        playSpeed: Float,
        instanceSpeed: Float,
        overallSpeed: Float,
        stateMachinePlayRate: Float,
        effectiveSpeed: Float,
        fixedSampleActive: Boolean,
        notifyStateMachine: String?,
        notifyState: String?
    ) {
    }

    /**
     * The detail parameter defaults to an empty string, so callers may omit it.
     */
    fun recordClipEvaluate(
        graphContext: GraphContext,
        graph: String,
        node: String,
        animation: String,
        stateName: String,
        sampleTime: Float,
        maxLength: Float,
        pose: PoseData,
        rootMotionTranslation: Vec3,
        rootBoneName: String,
        fixedSampleActive: Boolean,
        detail: String = ""
    ) {
    }

    fun recordPoseApplication(
        player: Player,
        graph: String,
        frame: Long,
        finalPose: PoseData,
        targetPose: Map<String, AnimationPlaybackKeyData>,
        modelPose: Map<String, AnimationPlaybackKeyData>,
        modelBoneCount: Int,
        detail: String = ""
    ) {
    }

    fun recordBoneCommit(
        model: ModelInstance,
        boneName: String,
        oldTransform: AnimationPlaybackKeyData,
        originTransform: AnimationPlaybackKeyData,
        committedTransform: AnimationPlaybackKeyData,
        detail: String = ""
    ) {
    }

    /**
     * Takes the player whose trace state is dropped; the body is empty.
     */
    fun clear(player: Player) {
    }

    private val warnedKeys: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /**
     * With the trace switch on, logs one warning per graph, node and key; later calls with the
     * same three are dropped.
     */
    fun warnOnce(
        context: GraphContext?,
        graphId: String,
        nodeId: String,
        key: String,
        state: String,
        stallClass: String,
        reason: String,
        animationName: String,
        speedScale: Float,
        runtimeState: String,
        sampleEpoch: Long,
    ) {
        if (!enabled() || !warnedKeys.add("$graphId/$nodeId/$key")) return
        org.slf4j.LoggerFactory.getLogger(PlayerAnimationWarmupDiagnostics::class.java).warn(
            "[AnimationWarmup] {} graph={} node={} entity={} state={} stallClass={} reason={} animation={} speedScale={} runtimeState={} sampleEpoch={}",
            key, graphId, nodeId, (context?.animatable?.animatable as? net.minecraft.world.entity.Entity)?.id,
            state, stallClass, reason, animationName, speedScale, runtimeState, sampleEpoch,
        )
    }
}
