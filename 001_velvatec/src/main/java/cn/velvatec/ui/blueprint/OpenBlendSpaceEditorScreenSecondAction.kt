/*
 * Calls the same openBlendSpaceEditorScreen as OpenBlendSpaceEditorScreenAction.
 */
package cn.velvatec.ui.blueprint

private class OpenBlendSpaceEditorScreenSecondAction(private val sidebar: AnimationGraphAssetSidebar) : () -> Unit {
    override fun invoke() = sidebar.openBlendSpaceEditorScreen()
}
