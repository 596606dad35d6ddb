/*
 * Wraps the sidebar's deleteSelectedBlendSpace as a no-argument callback.
 */
package cn.velvatec.ui.blueprint

private class DeleteSelectedBlendSpaceAction(private val sidebar: AnimationGraphAssetSidebar) : () -> Unit {
    override fun invoke() = sidebar.deleteSelectedBlendSpace()
}
