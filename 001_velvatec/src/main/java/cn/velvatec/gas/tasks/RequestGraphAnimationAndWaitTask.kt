/*
 * Asks the owner's graph animation controller to play a named request by writing graph parameters,
 * then waits for an ability event matching the completed or cancelled tag, or for the timeout.
 * activate writes the parameters and registers the shared listener, and onDestroy unregisters it.
 * tick counts the timeout down. Every outcome goes through finish, which reports once and ends the
 * task.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.event.AbilityEvent
import cn.velvatec.tags.model.GameplayTag

open class RequestGraphAnimationAndWaitTask(
    spec: AbilitySpec<*>,
    private val requestName: String,
    private val payload: Any?,
    private val completedTag: GameplayTag?,
    private val cancelledTag: GameplayTag?,
    timeoutTicks: Int,
    private val onFinished: (AbilityTaskResult) -> Unit,
) : AbilityTask(spec) {
    private var remainingTicks = timeoutTicks
    private var signalled = false
    /**
     * Written with each request so graph side code can tell one request from another.
     */
    private val requestId: String = System.nanoTime().toString()
    private val listener: (AbilityEvent) -> Unit = { event ->
        when {
            completedTag != null && event.tag.matches(completedTag) -> finish(AbilityTaskResult.completed(event))
            cancelledTag != null && event.tag.matches(cancelledTag) -> finish(AbilityTaskResult.cancelled("cancel_event", event.payload).copy(event = event))
            else -> Unit
        }
    }

    override fun activate() {
        val animatable = spec.asc.owner as? AnimationEntityAnimatable<*>
        val controller = animatable?.animController?.graphAnimationController
        if (controller == null || requestName.isBlank()) {
            finish(AbilityTaskResult.cancelled("missing_graph_controller"))
            return
        }
        controller.setGraphParameter("spark.ability.animation.request_id", requestId)
        controller.setGraphParameter("spark.ability.animation.request_name", requestName)
        // A fresh value on every request, so a repeat of the same name and id still changes a
        // parameter.
        controller.setGraphParameter("spark.ability.animation.request_nonce", System.nanoTime())
        if (payload != null) {
            controller.setGraphParameter("spark.ability.animation.payload", payload)
        }
        // distinctBy path keeps the listener from being registered twice when both tags share a
        // path; onDestroy unregisters the same set.
        listOfNotNull(completedTag, cancelledTag).distinctBy { it.path }.forEach { tag ->
            spec.asc.registerListener(tag, spec, listener)
        }
        // With no tags and a negative timeout, no event or timeout would finish the task, so it
        // completes right away.
        if (completedTag == null && cancelledTag == null && remainingTicks < 0) {
            finish(AbilityTaskResult.completed(payload = mapOf("request_id" to requestId)))
        } else if (remainingTicks == 0) {
            finish(AbilityTaskResult.timeout())
        }
    }

    override fun tick() {
        // A negative count means no timeout, so it is never decremented.
        if (isFinished || remainingTicks < 0) return
        remainingTicks--
        if (remainingTicks <= 0) {
            finish(AbilityTaskResult.timeout())
        }
    }

    override fun onDestroy(ownerFinished: Boolean) {
        listOfNotNull(completedTag, cancelledTag).distinctBy { it.path }.forEach { tag ->
            spec.asc.unregisterListener(tag, spec, listener)
        }
    }

    private fun finish(result: AbilityTaskResult) {
        // Guards against an event and the timeout both reporting in the same tick.
        if (signalled) return
        signalled = true
        onFinished(result)
        end(false)
    }
}
