/*
 * Forwards to fieldSuggestionFlatRows, which returns true while the focused field's query is
 * non-blank.
 */
package cn.velvatec.ui.blueprint

private class FieldSuggestionFlatRowsFunction(
    private val receiver: AnimationStateMachineEditorScreen
) : () -> Boolean {
    override fun invoke(): Boolean = receiver.fieldSuggestionFlatRows()
}
