/*
 * Supplies the focused field's popup anchor, or null, from the editor screen as a no-argument
 * function.
 */
package cn.velvatec.ui.blueprint

private class FieldSuggestionAnchorFunction(
    private val receiver: AnimationStateMachineEditorScreen
) : () -> DirectorySuggestionPopup.Anchor? {
    override fun invoke(): DirectorySuggestionPopup.Anchor? = receiver.fieldSuggestionAnchor()
}
