/*
 * Forwards each view it receives to the sidebar's refreshTypedView.
 */
package cn.velvatec.ui.blueprint

private class RefreshTypedViewFunction(private val sidebar: AnimationGraphAssetSidebar) : (SparkAnimationGraphAssetSidebarView) -> Unit {
    override fun invoke(view: SparkAnimationGraphAssetSidebarView) = sidebar.refreshTypedView(view)
}
