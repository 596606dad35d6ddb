package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation_graph.input.GraphParameterChangeMetadata
import cn.velvatec.animation_graph.instance.NodeCapability
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.animation_graph.scheduling.AnimationBatchAdmissionReason
import cn.velvatec.physics.PhysicsHost
import net.minecraft.world.entity.Entity
import org.slf4j.Logger

/**
 * 基于并行动画图的动画控制器。
 */
open class GraphAnimationController {
    /**
     * Kept in plain English to match the files' other comments. Both request-parameter loops below
     * write into result before any metadata loop runs. The metadata loops test result.containsKey,
     * so reordering them would drop sequence keys.
     */
    private val animController: AnimationPlaybackController
    private val logger: Logger
    private var lastNetworkedAnimationRequestTokenLogged: String? = null
    private var graphSwitchWarmupState: GraphSwitchWarmupState? = null
    private var graphParameters: Map<String, Any>

    private var graphInstance: ParallelGraphInstance? = null



    fun getGraphParameter(name: String): Any? = graphInstance?.getParameter(name)

    private fun mirrorGraphParameterChangeMetadata(graph: ParallelGraphInstance?, name: String) {
        // Metadata keys are themselves skipped, so mirroring never recurses into sequence keys of
        // sequence keys. Values come from graphParameters, and keys with no stored value are left
        // untouched on the graph.
        if (graph == null || GraphParameterChangeMetadata.isMetadataKey(name)) return
        GraphParameterChangeMetadata.forEachSequenceKey(name) { key ->
            graphParameters[key]?.let { graph.setParameter(key, it) }
        }
    }

    /**
     * 获取当前网络化参数。
     * 对于标注为 networked 的参数，会直接从图中拉取最新值。
     */
    fun getNetworkedParameters(): Map<String, Any> {
        val g = graphInstance ?: return emptyMap()
        val def = g.definition
        // The list is built only when debug logging is on, so the normal path allocates nothing
        // for diagnostics.
        val requestParams = if (logger.isDebugEnabled) ArrayList<Pair<String, Any>>(ANIMATION_REQUEST_NETWORK_PARAMS.size) else null
        // The capacity is four times the expected parameter count, which leaves room for each name
        // plus its sequence keys without rehashing.
        val result = LinkedHashMap<String, Any>(
            (def.parameters.values.count { it.networked } + ALWAYS_NETWORKED_RUNTIME_PARAMS.size) * 4
        )
        for ((name, paramDef) in def.parameters) {
            if (paramDef.networked) {
                val value = g.getParameter(name)
                value?.let { result[name] = it }
            }
        }
        for (name in ALWAYS_NETWORKED_RUNTIME_PARAMS) {
            g.getParameter(name)?.let {
                result[name] = it
                if (requestParams != null && name in ANIMATION_REQUEST_NETWORK_PARAMS) {
                    requestParams.add(name to it)
                }
            }
        }
        if (requestParams != null) {
            logNetworkedAnimationRequestIfNeeded(g, requestParams)
        }
        // 为已写入结果的参数附带其变更序号元数据。
        for ((name, paramDef) in def.parameters) {
            if (paramDef.networked && result.containsKey(name)) {
                GraphParameterChangeMetadata.forEachSequenceKey(name) { key ->
                    g.getParameter(key)?.let { result[key] = it }
                }
            }
        }
        // Runtime parameters that the definition also marks as networked already had their
        // metadata copied in the loop above. The networked != true check stops them being visited
        // twice.
        for (name in ALWAYS_NETWORKED_RUNTIME_PARAMS) {
            if (result.containsKey(name) && def.parameters[name]?.networked != true) {
                GraphParameterChangeMetadata.forEachSequenceKey(name) { key ->
                    g.getParameter(key)?.let { result[key] = it }
                }
            }
        }
        return result
    }

    fun requestImmediateGraphSwitchWarmup(): Boolean {
        val state = graphSwitchWarmupState ?: return false
        // This is idempotent. Any call that finds a warmup state returns true, and false means no
        // switch warmup is pending.
        if (state.immediate) return true
        state.immediate = true
        return true
    }

