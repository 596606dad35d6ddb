package cn.velvatec.ui.animation_editor

/**
 * The timeline's transport buttons, in the order they stand in the bar.
 */
enum class TimelineTransportAction {
    /**
     * Reordering these entries reorders ordinals and entries, which the doc ties to the button
     * order in the bar.
     */
    JUMP_START,
    STEP_BACK,
    REVERSE,
    RECORD,
    FORWARD,
    STEP_FORWARD,
    JUMP_END,
    LOOP,
}
