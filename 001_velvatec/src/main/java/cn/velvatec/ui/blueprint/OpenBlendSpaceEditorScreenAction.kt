/*
 * Wraps the sidebar's openBlendSpaceEditorScreen as a no-argument callback.
 */
package cn.velvatec.ui.blueprint

private class OpenBlendSpaceEditorScreenAction(private val sidebar: AnimationGraphAssetSidebar) : () -> Unit {
    override fun invoke() = sidebar.openBlendSpaceEditorScreen()
}
