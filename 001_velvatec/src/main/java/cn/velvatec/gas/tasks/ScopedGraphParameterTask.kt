/*
 * Sets one named parameter on the owner's graph animation controller while the task lives, then in
 * onDestroy restores the earlier value, writes fallbackValue, or leaves it, as restoreMode picks.
 * activate saves the current value before writing, and onDestroy reads that saved state, so
 * RESTORE_PREVIOUS only writes back after a successful activate.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.gas.ability.AbilitySpec

class ScopedGraphParameterTask(
    spec: AbilitySpec<*>,
    private val parameterName: String,
    private val value: Any,
    private val restoreMode: RestoreMode = RestoreMode.RESTORE_PREVIOUS,
    private val fallbackValue: Any? = null,
    private val onApplied: (Boolean) -> Unit = {},
) : AbilityTask(spec) {
    private var previousValue: Any? = null
    // False when the parameter read back as null, so RESTORE_PREVIOUS then writes nothing.
    private var hadPreviousValue: Boolean = false

    enum class RestoreMode {
        RESTORE_PREVIOUS,
        SET_FALLBACK,
        KEEP,
    }

    override fun activate() {
        val controller = (spec.asc.owner as? AnimationEntityAnimatable<*>)
            ?.animController
            ?.graphAnimationController
        // A missing controller or blank name reports false to onApplied and ends the task with
        // false before any value is saved.
        if (controller == null || parameterName.isBlank()) {
            onApplied(false)
            end(false)
            return
        }

        previousValue = controller.getGraphParameter(parameterName)
        hadPreviousValue = previousValue != null
        controller.setGraphParameter(parameterName, value)
        onApplied(true)
    }

    override fun onDestroy(ownerFinished: Boolean) {
        val controller = (spec.asc.owner as? AnimationEntityAnimatable<*>)
            ?.animController
            ?.graphAnimationController
            ?: return

        when (restoreMode) {
            RestoreMode.RESTORE_PREVIOUS -> {
                val restoreValue = previousValue
                if (hadPreviousValue && restoreValue != null) {
                    controller.setGraphParameter(parameterName, restoreValue)
                }
            }

            RestoreMode.SET_FALLBACK -> {
                fallbackValue?.let {
                    controller.setGraphParameter(parameterName, it)
                }
            }

            RestoreMode.KEEP -> Unit
        }
    }
}
