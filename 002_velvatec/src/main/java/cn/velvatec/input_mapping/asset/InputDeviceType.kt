package cn.velvatec.input_mapping.asset

/**
 * The device a binding listens to; for MOUSE_WHEEL the key code is the scroll direction.
 */
enum class InputDeviceType {
    KEYBOARD,
    MOUSE_BUTTON,
    /**
     * A positive key code means up; zero or below means down.
     */
    MOUSE_WHEEL,
}
