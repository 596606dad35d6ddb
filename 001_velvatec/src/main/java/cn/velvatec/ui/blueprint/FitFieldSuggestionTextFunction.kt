/*
 * Exposes the screen's fitText as a (text, maxWidth) function returning text trimmed to fit.
 */
package cn.velvatec.ui.blueprint

private class FitFieldSuggestionTextFunction(
    private val receiver: AnimationStateMachineEditorScreen
) : (String, Int) -> String {
    override fun invoke(value: String, maxWidth: Int): String = receiver.fitText(value, maxWidth)
}
