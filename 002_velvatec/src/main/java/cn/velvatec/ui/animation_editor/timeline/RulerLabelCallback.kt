/*
 * Turns a time into its ruler label by asking the document's timelineRulerLabel.
 */
package cn.velvatec.ui.animation_editor
import cn.velvatec.ui.animation_editor.AnimationEditorDocument

internal class RulerLabelCallback(
    private val receiver: AnimationEditorDocument
) : (Float) -> String {
    override fun invoke(time: Float) =
        receiver.timelineRulerLabel(time)
}
