/*
 * Adapts the viewport host's float formatting into a plain Float-to-String function.
 */
package cn.velvatec.ui.animation_editor

private class FormatFloatReference(
    private val host: AnimationEditorViewportComponent.Host,
) : (Float) -> String {
    override fun invoke(value: Float): String = host.formatFloat(value)
}