    private fun networkedParameterChangeMetadata(
        instance: ParallelGraphInstance,
        names: Iterable<String>,
    ): Map<String, Any> {
        // The size is only known for Collections. Other iterables assume 8 names. The factor of 3
        // allows for the sequence keys that each name produces.
        val collection = names as? Collection<*>
        return buildMap((collection?.size ?: 8) * 3) {
            for (name in names) {
                GraphParameterChangeMetadata.forEachSequenceKey(name) { key ->
                    instance.getParameter(key)?.let { put(key, it) }
                }
            }
        }
    }

    private fun logAnimationRequestParameterWrite(graph: ParallelGraphInstance?, name: String, value: Any?) {
        val entity = animatable.animatable as? Entity
        val stored = graph?.getParameter(name)
        logger.info(
            "[GraphAnimationControllerParam] side={} entity={} gameTick={} graph={} name={} value={} stored={} graphPresent={} thread={}",
            sideOf(entity),
            describeEntity(entity),
            entity?.level()?.gameTime ?: Long.MIN_VALUE,
            graph?.definition?.id ?: "none",
            name,
            describeDiagnosticValue(value),
            describeDiagnosticValue(stored),
            graph != null,
            Thread.currentThread().name
        )
    }

    private fun logNetworkedAnimationRequestIfNeeded(
        instance: ParallelGraphInstance,
        animationRequestParams: List<Pair<String, Any>>,
    ) {
        if (animationRequestParams.isEmpty()) return

        // The nonce is preferred over the request id as the token, and blank strings count as
        // absent. With neither present, nothing is logged.
        val token = requestToken(instance.getParameter("spark.ability.animation.request_nonce"))
            ?: requestToken(instance.getParameter("spark.ability.animation.request_id"))
            ?: return
        if (!logger.isDebugEnabled) return
        // Each request token is logged once. Repeated polls of the same request inside
        // getNetworkedParameters stay silent until the token changes.
        if (token == lastNetworkedAnimationRequestTokenLogged) return
        lastNetworkedAnimationRequestTokenLogged = token

        val entity = animatable.animatable as? Entity
        logger.debug(
            "[GraphAnimationControllerNetworkParams] side={} entity={} gameTick={} graph={} requestName={} requestId={} nonce={} payload={} networkParams={} authoredParamCount={} thread={}",
            sideOf(entity),
            describeEntity(entity),
            entity?.level()?.gameTime ?: Long.MIN_VALUE,
            instance.definition.id,
            describeDiagnosticValue(instance.getParameter("spark.ability.animation.request_name")),
            describeDiagnosticValue(instance.getParameter("spark.ability.animation.request_id")),
            describeDiagnosticValue(instance.getParameter("spark.ability.animation.request_nonce")),
            describeDiagnosticValue(instance.getParameter("spark.ability.animation.payload")),
            animationRequestParams.joinToString(prefix = "{", postfix = "}") { (name, value) ->
                "$name=${describeDiagnosticValue(value)}(${value.javaClass.name})"
            },
            instance.definition.parameters.count { (_, paramDef) -> paramDef.networked },
            Thread.currentThread().name
        )
    }

    private fun requestToken(value: Any?): String? {
        value ?: return null
        return value.toString().trim().takeIf { it.isNotEmpty() }
    }

    private fun sideOf(entity: Entity?): String {
        entity ?: return "unknown"
        return if (entity.level().isClientSide) "CLIENT" else "SERVER"
    }

    private fun describeEntity(entity: Entity?): String {
        entity ?: return "null"
        return "${entity.javaClass.simpleName}#${entity.id}/${entity.uuid}"
    }

    private fun describeDiagnosticValue(value: Any?): String {
        val raw = value?.toString() ?: "null"
        // Values longer than 512 characters are cut to 512 and tagged with their full length. For
        // example, a 2000-character payload logs 512 characters plus "...(len=2000)".
        val limit = 512
        return if (raw.length <= limit) raw else raw.take(limit) + "...(len=${raw.length})"
    }

