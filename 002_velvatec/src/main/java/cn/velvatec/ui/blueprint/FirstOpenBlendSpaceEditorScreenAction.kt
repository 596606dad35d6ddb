/*
 * Wraps the sidebar's openBlendSpaceEditorScreen call as a no-argument callback.
 */
package cn.velvatec.ui.blueprint

private class FirstOpenBlendSpaceEditorScreenAction(
    private val receiver: AnimationGraphAssetSidebar
) : () -> Unit {
    override fun invoke() = receiver.openBlendSpaceEditorScreen()
}
