package cn.velvatec.animation.ik.foot_planning.diagnostics

import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Locale
import kotlin.math.abs

/**
 * Trace of predict-IK foot release decisions, one log line per stage. Off unless the JVM property
 * `dbe.predictIk.releaseTrace` is "true"; `dbe.predictIk.releaseTrace.stages` (comma separated)
 * limits it to some stages.
 */
object PredictIkReleaseDiagnostics {
    private val logger: Logger = LoggerFactory.getLogger("dbe/PredictIkRelease")
    /**
     * Read once when the object is initialised, so setting the property later has no effect.
     */
    private val enabled: Boolean = java.lang.Boolean.getBoolean("dbe.predictIk.releaseTrace")
    /**
     * Blank entries are dropped. An empty set means every stage is recorded. Example:
     * "forward_release, ,x" gives {forward_release, x}.
     */
    private val stages: Set<String> = System.getProperty("dbe.predictIk.releaseTrace.stages", "")
        .split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    /** Axis values at or below this count as released. */
    private const val RELEASE_EPSILON = 1.0e-3f

    fun shouldRecord(entity: Entity?, stage: String): Boolean =
        enabled && (stages.isEmpty() || stage in stages)

    fun record(entity: Entity?, stage: String, detail: String) {
        if (!shouldRecord(entity, stage)) return
        logger.info("[{}] entity={} {}", stage, entity?.id ?: "none", detail)
    }

    /** Records the frame where a forward takeover is armed while both input axes are released. */
    fun observeForwardRelease(entity: Entity?, takeoverArmed: Boolean, forwardAxis: Float, leftAxis: Float, detail: String) {
        if (takeoverArmed && abs(forwardAxis) <= RELEASE_EPSILON && abs(leftAxis) <= RELEASE_EPSILON) {
            record(entity, "forward_release", detail)
        }
    }

    /**
     * Locale.ROOT keeps the decimal point a dot under any default locale. Three decimals, so
     * 0.12345 prints "0.123".
     */
    fun formatFloat(value: Number?): String =
        if (value == null) "null" else String.format(Locale.ROOT, "%.3f", value.toDouble())

    fun formatVec3(value: Vec3?): String =
        if (value == null) "null" else String.format(Locale.ROOT, "(%.3f, %.3f, %.3f)", value.x, value.y, value.z)
}
