/*
 * Logs per-entity traces of action-window attraction, but only while the JVM system property
 * dbe_npc.action_attraction_trace is set, checked on every call. A trace starts at open, or lazily
 * at the first record. Each record adds to frame counters and step totals, and logs a state line
 * only when the reason changes. finish or finishRuntime removes the trace and logs its summary.
 * Traces live in one shared map keyed by side, entity UUID and effect key, and every public entry
 * point synchronizes on this object.
 */
package cn.velvatec.npc.control.combat_spacing

import cn.velvatec.npc.control.action.ActionWindowAttraction
import cn.velvatec.npc.control.action.ActionWindowEffectKey
import net.minecraft.world.entity.LivingEntity
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.UUID
import kotlin.math.max

/** Opt-in diagnostics for action-window attraction. */
public object CombatSpacingAttractionDiagnostics {

    /**
     * A key that already has a trace is left alone, so a repeated open neither logs twice nor
     * resets counters; firstDistance stays null because open gets no distance.
     */
    @Synchronized
    public fun open(
        owner: LivingEntity,
        effectKey: ActionWindowEffectKey,
        actionName: String,
        activationDistance: Double,
        remainingSeconds: Double,
    ) {
        if (!enabled()) {
            return
        }
        val key = TraceKey(side(owner), owner.uuid, effectKey)
        if (key in traces) {
            return
        }
        logger.info(
            "[ActionAttractionTrace] event=begin side={} entity={} action={} window={} cycle={} activation={} remaining={}",
            key.side,
            owner.id,
            actionName,
            effectKey.windowId,
            effectKey.cycle,
            activationDistance,
            remainingSeconds,
        )
        traces[key] = Trace(actionName = actionName)
    }

    /**
     * Begins the trace itself when open was skipped, so the begin line can then include distances
     * and firstDistance is set.
     */
    @Synchronized
    public fun record(
        owner: LivingEntity,
        attraction: ActionWindowAttraction,
        reason: String,
        currentDistance: Double?,
        predictedDistance: Double?,
        requiredDistance: Double?,
        rawRootStep: Double,
        appliedRootStep: Double,
        outputStep: Double,
        capped: Boolean,
    ) {
        if (!enabled()) {
            return
        }
        val key = TraceKey(side(owner), owner.uuid, attraction.key)
        val trace = traces.getOrPut(key) {
            logger.info(
                "[ActionAttractionTrace] event=begin side={} entity={} action={} window={} cycle={} activation={} remaining={} distance={} predicted={} required={}",
                key.side,
                owner.id,
                attraction.actionName,
                attraction.key.windowId,
                attraction.key.cycle,
                attraction.activationDistance,
                attraction.remainingSeconds,
                currentDistance,
                predictedDistance,
                requiredDistance,
            )
            Trace(attraction.actionName, firstDistance = currentDistance)
        }
        // lastReason starts null, so the first record always logs a state line; reasons applied,
        // applied, capped give two state lines, not three.
        if (trace.lastReason != reason) {
            logger.info(
                "[ActionAttractionTrace] event=state side={} entity={} action={} window={} cycle={} reason={} distance={} predicted={} required={} remaining={} rawRoot={} appliedRoot={} output={}",
                key.side,
                owner.id,
                attraction.actionName,
                attraction.key.windowId,
                attraction.key.cycle,
                reason,
                currentDistance,
                predictedDistance,
                requiredDistance,
                attraction.remainingSeconds,
                rawRootStep,
                appliedRootStep,
                outputStep,
            )
            trace.lastReason = reason
        }
        trace.frames += 1
        if (reason == "applied") {
            trace.appliedFrames += 1
        }
        // Steps at or below 1e-8 count as zero, negative steps included.
        if (appliedRootStep <= ZERO_STEP_EPSILON) {
            trace.zeroRootFrames += 1
        }
        if (capped) {
            trace.cappedFrames += 1
        }
        trace.lastDistance = currentDistance
        trace.rawRootTotal += rawRootStep
        trace.appliedRootTotal += appliedRootStep
        trace.outputTotal += outputStep
        // Only output beyond the applied root step counts: output 0.3 with applied 0.2 adds 0.1,
        // while output 0.1 with applied 0.2 adds 0.
        trace.correctionTotal += max(0.0, outputStep - appliedRootStep)
    }

    @Synchronized
    public fun finish(owner: LivingEntity, effectKey: ActionWindowEffectKey, reason: String) =
        finish(TraceKey(side(owner), owner.uuid, effectKey), reason)

    @Synchronized
    public fun finishRuntime(owner: LivingEntity, runtimeId: UUID, reason: String) {
        // filter copies the matching keys into a list first, so finish can remove map entries
        // without changing the collection being iterated.
        traces.keys
            .filter { it.side == side(owner) && it.ownerId == owner.uuid && it.effectKey.runtimeId == runtimeId }
            .forEach { finish(it, reason) }
    }

    /**
     * Not synchronized itself; both callers hold the object lock. The trace is removed before the
     * enabled check, so turning the property off still drops open traces, just without a summary.
     */
    private fun finish(key: TraceKey, reason: String) {
        val trace = traces.remove(key) ?: return
        if (!enabled()) {
            return
        }
        logger.info(
            "[ActionAttractionTrace] event=end side={} owner={} action={} window={} cycle={} reason={} frames={} appliedFrames={} zeroRootFrames={} cappedFrames={} firstDistance={} lastDistance={} rawRootTotal={} appliedRootTotal={} outputTotal={} correctionTotal={}",
            key.side,
            key.ownerId,
            trace.actionName,
            key.effectKey.windowId,
            key.effectKey.cycle,
            reason,
            trace.frames,
            trace.appliedFrames,
            trace.zeroRootFrames,
            trace.cappedFrames,
            trace.firstDistance,
            trace.lastDistance,
            trace.rawRootTotal,
            trace.appliedRootTotal,
            trace.outputTotal,
            trace.correctionTotal,
        )
    }

    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case; because it
     * is read on every call, toggling it takes effect at once.
     */
    private fun enabled(): Boolean = java.lang.Boolean.getBoolean("dbe_npc.action_attraction_trace")

    /**
     * Keeps traces of the same entity on the client and server sides from sharing a key.
     */
    private fun side(owner: LivingEntity): String =
        if (owner.level().isClientSide) "CLIENT" else "SERVER"

    private val logger: Logger = LoggerFactory.getLogger(CombatSpacingAttractionDiagnostics::class.java)
    private const val ZERO_STEP_EPSILON = 1.0e-8

    private data class TraceKey(val side: String, val ownerId: UUID, val effectKey: ActionWindowEffectKey)

    private data class Trace(
        val actionName: String,
        var frames: Int = 0,
        var appliedFrames: Int = 0,
        var zeroRootFrames: Int = 0,
        var cappedFrames: Int = 0,
        var firstDistance: Double? = null,
        var lastDistance: Double? = null,
        var rawRootTotal: Double = 0.0,
        var appliedRootTotal: Double = 0.0,
        var outputTotal: Double = 0.0,
        var correctionTotal: Double = 0.0,
        var lastReason: String? = null,
    )

    /**
     * Insertion order means finishRuntime ends matching traces in the order they began.
     */
    private val traces = LinkedHashMap<TraceKey, Trace>()
}
