package cn.velvatec.animation_graph.integration

import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import net.minecraft.world.entity.Entity
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap

/**
 * Compares the serial and the parallel (batched) graph routes while the system property
 * `dbe.animation_parallel_validation` is true: each route's graph durations are collected and a
 * percentile summary is logged every [REPORT_EVERY] samples, and the last semantic result (pose,
 * root motion, networked parameters) of each entity and route is kept, so a route whose result
 * differs from the other route's for the same entity and graph is logged.
 */
object AnimationParallelValidationDiagnostics {
    private const val PROPERTY = "dbe.animation_parallel_validation"
    private const val REPORT_EVERY = 200

    private val logger = LoggerFactory.getLogger(AnimationParallelValidationDiagnostics::class.java)

    /**
     * The route is part of the key, so each route keeps its own latest result for the same entity
     * and graph.
     */
    private data class SemanticKey(val entityId: Int, val graphId: String, val route: AnimationValidationRoute)

    private data class SemanticSummary(
        val boneCount: Int,
        val rootMotion: String,
        val parameters: Map<String, Any?>
    )

    /**
     * One list per route, created on first use; the lists are plain ArrayLists, so every access
     * goes through synchronized(samples).
     */
    private val durations = ConcurrentHashMap<AnimationValidationRoute, MutableList<Long>>()
    private val semantics = ConcurrentHashMap<SemanticKey, SemanticSummary>()

    fun enabled(): Boolean = java.lang.Boolean.parseBoolean(System.getProperty(PROPERTY, "false"))

    fun recordDuration(
        route: AnimationValidationRoute,
        entity: Entity?,
        graphId: String?,
        durationNanos: Long,
    ) {
        val samples = durations.computeIfAbsent(route) { ArrayList() }
        val report = synchronized(samples) {
            samples += durationNanos
            // This return leaves recordDuration itself, releasing the lock, so nothing is logged
            // until a route has 200 samples.
            if (samples.size < REPORT_EVERY) return
            val percentiles = percentiles(samples)
            // Cleared so each report covers exactly the last 200 samples of that route.
            samples.clear()
            percentiles
        }
        // Logged outside the lock; the entity and graph shown are only those of the sample that
        // completed the batch.
        logger.info(
            "[AnimationParallelValidation] route={} lastEntity={} lastGraph={} samples={} p50={}ns p95={}ns p99={}ns",
            route.label,
            entity?.id,
            graphId,
            REPORT_EVERY,
            report.p50Nanos,
            report.p95Nanos,
            report.p99Nanos,
        )
    }

    fun recordSemantic(
        route: AnimationValidationRoute,
        entity: Entity?,
        graphId: String,
        pose: PoseData,
        rootMotion: RootMotionData?,
        parameters: Map<String, Any?>,
    ) {
        // Without an entity there is nothing to pair across routes, so no summary is stored.
        val entityId = entity?.id ?: return
        val summary = SemanticSummary(
            boneCount = pose.boneTransforms.size,
            rootMotion = rootMotion?.let { "${it.translation} ${it.rotation} w=${it.blendWeight}" } ?: "none",
            parameters = parameters.toMap(),
        )
        semantics[SemanticKey(entityId, graphId, route)] = summary
        // Compares against the first route that differs from this one.
        val otherRoute = AnimationValidationRoute.entries.first { it != route }
        val other = semantics[SemanticKey(entityId, graphId, otherRoute)] ?: return
        // Data-class equality compares bone count, root-motion text and parameter map. The other
        // route's summary is its latest one, which may come from an earlier tick.
        if (other != summary) {
            logger.info(
                "[AnimationParallelValidation] mismatch entity={} graph={} {}={} {}={}",
                entityId,
                graphId,
                route.label,
                summary,
                otherRoute.label,
                other,
            )
        }
    }

    /** Nearest-rank percentiles of [samples] (not empty). */
    private fun percentiles(samples: List<Long>): AnimationValidationPercentiles {
        val sorted = samples.sorted()
        // Index ceil(p·n)−1, clamped into range. For n = 200: p50 → sorted[99], p95 → sorted[189],
        // p99 → sorted[197].
        fun at(p: Double): Long = sorted[(Math.ceil(p * sorted.size).toInt() - 1).coerceIn(0, sorted.size - 1)]
        return AnimationValidationPercentiles(at(0.50), at(0.95), at(0.99))
    }
}
