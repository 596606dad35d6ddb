/*
 * Lists the outcomes of checking a notify name, OK and the failure cases. Each message is resolved
 * through aeText whenever it is read.
 */
package cn.velvatec.ui.animation_editor

internal enum class AnimationEditorNotifyNameValidation(private val messageKey: String) {
    OK("validation.ok"),
    NO_SELECTION("validation.no_selection"),
    EMPTY("validation.empty"),
    ILLEGAL_CHAR("validation.illegal_char"),
    DUPLICATE("validation.duplicate"),
    NOT_FOUND("validation.not_found");

    val message: String
        get() = aeText(messageKey)
}
