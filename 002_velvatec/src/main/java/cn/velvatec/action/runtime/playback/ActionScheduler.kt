/*
 * Decides whether an action dispatch request is accepted and gives a reason for each outcome. The
 * request's string fields are trimmed first, and non-authoritative requests are accepted at once.
 * Start and replace requests then pass skill checks. After that come tag checks, then the
 * registered rules in order, and the first rejection wins. Rules sit in a copy-on-write list, so
 * `evaluate` can read them without a lock while `registerRule` changes them under synchronization.
 * When action tracing is on, each decision is logged.
 */
package cn.velvatec.action.runtime.playback

import cn.velvatec.action.tag.ActionTagRuntime
import cn.velvatec.gas.runtime.SkillEffects
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import com.mojang.logging.LogUtils
import java.util.concurrent.CopyOnWriteArrayList
import net.minecraft.world.entity.Entity

/**
 * Arbitration point for action lifecycle requests.
 * Specialized modules register additional rejection rules.
 */
object ActionScheduler {
    private val logger = LogUtils.getLogger()
    /**
     * Iteration reads a snapshot of the list, so rules added or removed during an evaluation do
     * not affect it.
     */
    private val rules = CopyOnWriteArrayList<RegisteredRule>()

    @JvmStatic
    fun evaluate(request: ActionDispatchRequest): ActionDispatchDecision {
        val normalizedRequest = normalized(request)
        // Mirrored requests skip every later check, including tag checks and registered rules.
        if (!normalizedRequest.authoritative) {
            return logDecision(normalizedRequest, ActionDispatchDecision(accepted = true, reason = "mirrored_visual"))
        }

        val starts = normalizedRequest.operation == ActionDispatchOperation.ACTION_START ||
            normalizedRequest.operation == ActionDispatchOperation.ACTION_REPLACE
        if (starts) {
            val skillRules = normalizedRequest.skillRules
            // A request with no skill rules passes this check.
            if (skillRules != null && !skillRules.enabled) {
                return logDecision(normalizedRequest, ActionDispatchDecision(accepted = false, reason = "skill_disabled"))
            }

            val owner = normalizedRequest.owner as? Entity
            // Authorization is checked only on the server side, in the execution phase, for a
            // skill with costs or a positive cooldown; for example, no costs and a cooldown of 0.0
            // skip it.
            if (owner != null && !owner.level().isClientSide && normalizedRequest.phase == ActionDispatchPhase.EXECUTION &&
                skillRules?.let { it.costs.isNotEmpty() || it.cooldownSeconds > 0.0 } == true
            ) {
                if (!SkillEffects.authorizes(owner, normalizedRequest.requestId, normalizedRequest.packId, normalizedRequest.actionId)) {
                    return logDecision(
                        normalizedRequest,
                        ActionDispatchDecision(
                            accepted = false,
                            reason = "use_skill_activation",
                        ),
                    )
                }
            }
        }

        // Tag checks run before registered rules, and their cancel targets are carried into the
        // final approval.
        val tagDecision = ActionTagRuntime.evaluate(normalizedRequest)
        if (!tagDecision.accepted) {
            return logDecision(normalizedRequest, ActionDispatchDecision(accepted = false, reason = tagDecision.reason))
        }
        for (registered in rules) {
            val reason = try {
                // A reason that is null, empty or blank after trimming counts as no objection.
                registered.rule.rejectionReason(normalizedRequest)?.trim()?.takeIf(String::isNotEmpty)
            } catch (failure: Exception) {
                logger.error(
                    "[ActionScheduler] rule_failed rule={} operation={} action={} request={}",
                    registered.id,
                    normalizedRequest.operation,
                    normalizedRequest.actionId,
                    normalizedRequest.requestId,
                    failure,
                )
                "rule_error:${registered.id}"
            }
            if (reason != null) return logDecision(normalizedRequest, ActionDispatchDecision(accepted = false, reason = reason))
        }
        return logDecision(
            normalizedRequest,
            ActionDispatchDecision(
                accepted = true,
                reason = "approved",
                cancelTargets = tagDecision.cancelTargets,
            ),
        )
    }

    @JvmStatic
    @Synchronized
    fun registerRule(id: String, rule: ActionDispatchRule): AutoCloseable {
        val normalizedId = id.trim()
        require(normalizedId.isNotEmpty()) { "调度规则标识不能为空。" }
        val registered = RegisteredRule(normalizedId, rule)
        rules.removeIf { it.id == normalizedId }
        rules += registered
        // Only this exact registration is removed, since `RegisteredRule` compares by identity, so
        // closing an outdated handle leaves a newer rule with the same id in place.
        return AutoCloseable { rules.remove(registered) }
    }

    /**
     * True when at least one rule is registered; tag checks are not counted.
     */
    fun hasAdditionalRules(): Boolean = rules.isNotEmpty()

    internal fun clearForTests() {
        // Test reset that also clears the tag runtime's state.
        rules.clear()
        ActionTagRuntime.clearForTests()
    }

    private fun logDecision(
        request: ActionDispatchRequest,
        decision: ActionDispatchDecision,
    ): ActionDispatchDecision {
        // Returns before building the argument array when tracing or the matching log level is
        // off.
        if (!DbeRuntimeDiagnostics.actionTraceEnabled()) return decision
        if (decision.accepted && !logger.isInfoEnabled) return decision
        if (!decision.accepted && !logger.isWarnEnabled) return decision
        val message =
            "[ActionScheduler] decision={} phase={} operation={} authority={} owner={} " +
                "source_pack={} source_action={} pack={} action={} slot={} source_section={} target_section={} " +
                "target_time={} request={} sequence={} reason={}"
        val arguments = arrayOf<Any?>(
            if (decision.accepted) "allow" else "reject",
            request.phase,
            request.operation,
            if (request.authoritative) "server" else "mirror",
            ownerLabel(request.owner),
            request.sourcePackId,
            request.sourceActionId,
            request.packId,
            request.actionId,
            request.slotId,
            request.sourceSectionName,
            request.targetSectionName,
            request.targetTime,
            request.requestId,
            request.requestSequence,
            decision.reason,
        )
        if (decision.accepted) logger.info(message, *arguments) else logger.warn(message, *arguments)
        return decision
    }

    /**
     * Only the string identifiers are trimmed; every other field is copied unchanged.
     */
    private fun normalized(request: ActionDispatchRequest): ActionDispatchRequest = request.copy(
        sourcePackId = request.sourcePackId.trim(),
        sourceActionId = request.sourceActionId.trim(),
        packId = request.packId.trim(),
        actionId = request.actionId.trim(),
        slotId = request.slotId.trim(),
        sourceSectionName = request.sourceSectionName.trim(),
        targetSectionName = request.targetSectionName.trim(),
        requestId = request.requestId.trim(),
    )

    /**
     * Entities are labelled by UUID; any other owner by simple class name and hexadecimal identity
     * hash.
     */
    private fun ownerLabel(owner: Any?): String = when (owner) {
        null -> "none"
        is Entity -> owner.uuid.toString()
        else -> "${owner.javaClass.simpleName}@${System.identityHashCode(owner).toString(16)}"
    }

    /**
     * Plain class rather than data class, so list removal matches the same instance and not equal
     * contents.
     */
    private class RegisteredRule(
        val id: String,
        val rule: ActionDispatchRule,
    )
}
