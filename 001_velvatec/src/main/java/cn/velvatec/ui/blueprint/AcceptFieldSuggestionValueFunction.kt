/*
 * Adapts the editor screen's acceptFieldSuggestionValue into a function object that passes each
 * chosen FieldSuggestion straight through to it.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.ui.blueprint.AnimationStateMachineEditorScreen.FieldSuggestion

private class AcceptFieldSuggestionValueFunction(
    private val receiver: AnimationStateMachineEditorScreen
) : (FieldSuggestion) -> Unit {
    override fun invoke(suggestion: FieldSuggestion) {
        receiver.acceptFieldSuggestionValue(suggestion)
    }
}
