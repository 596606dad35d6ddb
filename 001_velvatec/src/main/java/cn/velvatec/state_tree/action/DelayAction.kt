/*
 * SCXML action that parses a duration string into milliseconds and asks the StateTreeInstance
 * found in the global context to run a callback after that delay. The callback sends __delay_done
 * with the name and duration. Non-positive durations and a missing instance are logged and nothing
 * is scheduled.
 */
package cn.velvatec.state_tree.action

import cn.velvatec.npc.DbeNpc
import cn.velvatec.state_tree.runtime.StateTreeInstance
import org.apache.commons.scxml2.ActionExecutionContext
import org.apache.commons.scxml2.model.Action

class DelayAction : Action() {

    var duration: String = "1000"  // Delay duration in milliseconds or time string
    var name: String = ""  // Optional identifier, sent with the __delay_done event

    override fun execute(exctx: ActionExecutionContext) {
        // Text that cannot be parsed comes back as 0, so it takes the same skip branch as zero and
        // negative values.
        val delayMs = parseDuration(duration)

        if (delayMs <= 0L) {
            DbeNpc.LOGGER.warn("DelayAction: invalid duration '{}', skip", duration)
            return
        }

        val stateTreeInstance = exctx.getGlobalContext().get("stateTreeInstance") as? StateTreeInstance
        if (stateTreeInstance == null) {
            ActionErrorHandler.logBusinessError("DelayAction: missing stateTreeInstance in SCXML context")
            return
        }

        // A blank name falls back to "delay", so the event payload always has a non-blank name.
        val delayName = name.ifBlank { "delay" }
        stateTreeInstance.startBlockingDelay(delayMs) {
            DbeNpc.LOGGER.info("state_tree.delay callback name={} durationMs={} event=__delay_done", delayName, delayMs)
            // runCatching swallows any exception from sendEvent, so it does not escape the delay
            // callback.
            runCatching {
                stateTreeInstance.sendEvent(
                    "__delay_done",
                    mapOf("name" to delayName, "durationMs" to delayMs)
                )
            }
        }
        DbeNpc.LOGGER.info("state_tree.delay scheduled name={} durationMs={}", delayName, delayMs)
    }

    /**
     * Parse duration string to milliseconds.
     * Supports formats: "1000" / "1000ms" (ms), "1s" (seconds), "1m" (minutes)
     */
    private fun parseDuration(durationStr: String): Long {
        return try {
            val lower = durationStr.trim().lowercase()
            when {
                // "ms" must be tested before "s" because "250ms" also ends with "s". Examples:
                // "250ms" gives 250, "1.5s" gives 1500, "2m" gives 120000, and "abc" gives 0.
                lower.endsWith("ms") -> lower.removeSuffix("ms").toDouble().toLong()
                lower.endsWith("s") -> (lower.removeSuffix("s").toDouble() * 1000).toLong()
                lower.endsWith("m") -> (lower.removeSuffix("m").toDouble() * 60000).toLong()
                else -> lower.toDouble().toLong()  // Default to milliseconds
            }
        } catch (e: NumberFormatException) {
            0L
        }
    }

    override fun toString(): String {
        return "DelayAction(duration='$duration', name='$name')"
    }
}