    /**
     * Returns why this graph cannot run on the five-stage serial path,
     * or null when it can.
     */
    internal fun fiveStageSerialRejectionReason(allowSnapshotWorldQuery: Boolean = false): AnimationBatchAdmissionReason? {
        // The checks run in a fixed order and the first match is the reason reported. Warmup, IK
        // snapshot and rig pass are checked before any node capability.
        val g = graphInstance ?: return AnimationBatchAdmissionReason.GRAPH_UNAVAILABLE
        if (graphSwitchWarmupState != null) return AnimationBatchAdmissionReason.GRAPH_SWITCH_WARMUP
        if (animController.enableIkSnapshot) return AnimationBatchAdmissionReason.IK_SNAPSHOT
        if (g.definition.rigPassEnabled || g.definition.rigPassGraphId != null) {
            return AnimationBatchAdmissionReason.RIG_PASS
        }
        // The potential ids computed from the definition also count, so a graph is rejected even
        // when no live node currently reports the capability.
        val updateQueryIds = potentialImplementationIdsWithCapability(g.definition, NodeCapability.UPDATE_WORLD_QUERY)
        val updateCommandIds = potentialImplementationIdsWithCapability(g.definition, NodeCapability.UPDATE_COMMAND)
        // A world query is allowed only when the caller allows snapshot queries. An update command
        // is always rejected.
        if ((g.hasNodeCapability(NodeCapability.UPDATE_WORLD_QUERY) || updateQueryIds.isNotEmpty()) && !allowSnapshotWorldQuery) {
            return AnimationBatchAdmissionReason.WORLD_QUERY_REQUIRES_SERIAL
        }
        if (g.hasNodeCapability(NodeCapability.UPDATE_COMMAND) || updateCommandIds.isNotEmpty()) {
            return AnimationBatchAdmissionReason.UPDATE_COMMAND
        }
        if (g.debugHook != null) return AnimationBatchAdmissionReason.DEBUG_HOOK
        if (hasActivePredictIkTakeover()) return AnimationBatchAdmissionReason.PREDICT_IK_TAKEOVER
        return null
    }

    internal fun supportsFiveStageSerial(allowSnapshotWorldQuery: Boolean = false): Boolean =
        fiveStageSerialRejectionReason(allowSnapshotWorldQuery) == null

    internal fun crossEntityQuerySnapshotRejectionReason(): AnimationBatchAdmissionReason? {
        val g = graphInstance ?: return AnimationBatchAdmissionReason.GRAPH_UNAVAILABLE
        // Ids from live nodes and ids possible from the definition are joined, so the route covers
        // both.
        val updateQueryIds = g.implementationIdsWithCapability(NodeCapability.UPDATE_WORLD_QUERY) +
            potentialImplementationIdsWithCapability(g.definition, NodeCapability.UPDATE_WORLD_QUERY)
        return when (classifyAnimationQuerySnapshotRoute(updateQueryIds)) {
            AnimationQuerySnapshotRoute.NO_QUERY -> null
            AnimationQuerySnapshotRoute.SERIAL_ONLY -> {
                AnimationR5R6Diagnostics.recordR5RejectedSerial()
                AnimationBatchAdmissionReason.QUERY_SERIAL_ONLY
            }
            AnimationQuerySnapshotRoute.SNAPSHOT_RAY -> {
                // A snapshot counts as ready only if the animatable is a PhysicsHost and the
                // capture returns non-null. Anything else is rejected as not ready.
                val snapshotReady = (animatable.animatable as? PhysicsHost)
                    ?.let { captureAnimationQuerySnapshot(it.physicsLevel.freshAnimationQueryView()) } != null
                if (!snapshotReady) {
                    AnimationR5R6Diagnostics.recordR5RejectedNotReady()
                }
                if (snapshotReady) null else AnimationBatchAdmissionReason.QUERY_SNAPSHOT_NOT_READY
            }
        }
    }

    internal fun supportsCrossEntityQuerySnapshot(): Boolean =
        crossEntityQuerySnapshotRejectionReason() == null

    companion object {
        private val ANIMATION_REQUEST_NETWORK_PARAMS: List<String>
        private val ALWAYS_NETWORKED_RUNTIME_PARAMS: List<String>
    }

}
