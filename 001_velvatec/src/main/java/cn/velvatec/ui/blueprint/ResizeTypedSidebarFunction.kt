/*
 * Passes each width it receives straight to the sidebar's resizeTypedSidebar.
 */
package cn.velvatec.ui.blueprint

private class ResizeTypedSidebarFunction(private val sidebar: AnimationGraphAssetSidebar) : (Int) -> Unit {
    override fun invoke(width: Int) = sidebar.resizeTypedSidebar(width)
}
