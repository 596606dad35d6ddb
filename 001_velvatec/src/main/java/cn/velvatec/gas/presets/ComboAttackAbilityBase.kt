/*
 * Abstract attack ability that watches for follow-up combo input after activation. activate()
 * first runs the parent activation, then registers a WaitComboWindowTask built from the
 * overridable input, open tag, close tag and timeout properties. The task's callback ignores any
 * result that is not completed and otherwise calls onComboInput, which does nothing unless a
 * subclass overrides it.
 */
package cn.velvatec.gas.presets

import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.ability.ActivationContext
import cn.velvatec.tags.model.GameplayTag
import cn.velvatec.gas.tasks.WaitComboWindowTask

/**
 * 连击普攻基类。
 *
 * 激活后使用 WaitComboWindowTask 监听连段输入窗口，
 * 窗口内收到输入时调用 onComboInput。
 */
abstract class ComboAttackAbilityBase : AttackAbilityBase() {

    /**
     * 当前连段允许接受的下一段输入标识。
     */
    protected open val comboInput: String = "attack"

    /**
     * 连段窗口打开标签。
     */
    protected open val comboWindowOpenTag: GameplayTag = GameplayTag("ability.attack.combo_window.open")

    /**
     * 连段窗口关闭标签。
     */
    protected open val comboWindowCloseTag: GameplayTag = GameplayTag("ability.attack.combo_window.close")

    /**
     * 连段窗口超时 Tick，默认 -1。
     */
    protected open val comboWindowTimeoutTicks: Int = -1

    override fun activate(spec: AbilitySpec<*>, context: ActivationContext) {
        // Runs the parent's activation before the window task is registered, so the task is added
        // after whatever AttackAbilityBase.activate sets up.
        super.activate(spec, context)

        // The properties are read here at activation time, so subclass overrides apply.
        // comboWindowTimeoutTicks is passed unchanged, including its default of -1.
        readyForActivation(
            WaitComboWindowTask(
                ability = spec,
                comboInput = comboInput,
                openTag = comboWindowOpenTag,
                closeTag = comboWindowCloseTag,
                timeoutTicks = comboWindowTimeoutTicks
            ) { result ->
                if (!result.isCompleted()) return@WaitComboWindowTask
                // Reached only for completed results; any other outcome returns early without
                // invoking the hook.
                onComboInput(spec, context)
            }
        )
    }

    /**
     * 当连段窗口内收到下一段输入时触发，默认不做任何事。
     */
    protected open fun onComboInput(spec: AbilitySpec<*>, context: ActivationContext) {}
}
