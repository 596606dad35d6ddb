package cn.velvatec.input_mapping.asset

/**
 * When a binding fires: on press, on release, on a short tap, or once held long enough.
 */
enum class InputTriggerType {
    PRESS,
    RELEASE,
    /**
     * TAP and HOLD both compare the held time with the binding's holdSeconds.
     */
    TAP,
    HOLD,
}
