/*
 * Wraps the sidebar's newBlendSpace as a no-argument callback.
 */
package cn.velvatec.ui.blueprint

private class NewBlendSpaceAction(private val sidebar: AnimationGraphAssetSidebar) : () -> Unit {
    override fun invoke() = sidebar.newBlendSpace()
}
