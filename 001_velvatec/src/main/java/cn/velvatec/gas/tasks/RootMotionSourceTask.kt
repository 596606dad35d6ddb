/*
 * Applies a root motion source built by the subclass to the owner's animation controller and
 * reports how it ended. activate creates and applies the source and keeps the id it was given.
 * Each tick looks that id up in the controller's source group and finishes once the source is done
 * or gone. onDestroy removes the source by id, so a task ended early also stops the motion.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation.root_motion.runtime.RootMotionSourceRemovalReason
import cn.velvatec.animation.root_motion.source.RootMotionSource
import cn.velvatec.gas.ability.AbilitySpec

abstract class RootMotionSourceTask(
    spec: AbilitySpec<*>,
    private val onFinished: (AbilityTaskResult) -> Unit,
) : AbilityTaskWithFinish(spec) {
    /**
     * Stays null until a source is applied, so tick does nothing before activate succeeds.
     */
    private var sourceId: Int? = null
    private var sourceType: String? = null

    abstract fun createSource(animatable: AnimationEntityAnimatable<*>): RootMotionSource

    override fun activate() {
        val animatable = spec.asc.owner as? AnimationEntityAnimatable<*>
        if (animatable == null) {
            finish(AbilityTaskResult.cancelled("missing_animatable"))
            return
        }
        val source = createSource(animatable)
        sourceType = source.javaClass.simpleName
        sourceId = animatable.animController.applyRootMotionSource(source)
        // A zero duration source, or one already finished, would never be seen running, so it
        // completes on activation.
        if (source.duration == 0.0 || source.isFinished) {
            finish(completed(source.id, "finished_immediately"))
        }
    }

    override fun tick() {
        val id = sourceId ?: return
        val animatable = spec.asc.owner as? AnimationEntityAnimatable<*>
        if (animatable == null) {
            finish(AbilityTaskResult.cancelled("missing_animatable"))
            return
        }

        val group = animatable.animController.rootMotionSources
        val source = group.getSource(id)
        // While the source is still in the group, the task only ends if it finished or was marked
        // for removal; otherwise it keeps waiting.
        if (source != null) {
            if (source.isFinished) {
                finish(completed(id, "finished"))
            } else if (source.status.markedForRemoval) {
                finish(interrupted(id, "marked_for_removal"))
            }
            return
        }

        // Once the source is gone, the recorded removal reason picks the result; with no record
        // the outcome is reported as missing.
        val removal = group.consumeRemoval(id)
        val result = when (removal?.reason) {
            RootMotionSourceRemovalReason.FINISHED -> completed(id, "finished")
            RootMotionSourceRemovalReason.MARKED_FOR_REMOVAL -> interrupted(id, "marked_for_removal")
            RootMotionSourceRemovalReason.EXPLICIT -> interrupted(id, "removed")
            RootMotionSourceRemovalReason.CLEARED -> interrupted(id, "cleared")
            null -> interrupted(id, "missing")
        }
        finish(result)
    }

    override fun onDestroy(ownerFinished: Boolean) {
        val id = sourceId ?: return
        val animatable = spec.asc.owner as? AnimationEntityAnimatable<*> ?: return
        animatable.animController.removeRootMotionSourceById(id)
    }

    /**
     * endTask false lets a subclass report a result while keeping the task running.
     */
    protected fun finish(result: AbilityTaskResult, endTask: Boolean = true) {
        onFinished(result)
        if (endTask) end(false)
    }

    private fun completed(id: Int, reason: String) =
        AbilityTaskResult.completed(
            payload = mapOf(
                "source_id" to id,
                "source_type" to sourceType,
                "reason" to reason,
            )
        )

    /**
     * The reason is prefixed, so "cleared" becomes "root_motion_cleared", while the payload keeps
     * the bare reason.
     */
    private fun interrupted(id: Int, reason: String) =
        AbilityTaskResult.cancelled(
            reason = "root_motion_$reason",
            payload = mapOf(
                "source_id" to id,
                "source_type" to sourceType,
                "reason" to reason,
            )
        )
}
